/*
 * Presents a login screen that sends the typed or stored credentials, together with a profile of
 * the device, to the server's checkuser.php and acts on the numeric status it returns. onCreate
 * fills m_xmlUser_device with screen size, language, carrier, ANDROID_ID, line number and GPS. It
 * then either logs in at once with credentials from the "magnatemarket" preferences or waits for
 * the login button. On status 1, Login saves the credentials, publishes the profile in
 * Engine.g_xmlUserdata, opens MainPhoneActivity and starts RalrevioService; other statuses show a
 * dialog or toast. When MainPhoneActivity returns, this activity finishes too.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoginActivity extends Activity
{
	private Engine mEngine;
    private EditText meditPassword;
    private EditText meditUserName;
    private TextView mtxtv_info;
    private TextView mtxtv_forgetpassword;
    
    /**
     * Set from the "SingOut" extra; a value of 1 skips loading the saved credentials, so no
     * auto-login happens.
     */
    private int iSingOut;
    /**
     * Read from resources in onCreate; the virtual site is sent with every login request, the
     * other two are opened in a browser by their links.
     */
    private String mstr_virtual_site = "";
    private String mstr_register_site = "";
    private String mstr_forgotPW_site = "";
    private String mstr_cust_id;
    private String mstr_passwd;
    private String mstr_brand;
    private String mstr_model;
    private String mstr_os_ver;
    private String mstr_resolution_w;
    private String mstr_resolution_h;
    private String mstr_carriers;
    private String mstr_sno;
    private String mstr_pnum;
    private String mstr_gps;
    private String mstr_lang;
    private String mstrServerPath = "";
    private String mstr_error_msg_pw;
    private String mstr_error_msg_username;
    private String mstr_error_msg_limit;
    private String mstr_error_msg_login;
    private String mstr_error_msg_connect;
    /**
     * App id taken from the tail of a launching data URI and passed to MainPhoneActivity as
     * "BAppID"; it stays empty when the activity starts without a data URI.
     */
    private String mstrAPPID = "";
    
    public ProgressDialog mProgsDlg = null;
    private TelephonyManager telMgr;
    private SharedPreferences.Editor meditor_sp;
    private SharedPreferences msp;
    /**
     * Device and credential profile built in onCreate and Login; its fields become the POST
     * parameters in getUserXML and, after a successful login, Engine.g_xmlUserdata.
     */
    private xmlUser m_xmlUser_device;
    /**
     * Profile parsed from the server reply by getUserXML; Login copies only its name into
     * m_xmlUser_device.
     */
    private xmlUser m_xmlUser_web;
    private Button mBtnLogin;
    private Button mBtnRegister;
    
    /**
     * Credentials loaded by getUserID; a non-empty mUID triggers auto-login in onCreate.
     */
    private String mUID = "";
    private String mPW = "";
    
    /**
     * Called when MainPhoneActivity, started for result in Login, returns, whatever the codes;
     * finishing here means leaving the main screen also closes the login screen instead of showing
     * it again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        mEngine = Engine.getInstance();
        
        // Replaces the shared Engine list with a new empty one every time the login screen is
        // created.
        Engine.g_ltstr_installingID = new ArrayList<String>();
        // Views must be bound here, before the listeners at the end of onCreate are attached.
        SetObjict();
        Uri data = getIntent().getData();
        if (data != null)
        {
          	 String strdata = data.toString();             	 
             // Data URIs shorter than 58 or longer than 72 characters are handed to a browser and
             // the activity closes; otherwise everything from index 58 on is the app id, so a
             // 65-character URI yields a 7-character id.
             if(strdata.length() < 58 || strdata.length() > 72) 
              {  
                 OpenURL(strdata);
                 finish();
                 return;
              } 
              else 
              {  
                 mstrAPPID = strdata.substring(58);                  
              }
         }
        	
        Bundle bud = getIntent().getExtras();
		if( bud != null)
		{
			iSingOut = bud.getInt("SingOut", 0);// 0 for default value
		}
		else iSingOut = 0;
		mstrServerPath = getResources().getString(R.string.str_server_url);
		Engine.g_str_ServerPath = mstrServerPath;
		m_xmlUser_device = new xmlUser();
		mstr_virtual_site = getResources().getString(R.string.str_virtual_site);
		mstr_register_site = getResources().getString(R.string.str_register_url);
		mstr_forgotPW_site = getResources().getString(R.string.str_forgotpw_url);
		mstr_error_msg_pw = getResources().getString(R.string.str_error_msg_pw);
		mstr_error_msg_limit = getResources().getString(R.string.str_error_msg_limit);
		mstr_error_msg_username = getResources().getString(R.string.str_error_msg_username);
		mstr_error_msg_login = getResources().getString(R.string.str_error_msg_login);
		mstr_error_msg_connect = getResources().getString(R.string.str_error_msg_connect_fail);
		// Language code sent as "lang": Chinese with China as country gives 2, English gives 3,
		// and every other locale, including other Chinese ones, falls back to 1.
		int ilang = 1;
		Resources res = getResources();             
		Configuration conf = res.getConfiguration();            
		String strLang = conf.locale.getLanguage();
		if(strLang.equals(Locale.CHINESE.getLanguage()))
			if(conf.locale.getCountry().equals(Locale.CHINA.getCountry()))
				ilang = 2;
			else
				ilang = 1;
		else
			if(strLang.equals(Locale.ENGLISH.getLanguage()))
				ilang = 3;
			else
				ilang = 1;
		mstr_lang = String.valueOf(ilang);
        
		// Skipped after a sign-out (iSingOut 1), leaving mUID empty so bAutoLogin stays false.
		if( iSingOut != 1 )
			getUserID();        
		
		boolean bAutoLogin = false;
		if(mUID.equals("") == false)
		{
			bAutoLogin = true;
		}
		
		  DisplayMetrics dm = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
		  int idmw = dm.widthPixels;
		  int idmh = dm.heightPixels;
		  // Orders the dimensions so the larger one is always reported as width, whatever the
		  // orientation; a 480x800 portrait screen gives w=800, h=480.
		  if(idmw > idmh)
		  {
		      mstr_resolution_w = String.valueOf(idmw);
		      mstr_resolution_h = String.valueOf(idmh);
		  }
		  else
		  {
			  mstr_resolution_w = String.valueOf(idmh);
			  mstr_resolution_h = String.valueOf(idmw);
		  }
		  
		  telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
          String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	      String networkOperator = telMgr.getNetworkOperator();	   
	      telMgr.getLine1Number();	
	      m_xmlUser_device.set_xml_brand(android.os.Build.BRAND);
	      m_xmlUser_device.set_xml_model(android.os.Build.MODEL);
	      m_xmlUser_device.set_xml_os_ver(android.os.Build.VERSION.RELEASE);	     
	      // A null operator is replaced with an empty string before it reaches the request
	      // parameters.
	      if(networkOperator != null)
	      {
	    	  m_xmlUser_device.set_xml_carriers(networkOperator);
	      }
	      else
	      {
	    	  m_xmlUser_device.set_xml_carriers("");
	      }	      
	      m_xmlUser_device.set_xml_sno(android_id);	      
	      m_xmlUser_device.set_xml_pnum(telMgr.getLine1Number());
	      m_xmlUser_device.set_xml_resolution_w(mstr_resolution_w);
	      m_xmlUser_device.set_xml_resolution_h(mstr_resolution_h);
	      m_xmlUser_device.set_xml_virtual_site(mstr_virtual_site);
	      m_xmlUser_device.set_xml_lang(mstr_lang);
	      
	      // Engine.getGPS is called before Engine.g_strGPS is read, and Engine.g_bgpschange is
	      // cleared once the value is copied into the profile.
	      Engine.getGPS();
	      m_xmlUser_device.set_xml_gps(Engine.g_strGPS);
	      Engine.g_bgpschange = false;
      
	      // Auto-login runs with the stored credentials before any button is wired, and uses the
	      // stored id as saved, without the lowercasing the login button applies.
	      if (bAutoLogin)
		  {						
	    	    mstr_cust_id = mUID;	
		  		mstr_passwd = mPW;
				Login();	
		  }
        
       mBtnRegister.setOnClickListener(new View.OnClickListener()
       {
           	public void onClick(View v)
               {   
           		OpenURL(mstr_register_site);
               }
       });        
                
       mBtnLogin.setOnClickListener(new View.OnClickListener()
       {
    	   public void onClick(View v)
           {    	
    		   // The id is lowercased and written back into the field, so the value shown, sent
    		   // and, on success, saved is the same.
    		   mstr_cust_id =meditUserName.getText().toString();
    		   mstr_passwd = meditPassword.getText().toString();    		   
    		   mstr_cust_id = mstr_cust_id.toLowerCase();   		   
    		   meditUserName.setText(mstr_cust_id);
    		   Login();
           }
       });        
       
       mtxtv_forgetpassword.setOnClickListener(new View.OnClickListener()
       {
           	public void onClick(View v)
               {  
           		OpenURL(mstr_forgotPW_site);
               }
      });      

 }
    
    
    /**
     * Copies the current credentials into the profile, queries the server and branches on the
     * status; it always returns 1, so callers learn the outcome only through the UI it shows.
     */
    private int Login() {
		m_xmlUser_device.set_xml_cust_id(mstr_cust_id);	
		m_xmlUser_device.set_xml_passwd(mstr_passwd);
		// Local copies hold the credentials that were sent, for saving on success.
		String strusername=mstr_cust_id;
		String strpw=mstr_passwd;
		int ires = getUserXML(mstrServerPath+ "checkuser.php");
		// -1 means no usable reply (network failure, non-200 status or unparsable status); the
		// dialog lets the user retry, which calls Login again with the same credentials, or
		// finish.
		if(ires == -1) 
		{
			AlertDialog.Builder altbuilderExit = new AlertDialog.Builder(this);       	   
	 	    altbuilderExit.setTitle(R.string.alert_str_title);
	 	    altbuilderExit.setMessage(R.string.alert_str_loginerror_msg);           	
	 	    altbuilderExit.setPositiveButton(R.string.alert_str_connect, 
	 					          new DialogInterface.OnClickListener() 
	 					          {
	 		                           public void onClick(DialogInterface dialoginterface, int i) 
	 		                           {		 		                        	   
	 		                        	   Login();
	 		                           }
	             					  }  );
	 	    altbuilderExit.setNegativeButton(R.string.alert_str_exit, 
	 					              new DialogInterface.OnClickListener() 
	 					              {
	 		                             public void onClick(DialogInterface dialoginterface, int i) 
	 		                             {	 		                            	
	 		                            	 finish();				          
	 		                             }
	             					  }  );
	 			                         altbuilderExit.create();
	 				                     altbuilderExit.show();
			
		}
		else if(ires == 1) 
		{
              SaveUserID(strusername,strpw);
              m_xmlUser_device.set_xml_name(m_xmlUser_web.get_xml_name());
              ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
               
              // The hand-off to MainPhoneActivity runs on a separate thread; the finally block
              // always dismisses the dialog shown just above, even if starting the activity or
              // service throws.
              new Thread()
             {
             	public void run() 
             	{
             		try
         			{                            		 
         				if(m_xmlUser_device != null)
         					Engine.g_xmlUserdata = m_xmlUser_device;
         				Intent intent = new Intent();
         				intent.setClass(LoginActivity.this, MainPhoneActivity.class);  
         				Bundle bud = new Bundle();
         				bud.putString("BAppID", mstrAPPID);
         				intent.putExtras(bud);
         				startActivityForResult(intent, 0);
         				// RalrevioService is started only when Engine.bservicerun reports that it
         				// is not running.
         				if( !Engine.bservicerun )
                         {
         					Intent intent_service = new Intent(LoginActivity.this,
	                        RalrevioService.class);   
	                    startService(intent_service);
                         }
         			}                   			
         			catch(Exception e)
         			{
         				e.printStackTrace();
         			}                        			
         			finally
         			{
         				ShowProgressDlg(false, "", "");
         			}
         		}
         	}.start();                
              }
              else if(ires == 2)
              {
	     		Toast.makeText(this, mstr_error_msg_username, Toast.LENGTH_LONG).show();
			}
			else if(ires == 3)
			{
				Toast.makeText(this, mstr_error_msg_pw, Toast.LENGTH_LONG).show();
			}
			else if(ires == 6)
			{
				AlertDialog.Builder altbuilderExit = new AlertDialog.Builder(this);       	   
     	 	    altbuilderExit.setTitle(R.string.alert_str_title);
     	 	    altbuilderExit.setMessage(R.string.str_error_msg_limit);           	
     	 	    altbuilderExit.setPositiveButton(R.string.alert_str_ok, 
     	 					          new DialogInterface.OnClickListener() 
     	 					          {
     	 		                           public void onClick(DialogInterface dialoginterface, int i) 
     	 		                           {
     	 		                           }
     	             					  }  );
     	 			                             altbuilderExit.create();
     	 				                     altbuilderExit.show();			
			}
			 else
			 {
				 Toast.makeText(this, mstr_error_msg_login, Toast.LENGTH_LONG).show();
			 }
		 return 1;
	}
    
    
    
    /**
     * Posts a notification that opens NotificationViewActivity with the app id and name as extras.
     * The notification id is R.string.app_name plus the numeric app id, so each app id replaces
     * only its own notification; strAppID must parse as an integer or Integer.valueOf throws.
     */
    protected void showNotification(String strAppID,String strAppName) 
 	{
 		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
 		// Set the text of the notification
 		CharSequence str_from = getString(R.string.notify_str_from);
 		CharSequence str_message = getString(R.string.notifyview_msg1) + strAppName + getString(R.string.notifyview_msg2);
 		
 		Intent intent = new Intent();
 		Bundle bud = new Bundle();
 		bud.putString("AppID", strAppID);
 		bud.putString("AppName", strAppName);
 		intent.putExtras(bud);
 		intent.setClass(this, NotificationViewActivity.class);  
 		
 		// The PendingIntent to launch our activity if the user selects this notification
 		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
 				intent, 0);
 		// The ticker text
 		String tickerText = getString(R.string.str_user_msg_txtv_msg_title );
 		// construct the Notification object.
 		Notification notif = new Notification(R.drawable.bg_star_1_v,
 				tickerText, System.currentTimeMillis());
 		// Set the info for the views that show in the notification panel.
		notif.setLatestEventInfo(this, str_from, str_message, contentIntent);
 		notif.defaults = Notification.DEFAULT_ALL;
 		int iappid = Integer.valueOf(strAppID);
 		nm.notify(R.string.app_name+iappid, notif);
 	}
 	

    
    /**
     * Posts the profile fields as a UTF-8 form to path and returns the integer status from the XML
     * reply, or -1 on any failure. Both connecting and reading time out after 30 seconds.
     */
    private int getUserXML(String path) {

    	int ires = -1;
    	int miTimeoutMillis = 30000;
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpParams connectparams = httpclient.getParams();
    	HttpConnectionParams.setConnectionTimeout(connectparams, miTimeoutMillis);
    	HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis);
    	HttpPost httpRequest = new HttpPost(path);
    	List <NameValuePair> params = new ArrayList <NameValuePair>();
    	params.add(new BasicNameValuePair("virtual_site",m_xmlUser_device.get_xml_virtual_site())); 
    	params.add(new BasicNameValuePair("cust_id",m_xmlUser_device.get_xml_cust_id())); 
    	params.add(new BasicNameValuePair("passwd",m_xmlUser_device.get_xml_passwd())); 
        params.add(new BasicNameValuePair("lang",m_xmlUser_device.get_xml_lang())); 
    	params.add(new BasicNameValuePair("brand",m_xmlUser_device.get_xml_brand())); 
    	params.add(new BasicNameValuePair("model",m_xmlUser_device.get_xml_model())); 
    	params.add(new BasicNameValuePair("os_ver",m_xmlUser_device.get_xml_os_ver())); 
    	params.add(new BasicNameValuePair("resolution_w",m_xmlUser_device.get_xml_resolution_w())); 
    	params.add(new BasicNameValuePair("resolution_h",m_xmlUser_device.get_xml_resolution_h())); 
    	params.add(new BasicNameValuePair("carriers",m_xmlUser_device.get_xml_carriers())); 
    	params.add(new BasicNameValuePair("sno",m_xmlUser_device.get_xml_sno())); 
    	params.add(new BasicNameValuePair("pnum",m_xmlUser_device.get_xml_pnum()));
    	params.add(new BasicNameValuePair("gps",m_xmlUser_device.get_xml_gps()));    	
 
    	try {
    		httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
    		HttpResponse httpResponse = httpclient.execute(httpRequest);
    		// Any status other than 200 leaves ires at -1.
    		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
    		{
    			SAXParserFactory spf = SAXParserFactory.newInstance(); 
    			// do not resolve external entities in the server response
    			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			SAXParser sp = spf.newSAXParser(); 
    			XMLReader xr = sp.getXMLReader(); 
    			xmlUserHandler mThdl = new xmlUserHandler(); 
    			xr.setContentHandler(mThdl);
    			xr.parse(new InputSource(httpResponse.getEntity().getContent()));   
    			// m_xmlUser_web is replaced only when parsing succeeds; a status that is not a
    			// number throws inside the try and yields -1.
    			m_xmlUser_web = mThdl.getParsedData();
    			ires = Integer.valueOf(mThdl.getStatus());
    		}
    	} catch (Exception e) {
    		// The connection manager is shut down on both the failure path and the normal path.
    		httpclient.getConnectionManager().shutdown();
    		return -1;
    	}
    	httpclient.getConnectionManager().shutdown();
    	return ires;
    }        
    
    private void SetObjict() {
        meditUserName = (EditText)this.findViewById(R.id.id_edit_username);
        meditPassword = (EditText)this.findViewById(R.id.id_edit_password);
    	mBtnLogin = (Button)this.findViewById(R.id.id_btn_login);
    	mBtnRegister = (Button)this.findViewById(R.id.id_btn_register);
        mtxtv_info = (TextView)this.findViewById(R.id.id_txtv_info);
		mtxtv_forgetpassword = (TextView)this.findViewById(R.id.id_txtv_forgetpassword);

	}
    
    /**
     * Stores id and password in the private "magnatemarket" file that getUserID reads for
     * auto-login, and the id alone in the world-readable "magnateuser" file; commit writes each
     * file synchronously.
     */
    private void SaveUserID(String struid, String strpw) {
  	    msp = getSharedPreferences("magnatemarket", MODE_PRIVATE);
  	    meditor_sp = msp.edit();
  	    meditor_sp.putString("uid", struid);	   
  	    meditor_sp.putString("pw", strpw);
  	    meditor_sp.commit();
  	    msp = getSharedPreferences("magnateuser", MODE_WORLD_READABLE);
  	    meditor_sp = msp.edit();
  	    meditor_sp.putString("uid", struid);	 
  	    meditor_sp.commit();
  }
  
  /**
   * Shows a progress dialog or dismisses the current one; the hide branch dereferences mProgsDlg,
   * so it must follow a show call.
   */
  private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody) {	
  	if(bshow)
  	{			
  		mProgsDlg = ProgressDialog.show(this, strTitle, StrBody, true);
  		mProgsDlg.setIndeterminate(false);		
  	}
  	else 
  	{
  		mProgsDlg.dismiss();
  		mProgsDlg = null;			
  	}
  }
  
  /**
   * Opens strURL with the stock browser activity when that activity resolves, otherwise clears the
   * component so the system picks any VIEW handler.
   */
  private void OpenURL(String strURL) {
  	Intent intent = new Intent();   
 	intent.setAction("android.intent.action.VIEW");   
 	Uri content_url = Uri.parse(strURL);   
 	intent.setData(content_url);
 	intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
 	if(getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
 	startActivity(intent);
  }
  
  /**
   * Reads back the credentials saved by SaveUserID; both default to empty strings when nothing was
   * saved.
   */
  private void getUserID() {
		msp = getSharedPreferences("magnatemarket", MODE_PRIVATE);
		mUID = msp.getString("uid", "");
		mPW = msp.getString("pw","");
  }

}
