/*
 * Shows the apps the server has on record as installed for the user, after dropping those no
 * longer on the device. A background thread fills mlt_xmlAppList_all from the cached install.xml
 * in the app's files directory, or from the server when that file is absent. CheckInstalled then
 * tests each package with PackageManager; each missing one is reported to the server, appended to
 * uninstall.xml with details fetched from the server, and taken out of the list, after which the
 * cache is rewritten. The thread copies categories, menu labels and marquee text from Engine's
 * static fields and posts MSG_UPDATE_CREATE, on which UI_Handler attaches adapters that read those
 * shared fields live. Row taps open AppDetailsActivity for a result and the whole load runs again
 * on return, while the home, search and gallery taps hand a ReturnFunction code back to the caller
 * and finish.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Expects to be started for a result with extras holding MenuPos and CatePos, and expects
 * Engine.g_xmlUserdata to be filled before onCreate runs.
 */
public class AppInstalledActivity extends Activity {
	private ImageButton miBtnHome;
	private ImageButton miBtnSearch;
	private Gallery mGaly_Category;
	private GalleryCategoryAdapter m_adapter_category;
	private GalleryMenuAdapter m_adapter_menu;
	private Gallery mGaly_Menu;
	private TextView mTxtvMessage;
	/**
	 * Copied from Engine.g_strMarquee on the load thread and shown in mTxtvMessage once UI_Handler
	 * handles MSG_UPDATE_CREATE.
	 */
	private String mstrMarquee="";
	
	private ImageButton miBtnLeft_t;
	private ImageButton miBtnRight_t;
	private ImageButton miBtnLeft_b;
	private ImageButton miBtnRight_b;
	private TextView mtxtv_installedcount;
	private ListView mlistv_update;
	private AppAdapterList_Update m_adapterlist_App_Update;
	private Engine mEngine;
	
  // Handler Message
	protected static final int MSG_UPDATE_CREATE = 0x100;
	/**
	 * Posted by getAppListXML, ReportRemoveApp and getAppDetailXML when a request throws;
	 * UI_Handler turns it into a toast.
	 */
	protected static final int MSG_SHOW_CONNECT_ERROR = 0x109;
		
	/**
	 * These three are static, so the full path set in onCreate is shared by every instance of this
	 * activity; the load thread reads it, so onCreate sets it before starting the thread.
	 */
	private static String mstrXMLInstallFileName = "install.xml";
	private static String mstrXMLInstallFilePath = "";
	private static String mstrXMLInstallFullFileName = "";
	private String mstrXMLRemovedFileName = "uninstall.xml";
	private String mstrXMLRemovedFilePath = "";
	private String mstrXMLRemovedFullFileName = "";
	/**
	 * User record taken from Engine in onCreate; its fields go into the form of every request this
	 * screen sends.
	 */
	private xmlUser m_xmlUserdata;
	public ProgressDialog mProgsDlg = null;
	public ProgressDialog mProgDig = null;
	private String mstrServerPath = "";
	/**
	 * Shared by the load thread, the list adapter and the row click handler. The thread replaces
	 * it on each load and CheckInstalled removes entries from it, so its indices match the rows
	 * only once UI_Handler has attached a new adapter.
	 */
	private List<xmlAppList> mlt_xmlAppList_all;
	private List<xmlAppList> mlt_xmlAppList_removed;
	private List<xmlCategory> mlt_xmlCategory;
	private String[] mstr_ary_menu;
	/**
	 * Screen size in pixels, used to cap the icon width. It is set after the load thread starts
	 * but before any row is drawn, since the thread's message is handled only after onCreate has
	 * returned.
	 */
	private int m_idmw;
	private int m_idmh;
	/**
	 * Gallery positions passed in by the caller and applied as the initial selections in
	 * UI_Handler.
	 */
	private int mipos_menu=0;
	private int mipos_cate=0;

			
	/**
	 * Language code parsed from the user record; in rows, 2 and 3 choose which price field is
	 * shown.
	 */
	private int milang;
	
	  @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
	    	// Repeats the loading sequence of onCreate, so a change made on the details screen is
	    	// reflected in the list. The list is detached meanwhile, as the thread replaces and shrinks
	    	// the list its adapter reads; UI_Handler attaches a new adapter at the end.
	    	mlistv_update.setAdapter(null);
	    	ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
	    	Thread mthread = new Thread(){
	    		@Override
	    	    public void run()
				{
	    			try{
	    				
	    				File f= new File(mstrXMLInstallFullFileName);
	    				if (f.exists())
	    				{
	    					mlt_xmlAppList_all = getLocalInstallXML(mstrXMLInstallFullFileName);
	    				}
	    				else
	    				{
	    					mlt_xmlAppList_all = getAppListXML(mstrServerPath + "already_item.php");
	    					// An empty list, which is also what a failed request gives, is not kept,
	    					// so the next load asks the server again.
	    					if (mlt_xmlAppList_all.size() > 0)
	    						WriteInstallXMLToFile(mstrXMLInstallFullFileName);
	    				}
	    				
	    				// check remove
	    				CheckInstalled();

	    				if (bhasRemove)
	    				{
	    					WriteInstallXMLToFile(mstrXMLInstallFullFileName);
	    				}
	    				
		            // Because these are copied on each load, the reload after the details screen
		            // also picks up Engine's current values.
		            mlt_xmlCategory = Engine.g_lt_xmlCategory;
		            mstr_ary_menu = Engine.g_str_ary_menu;
		            mstrMarquee = Engine.g_strMarquee;
	    					//send message
	    					Message message = new Message();
	    					message.what = MSG_UPDATE_CREATE;
	    					UI_Handler.sendMessage(message);	    					
	    			}catch(Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    			finally
	    			{
	    				// Runs on success and on failure, so the dialog opened before the thread
	    				// started is closed either way; ShowProgressDlg(false) needs mProgsDlg to
	    				// be set.
	    				ShowProgressDlg(false,"","");
	    			}
				}
	    	};
	    	mthread.start();
		}
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_installed);
        mEngine = Engine.getInstance();

        // Views are looked up first, since the listeners below and the load thread's message both
        // use them.
        SetObjict();
        
        // Get server path
        mstrServerPath = getResources().getString(R.string.str_server_url);
        
        m_xmlUserdata = Engine.g_xmlUserdata;
        // The starting intent must carry extras; a missing MenuPos or CatePos key reads as 0.
        Bundle bud = this.getIntent().getExtras();
        mipos_menu = bud.getInt("MenuPos");
        mipos_cate = bud.getInt("CatePos");
        // Integer.valueOf throws on a language string that is not a number, which would stop
        // onCreate here.
        milang = Integer.valueOf(m_xmlUserdata.get_xml_lang());
        
		File file_dir = getFilesDir();
		
		// Parent plus name rebuilds the files directory path, e.g. parent /data/data/x and name
		// files give /data/data/x/files.
		mstrXMLInstallFilePath = file_dir.getParent() + File.separator + file_dir.getName();
		mstrXMLInstallFullFileName = mstrXMLInstallFilePath + "/" + mstrXMLInstallFileName;
		
        ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
    	// Network and file work runs off the UI thread; its results reach the views only through
    	// UI_Handler.
    	Thread mthread = new Thread(){
    		@Override
    	    public void run()
			{
    			try{
    				File f= new File(mstrXMLInstallFullFileName);
    				if (f.exists())
    				{
    					mlt_xmlAppList_all = getLocalInstallXML(mstrXMLInstallFullFileName);
    				}
    				else
    				{
    					mlt_xmlAppList_all = getAppListXML(mstrServerPath + "already_item.php");
    					if (mlt_xmlAppList_all.size() > 0)
    						WriteInstallXMLToFile(mstrXMLInstallFullFileName);
    				}
    				
    				// check remove
    				CheckInstalled();

    				// bhasRemove is never reset in the shown code, so after the first removal
    				// every later load of this instance rewrites the file even when nothing
    				// changed.
    				if (bhasRemove)
    				{
    					WriteInstallXMLToFile(mstrXMLInstallFullFileName);
    				}

	    			mlt_xmlCategory = Engine.g_lt_xmlCategory;
	    			mstr_ary_menu = Engine.g_str_ary_menu;
	    			mstrMarquee = Engine.g_strMarquee;
    				//send message
    				Message message = new Message();
    				message.what = MSG_UPDATE_CREATE;
    				UI_Handler.sendMessage(message);    					
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    			finally
    			{
    				ShowProgressDlg(false,"","");
    			}
			}
    	};
    	mthread.start();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_idmw = dm.widthPixels;
		m_idmh = dm.heightPixels;

		mlistv_update.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Position maps straight into mlt_xmlAppList_all, because the list adapter draws
				// row i from index i of that same list.
				xmlAppList item_xmlAppList = mlt_xmlAppList_all.get(position);
				CallAppUpdate(item_xmlAppList.get_xml_item_no());
			}
		});
		
		miBtnHome.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Codes returned to the caller: 0 for home, 1 for search, 2 for a category tap and
				// 3 for a menu tap, the last two with the tapped Position.
				Intent intent = new Intent();
				intent.setClass(AppInstalledActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 0);
				intent.putExtras(bundle);
				
				AppInstalledActivity.this.setResult(RESULT_OK, intent);
				AppInstalledActivity.this.finish();
			}
		});
		miBtnSearch.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(AppInstalledActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 1);
				intent.putExtras(bundle);
				
				AppInstalledActivity.this.setResult(RESULT_OK, intent);
				AppInstalledActivity.this.finish();
			}
		});
		
		mGaly_Category.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Intent intent = new Intent();
				intent.setClass(AppInstalledActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 2);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				
				AppInstalledActivity.this.setResult(RESULT_OK, intent);
				AppInstalledActivity.this.finish();
			}
		});
		mGaly_Menu.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Intent intent = new Intent();
				intent.setClass(AppInstalledActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 3);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				
				AppInstalledActivity.this.setResult(RESULT_OK, intent);
				AppInstalledActivity.this.finish();
			}
		});
		
		// The left arrow moves the selection one step forward, stopping at the last index; the
		// right arrow moves it one step back, stopping at 0.
		miBtnLeft_t.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				int icount = mGaly_Category.getCount();
				int isel = mGaly_Category.getSelectedItemPosition();
				if (isel < icount - 1)
				{
					mGaly_Category.setSelection(isel + 1);
				}
			}
		});
		
		miBtnRight_t.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				int isel = mGaly_Category.getSelectedItemPosition();
				if (isel > 0)
				{
					mGaly_Category.setSelection(isel - 1);
				}
			}
		});
		// Same stepping as the category arrows, applied to the menu gallery.
		miBtnLeft_b.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				int icount = mGaly_Menu.getCount();
				int isel = mGaly_Menu.getSelectedItemPosition();
				if (isel < icount - 1)
				{
					mGaly_Menu.setSelection(isel + 1);
				}
			}
		});
		
		miBtnRight_b.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				int isel = mGaly_Menu.getSelectedItemPosition();
				if (isel > 0)
				{
					mGaly_Menu.setSelection(isel - 1);
				}
			}
		});		
    }
    
    private boolean bhasRemove=false;
    
    /**
     * Walks the list from the end because items are removed by index inside the loop. With three
     * items and item 1 missing, removing index 1 leaves index 0 where the loop goes next, whereas
     * a forward walk would skip the item that slid into index 1. For each missing package it
     * reports to the server, records the item in the removed file, and only then drops it from the
     * list.
     */
    private void CheckInstalled()
    {
    	// check install
        int icount = mlt_xmlAppList_all.size();
        String strURL = mstrServerPath + "uninstall.php";
        for (int i=icount-1;i>-1;i--)
        {
        	xmlAppList item_xmlAppList = mlt_xmlAppList_all.get(i);
        	String strpackagename = item_xmlAppList.get_xml_package_name();
        	String strAPPID = item_xmlAppList.get_xml_item_no();
        	boolean bres = CheckAppInstalled(strpackagename);
        	if (!bres)
        	{
        		bhasRemove = true;
        		
        		// set removed xml
        		File file_dir = getFilesDir();
        		mstrXMLRemovedFilePath = file_dir.getParent() + File.separator + file_dir.getName();
        		mstrXMLRemovedFullFileName = mstrXMLRemovedFilePath + "/" + mstrXMLRemovedFileName;
        		
        		// call remove app to server
        		ReportRemoveApp(strURL, strAPPID);
        		
        		ReportLocalRemovedXML(mstrXMLRemovedFullFileName, strAPPID);
        		mlt_xmlAppList_all.remove(i);
        	}
        }
    }
    
  /**
   * Returns true only when the installed version code, turned into a string, equals str_verioncode
   * exactly; installed 12 against "12" gives true, against "12.0" false. A package that is not
   * installed, or any other exception, gives false.
   */
  private boolean CheckUpdate(String str_packagename, String str_verioncode)
  {
    boolean bApp_updated=false;
    PackageManager pm = getPackageManager();
    PackageInfo apk_packageInfo = null;
    try
    {
      apk_packageInfo = pm.getPackageInfo(str_packagename, PackageManager.GET_ACTIVITIES);
      String strlocal_versioncode = String.valueOf(apk_packageInfo.versionCode);
      if(str_verioncode.equals(strlocal_versioncode))
      {
        bApp_updated = true;
      }
      else
      {
        bApp_updated = false;
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      bApp_updated = false;
      e.printStackTrace();
    }
    catch (Exception e)
    {
      bApp_updated = false;
      e.printStackTrace();
    }
    
  	return bApp_updated;
  }
  
  /**
   * Opens the details screen with the item number under AppID; request code 0 leads back to
   * onActivityResult, which reloads whatever the result code is.
   */
  private void CallAppUpdate(String strAppID)
  {
		Intent intent = new Intent();
		Bundle bud = new Bundle();
		bud.putString("AppID", strAppID);
		intent.setClass(this, AppDetailsActivity.class);
		intent.putExtras(bud);
		startActivityForResult(intent, 0);    	
  }
  
	/**
	 * Must run after setContentView, as findViewById searches the inflated layout.
	 */
	private void SetObjict()
	{
		miBtnHome = ((ImageButton)this.findViewById(R.id.id_ibtn_home));
		miBtnSearch = ((ImageButton)this.findViewById(R.id.id_ibtn_search));
		mGaly_Category = (Gallery)this.findViewById(R.id.id_galy_category2);
		mGaly_Menu = (Gallery)findViewById(R.id.id_galy_menu);
		mTxtvMessage = (TextView)findViewById(R.id.id_txtv_message);
		
		miBtnLeft_t = ((ImageButton)this.findViewById(R.id.id_ibtn_arrow_l));
		miBtnRight_t = ((ImageButton)this.findViewById(R.id.id_ibtn_arrow_r));
		miBtnLeft_b = ((ImageButton)this.findViewById(R.id.id_ibtn_menuarrow_l));
		miBtnRight_b = ((ImageButton)this.findViewById(R.id.id_ibtn_menuarrow_r));
		mtxtv_installedcount = (TextView)this.findViewById(R.id.id_txtv_updatecount);
		mlistv_update = (ListView)this.findViewById(R.id.id_listv_update);
	}
	
	  /**
	   * Posts the user's credentials and profile as a UTF-8 form to path and parses the XML reply
	   * with xmlAppListInstallHandler. Returns an empty list when the status is not 200 or a
	   * failure happens before parsing ends; any exception also posts MSG_SHOW_CONNECT_ERROR.
	   * Because data is assigned before the status is read, a reply whose status is not a number
	   * still returns its parsed items along with the error toast.
	   */
	  private List<xmlAppList> getAppListXML(String path)
	  {
	  	List<xmlAppList> data= new ArrayList<xmlAppList>();
	      //構造HttpPost對象
	      HttpPost httpRequest = new HttpPost(path);
	      
	    	List <NameValuePair> params = new ArrayList <NameValuePair>();
	    	
	    	params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));      
	    	params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
	    	params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
	    	params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
	    	params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno())); 
	    	// The device fields go only with the first request after Engine.g_bgpschange is set,
	    	// since the flag is cleared here; ReportRemoveApp and getAppDetailXML share the flag,
	    	// so whichever of the three runs first carries them.
	    	if (Engine.g_bgpschange)
	    	{
		    	params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand()));
		    	params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model()));
		    	params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver()));
		    	params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w()));
		    	params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
		    	params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
		    	params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
		    	params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));
		    	Engine.g_bgpschange = false;
	    	}
	    	// Sent as fixed values on every request from this screen.
	    	params.add(new BasicNameValuePair("records", "300"));      
	    	params.add(new BasicNameValuePair("st_recno", "1"));

	      try
	      {
	        //設置字符集
	        HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
	        
	        //請求httpRequest
	        httpRequest.setEntity(httpentity);
	        
	        //取得默認的HttpClient
	        HttpClient httpclient = new DefaultHttpClient();
	        
	        //取得HttpResponse
	        HttpResponse httpResponse = httpclient.execute(httpRequest);
	        // On any other status the empty list is returned and no error message is posted.
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	        {
	          SAXParserFactory spf = SAXParserFactory.newInstance();
	          SAXParser sp = spf.newSAXParser();
	          XMLReader xr = sp.getXMLReader();
	          
	        	xmlAppListInstallHandler mThdl = new xmlAppListInstallHandler();
	          xr.setContentHandler(mThdl);
	          
	          xr.parse(new InputSource(httpResponse.getEntity().getContent()));
	          data = mThdl.getImstalldData();
	          // a non-numeric status is treated as a connection error
	          String strstatus = mThdl.getStatus();
	          int istatus = Integer.valueOf(strstatus);
	        }
	        httpclient.getConnectionManager().shutdown();
	      }
	      catch (Exception e)
	      {
        	Message message = new Message();
      		message.what = MSG_SHOW_CONNECT_ERROR;
      		UI_Handler.sendMessage(message);
	      }
	    
	  	return data;
	  }  
	  	
	  
		/**
		 * Downloads and decodes an image, returning null for a malformed URL, an I/O failure, or
		 * data BitmapFactory cannot decode. It blocks the calling thread, and a connect timeout of
		 * 0 means waiting with no limit.
		 */
		public static Bitmap getHttpBitmap(String imgurl)
		{
			URL ImgFileUrl = null;
			Bitmap imgbitmap = null;
			try
			{
				ImgFileUrl = new URL(imgurl);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return null;
			}
			
			try
			{
				HttpURLConnection conn = (HttpURLConnection)ImgFileUrl.openConnection();
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				imgbitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return imgbitmap;
		}
	  	
	  
		/**
		 * Opens a modal spinner with the given texts and keeps it in mProgsDlg, or closes and
		 * forgets it. Calls must be paired with show first: hiding with no dialog open throws on
		 * the null field.
		 */
		private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody)
		{
			if (bshow)
			{
			  mProgsDlg = ProgressDialog.show(AppInstalledActivity.this, strTitle, StrBody,
						true);
			  mProgsDlg.setIndeterminate(false);
			}
			else
			{
				mProgsDlg.dismiss();
				mProgsDlg = null;
			}
		}

		/**
		 * PackageManager throws NameNotFoundException when no package of that name is installed,
		 * which leaves the result false.
		 */
		private boolean CheckAppInstalled(String strpackagename)
		{
			PackageManager packageManager = getPackageManager();
			boolean bApp_installed = false;
			try
			{
				packageManager.getPackageInfo(strpackagename, PackageManager.GET_ACTIVITIES);
				bApp_installed = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{}
			return bApp_installed;
		}
        
    /**
     * Draws one row per entry of the outer mlt_xmlAppList_all, read at draw time, so changes to
     * that list show on the next redraw. getItem and getItemId give back the position itself.
     */
    public class AppAdapterList_Update extends BaseAdapter
    {
      private Activity activity;
      public ImageLoader imageLoader; 
      
      public AppAdapterList_Update(Activity a)
      {
        activity = a;
        // The loader is built with the application context rather than the activity.
        imageLoader=new ImageLoader(activity.getApplicationContext());
      }
      
      public int getCount()
      {
        // A null list, before the first load finishes, counts as no rows.
        if ((mlt_xmlAppList_all != null) && (mlt_xmlAppList_all.size() > 0))
         return mlt_xmlAppList_all.size();
        else
         return 0;
      }
      
      public Object getItem(int position)
      {
        return position;
      }

      public long getItemId(int position)
      {
        return position;
      }


      /**
       * Inflates a fresh row on each call without reusing convertView. Any exception leaves v as
       * whatever it held, the recycled view or the partly filled new row, and that is returned.
       */
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View v= convertView;
        
        try{
        	xmlAppList item_xmlAppList = mlt_xmlAppList_all.get(position);
        	LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = mInflater.inflate(R.layout.row_installed_app, null);
  
          // Even and odd rows get two alternating background colours.
          if ( position % 2 == 0)
          {
            v.setBackgroundColor(0xffdcdddd);
          }
          else
          {
            v.setBackgroundColor(0xffefefef);
          }
          ImageView imgvAppIcon = (ImageView)v.findViewById(R.id.id_imgv_appicon);
          TextView txtvappname = (TextView)v.findViewById(R.id.id_txtv_appname);
          TextView txtvappcompany = (TextView)v.findViewById(R.id.id_txtv_company);
          TextView txtvappprice = (TextView)v.findViewById(R.id.id_txtv_price);
          RatingBar ratingbar_app = (RatingBar)v.findViewById(R.id.id_ratingBar_apprating);
          TextView txtvinstalldate = (TextView)v.findViewById(R.id.id_txtv_install_date);

          // show icon
          String strImgURL;
          final String str_imgs = item_xmlAppList.get_xml_img_s();          
          // A value with no "http" anywhere in it is taken as relative to the server; e.g.
          // img/a.png becomes mstrServerPath followed by img/a.png.
          if (str_imgs.indexOf("http") == -1)
          {
          	strImgURL = mstrServerPath + str_imgs;
          }
          else
          {
          	strImgURL = str_imgs;
          }
          imgvAppIcon.setTag(strImgURL);
          imageLoader.DisplayImage(strImgURL, activity, imgvAppIcon);
          
          // The icon width is capped at a fifth of the screen width; on a 480-pixel-wide screen
          // that is 96 pixels.
          int iwidth = m_idmw / 5;
          imgvAppIcon.setMaxWidth(iwidth);
          imgvAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

          // set app name
          String str_xml_appname = item_xmlAppList.get_xml_item_name();
          String str_appname;
          // Names longer than 18 characters are cut to 15 plus three dots, so the shown text is 18
          // long. A 20-character name becomes its first 15 characters followed by ..., while an
          // 18-character name is shown whole.
          if (str_xml_appname.length() > 18)
          {
          	str_appname = str_xml_appname.substring(0, 15) + "...";
          }
          else
          {
          	str_appname = str_xml_appname;
          }
          txtvappname.setText(str_appname);

          // set company name
          String str_xml_companyname = item_xmlAppList.get_xml_author_name();
          String str_companyname;
          // Same 18 and 15 limits, applied to the author name.
          if (str_xml_companyname.length() > 18)
          {
          	str_companyname = str_xml_companyname.substring(0, 15) + "...";
          }
          else
          {
          	str_companyname = str_xml_companyname;
          }
          txtvappcompany.setText(str_companyname);
          
          // set app price
          String str_xml_price;
          // Language 2 shows price_chs, 3 shows price_eng, and any other value shows price_cht.
          if (milang == 2)
          {
          	str_xml_price = item_xmlAppList.get_xml_price_chs();
          }
          else if (milang == 3)
          {
          	str_xml_price = item_xmlAppList.get_xml_price_eng();
          }
          else
          {
          	str_xml_price = item_xmlAppList.get_xml_price_cht();
          }
          // Only the exact string "0" counts as free; "0.00" would be shown as a price.
          if (str_xml_price.equals("0"))
          {
          	txtvappprice.setText(getResources().getString(R.string.str_free));
          }
          else
          {
          	txtvappprice.setText(getResources().getString(R.string.str_price) + str_xml_price);
          }

          // set rating
          String str_xml_rating = item_xmlAppList.get_xml_score();
          // A score that is not a number throws here, so the rating and the install date stay
          // unset for that row.
          float fRating = Float.parseFloat(str_xml_rating);
          ratingbar_app.setRating(fRating);
          // set install date
          txtvinstalldate.setText(getResources().getString(R.string.str_install_date) + " " + item_xmlAppList.get_xml_install_date());
        }
        catch(Exception e)
        {}  
        return v;
      }
    
	    /**
	     * Halves with each step from the centre: offset 0 gives 1, ±1 gives 0.5, ±2 gives 0.25.
	     */
	    public float getScale(boolean focused, int offset)
		{
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
    }
    
	  
	
	/**
	 * Shows the category names from mlt_xmlCategory, read at draw time, with one row_category view
	 * per position.
	 */
	public class GalleryCategoryAdapter extends BaseAdapter
	{
	  private Context myContext;
	  
	  public GalleryCategoryAdapter(Context c)
	  {
	    myContext = c;
	  }
	  
	  public int getCount()
	  {
      if ((mlt_xmlCategory != null) && (mlt_xmlCategory.size() > 0))
       return mlt_xmlCategory.size();
      else
      return 0;
	  }
	  
	  public Object getItem(int position)
	  {
	    return position;
	  }
	
	  public long getItemId(int position)
	  {
	    return position;
	  }
	
	  /**
	   * Inflates a new view on every call; if anything throws, the recycled convertView is
	   * returned unchanged.
	   */
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
	    View v= convertView;
	    
	    try{
	    	LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
	      v = mInflater.inflate(R.layout.row_category, null);
	      TextView txtvcategory = (TextView)v.findViewById(R.id.id_txtv_category);
	      xmlCategory item_xmlCategory = mlt_xmlCategory.get(position);
	      txtvcategory.setText(item_xmlCategory.get_xml_cate_name());
	    }
	    catch(Exception e)
	    {}
	    
	    return v;
	  }
	
	    public float getScale(boolean focused, int offset)
		{
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}
	
	  
	
	/**
	 * Shows the labels of mstr_ary_menu in the same row layout, in black at size 16. getCount
	 * reads the array length directly, so the array must be set before this adapter is attached,
	 * which the load thread does before posting MSG_UPDATE_CREATE.
	 */
	public class GalleryMenuAdapter extends BaseAdapter
	{
	  private Context myContext;
	  
	  public GalleryMenuAdapter(Context c)
	  {
	    myContext = c;
	  }
	  
	  public int getCount()
	  {
	    return mstr_ary_menu.length;
	  }
	  
	  public Object getItem(int position)
	  {
	    return position;
	  }
	
	  public long getItemId(int position)
	  {
	    return position;
	  }
	
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
	    View v= convertView;
	    
	    try{
	    	LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
	      v = mInflater.inflate(R.layout.row_category, null);
	      TextView txtvmenu = (TextView)v.findViewById(R.id.id_txtv_category);
	      txtvmenu.setText(mstr_ary_menu[position]);
	      
	      txtvmenu.setTextColor(0xff000000);
	      txtvmenu.setTextSize(16);
	    }
	    catch(Exception e)
	    {}
	    
	    return v;
	  }
	
	    public float getScale(boolean focused, int offset)
		{
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}
	  
  
  // save xml to file
  private boolean WriteInstallXMLToFile(String strFileName)
  {	
  	// Rewrites the whole file from mlt_xmlAppList_all: an existing file is deleted, then the XML
  	// is built in memory and written in one go. The root element is named removed, as in the
  	// removed file; each entry is one itemlist whose text values pass through
  	// TextUtils.htmlEncode, so markup characters in a value cannot break the document. Returns
  	// true on success and false on any exception.
  	File f= new File(strFileName);
  	if (f.exists())
  	{
  		f.delete();
  	}
    File fxml = new File(strFileName);
		// write data to xml file
		try
		{
	  	FileWriter fwxml = new FileWriter(fxml);
	  	String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
	  
	  	strxml += "<removed> \n";
	  	
	  	int icount = mlt_xmlAppList_all.size();
	  	for (int i=0;i<icount;i++)
	  	{
	  		xmlAppList xml_itemApp = mlt_xmlAppList_all.get(i);
		  	strxml += "<itemlist> \n";
		  	strxml += "<item_no>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_no()) + "</item_no> \n";
		  	strxml += "<item_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_name()) + "</item_name> \n";
		  	strxml += "<item_ver>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver()) + "</item_ver> \n";
		  	strxml += "<img_s>" + TextUtils.htmlEncode(xml_itemApp.get_xml_img_s()) + "</img_s> \n";
		  	strxml += "<downloads>" + TextUtils.htmlEncode(xml_itemApp.get_xml_downloads()) + "</downloads> \n";
		  	strxml += "<score>" + TextUtils.htmlEncode(xml_itemApp.get_xml_score()) + "</score> \n";
		  	strxml += "<author>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author()) + "</author> \n";
		  	strxml += "<author_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author_name()) + "</author_name> \n";
		  	strxml += "<pay_soft>" + TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft()) + "</pay_soft> \n";
		  	strxml += "<price_cht>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht()) + "</price_cht> \n";
		  	strxml += "<price_chs>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs()) + "</price_chs> \n";
		  	strxml += "<price_eng>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng()) + "</price_eng> \n";
		  	strxml += "<package_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_package_name()) + "</package_name> \n";
		  	// An entry without install_date gets one derived from install_tm, read as seconds
		  	// since 1970 and multiplied by 1000: 86400 becomes 86400000 ms, formatted as
		  	// yyyy-MM-dd in the device time zone, which is 1970-01-02 in UTC. Once written, the
		  	// date is read back from the file, so later writes keep it as it is.
		  	if (xml_itemApp.get_xml_install_date().equals(""))
		  	{
		  		String strtime = xml_itemApp.get_xml_Install_tm();
		  		if (!strtime.equals(""))
		  		{
		        // A value that is not a number throws here and fails the whole write, which then
		        // returns false.
		        long ltime = Long.valueOf(strtime) * 1000;
		        Timestamp time_post = new Timestamp(ltime);
		        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		        String strdate = df.format(time_post);
				  	strxml += "<install_date>" + strdate + "</install_date> \n";
		  		}
		  		else
		  		{
				  	// With neither value set, an empty install_date element is written.
				  	strxml += "<install_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_install_date()) + "</install_date> \n";
		  		}		  		
		  	}
		  	else
		  	{		  	
			   	strxml += "<install_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_install_date()) + "</install_date> \n";
		  	}
		  	strxml += "</itemlist> \n";
	  	}
	  	strxml += "</removed> \n";
    
	  	fwxml.write(strxml);
    
	  	// close
	  	fwxml.close();
	  	
	   	return true;
		}
		catch (Exception e)
		{
		}
		
    return false;
  }
  
  /**
   * Adds strAppID to the removed file unless an entry with that item number is already there. The
   * file is read fresh on each call into mlt_xmlAppList_removed, and a missing or unreadable file
   * gives an empty list, so the rewrite then holds only the new entry. The new entry is built from
   * the server's detail reply, remove_date included, and the whole list is written back.
   */
  private void ReportLocalRemovedXML(String strLocalPath, String strAppID)
  {
  	// get removed fxml
  	mlt_xmlAppList_removed = getLocalRemovedXML(strLocalPath);
  	// check is added
  	int icount = mlt_xmlAppList_removed.size();
  	boolean badditem = true;
  	for (int i=0;i<icount;i++)
  	{
  		xmlAppList xml_itemApp = mlt_xmlAppList_removed.get(i);
  		String StrAppID_XML = xml_itemApp.get_xml_item_no();
  		boolean bin = strAppID.equals(StrAppID_XML);
  		if (bin)
  		{
  			// item is added
  			badditem = false;
  		}
  	}
  	
  	// get App detail xml from server
  	xmlAppDetail xml_appdetail_removed = getAppDetailXML(mstrServerPath + "detail.php", strAppID);
  	// The detail request above is sent even when the item is already in the file. Only the append
  	// and the rewrite are skipped, as they are when the request fails.
  	if (badditem && xml_appdetail_removed != null)
  	{
	  	xmlAppList xml_item = new xmlAppList();
	  	xml_item.set_xml_author(xml_appdetail_removed.get_xml_author());
	  	xml_item.set_xml_author_name(xml_appdetail_removed.get_xml_author_name());
	  	xml_item.set_xml_downloads(xml_appdetail_removed.get_xml_downloads());
	  	xml_item.set_xml_img_s(xml_appdetail_removed.get_xml_img_s());
	  	xml_item.set_xml_item_name(xml_appdetail_removed.get_xml_item_name());
	  	xml_item.set_xml_item_no(xml_appdetail_removed.get_xml_item_no());
	  	xml_item.set_xml_item_ver(xml_appdetail_removed.get_xml_item_ver());
	  	xml_item.set_xml_pay_soft(xml_appdetail_removed.get_xml_pay_soft());
	  	xml_item.set_xml_price_chs(xml_appdetail_removed.get_xml_price_chs());
	  	xml_item.set_xml_price_eng(xml_appdetail_removed.get_xml_price_eng());
	  	xml_item.set_xml_price_cht(xml_appdetail_removed.get_xml_price_cht());
	  	xml_item.set_xml_score(xml_appdetail_removed.get_xml_score());
	  	// Package name and install date are not copied, since the removed file has no elements for
	  	// them.
	  	xml_item.set_xml_remove_date(xml_appdetail_removed.get_xml_remove_date());
	  	
	  	mlt_xmlAppList_removed.add(xml_item);
	  	
	  	WriteRemovedXMLToFile(strLocalPath);
  	}  	  	
  }
  
  // save xml to file
  private boolean WriteRemovedXMLToFile(String strFileName)
  {
  	// Same delete-and-rewrite as WriteInstallXMLToFile, but built from mlt_xmlAppList_removed and
  	// with remove_date in place of package_name and install_date.
  	File f= new File(strFileName);
  	if (f.exists())
  	{
  		f.delete();
  	}
    File fxml = new File(strFileName);
		// write data to xml file
		try
		{
	  	FileWriter fwxml = new FileWriter(fxml);
	  	String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
	  
	  	strxml += "<removed> \n";
	  	
	  	int icount = mlt_xmlAppList_removed.size();
	  	for (int i=0;i<icount;i++)
	  	{
	  		xmlAppList xml_itemApp = mlt_xmlAppList_removed.get(i);
		  	strxml += "<itemlist> \n";
		  	strxml += "<item_no>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_no()) + "</item_no> \n";
		  	strxml += "<item_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_name()) + "</item_name> \n";
		  	strxml += "<item_ver>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver()) + "</item_ver> \n";
		  	strxml += "<img_s>" + TextUtils.htmlEncode(xml_itemApp.get_xml_img_s()) + "</img_s> \n";
		  	strxml += "<downloads>" + TextUtils.htmlEncode(xml_itemApp.get_xml_downloads()) + "</downloads> \n";
		  	strxml += "<score>" + TextUtils.htmlEncode(xml_itemApp.get_xml_score()) + "</score> \n";
		  	strxml += "<author>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author()) + "</author> \n";
		  	strxml += "<author_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author_name()) + "</author_name> \n";
		  	strxml += "<pay_soft>" + TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft()) + "</pay_soft> \n";
		  	strxml += "<price_cht>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht()) + "</price_cht> \n";
		  	strxml += "<price_chs>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs()) + "</price_chs> \n";
		  	strxml += "<price_eng>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng()) + "</price_eng> \n";
		  	strxml += "<remove_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_remove_date()) + "</remove_date> \n";
		  	strxml += "</itemlist> \n";
	  	}
	  	strxml += "</removed> \n";
	  	      
	  	fwxml.write(strxml);
	      
	  	// close
	  	fwxml.close();

	   	return true;
		}
		catch (Exception e)
		{}
			
    return false;
  }
  
  
  /**
   * Tells the server at strpath that strAppID is gone, sending the same user fields as
   * getAppListXML plus item_no and the current time in milliseconds since 1970 as date. Returns
   * the status text from the reply, or an empty string on a non-200 response or any exception; an
   * exception also posts MSG_SHOW_CONNECT_ERROR.
   */
  private String ReportRemoveApp(String strpath, String strAppID)
  {
  	String data="";
      //構造HttpPost對象
      HttpPost httpRequest = new HttpPost(strpath);
      
    	List <NameValuePair> params = new ArrayList <NameValuePair>();
    	
    	params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));      
    	params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
    	params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
    	params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
    	params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno())); 
    	if (Engine.g_bgpschange)
    	{
	    	params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand()));
	    	params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));
	    	Engine.g_bgpschange = false;
    	}
    	params.add(new BasicNameValuePair("records", "300"));      
    	params.add(new BasicNameValuePair("st_recno", "1"));
    	params.add(new BasicNameValuePair("item_no", strAppID));
    	
      final long currentTimestamp = System.currentTimeMillis();
      String strdate = String.valueOf(currentTimestamp);
    	params.add(new BasicNameValuePair("date", strdate));
  	
      try
      {
        //設置字符集
        HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
        
        //請求httpRequest
        httpRequest.setEntity(httpentity);
        
        //取得默認的HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        
        //取得HttpResponse
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
          SAXParserFactory spf = SAXParserFactory.newInstance();
          SAXParser sp = spf.newSAXParser();
          XMLReader xr = sp.getXMLReader();
          
        	xmlAppDetailHandler mThdl = new xmlAppDetailHandler();
          xr.setContentHandler(mThdl);
          
          xr.parse(new InputSource(httpResponse.getEntity().getContent()));
          data = mThdl.getStatus();
        }
        httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e)
      {
        Message message = new Message();
  			message.what = MSG_SHOW_CONNECT_ERROR;
  			UI_Handler.sendMessage(message);  		
  			data = "";
      }
    
  	return data;  	
  	
  }
  
  /**
   * Parses the file with xmlAppListHandler. Unlike getLocalInstallXML, it leaves an unreadable
   * file in place and just returns an empty list, as it also does when the file does not exist.
   */
  private List<xmlAppList> getLocalRemovedXML(String path)
	{
    List<xmlAppList> data = new ArrayList<xmlAppList>();
		try
    {
			File fxml = new File(path);
			
	    // Get
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    xmlAppListHandler mVhdl = new xmlAppListHandler();
	    sp.parse(fxml, mVhdl);
	    data = mVhdl.getParsedData();
    }
    catch(Exception e)
    {}
				
		return data;
	}
  
  /**
   * Fetches the details of one item from strpath. A non-200 status returns the freshly constructed
   * xmlAppDetail rather than null, so ReportLocalRemovedXML's null check lets it through; only an
   * exception yields null, together with MSG_SHOW_CONNECT_ERROR.
   */
  private xmlAppDetail getAppDetailXML(String strpath, String strAppID)
  {
  	xmlAppDetail data = new xmlAppDetail();
      //構造HttpPost對象
      HttpPost httpRequest = new HttpPost(strpath);
      
    	List <NameValuePair> params = new ArrayList <NameValuePair>();
    	
    	params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));      
    	params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
    	params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
    	params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
    	params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno())); 
    	if (Engine.g_bgpschange)
    	{
	    	params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand()));
	    	params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));
	    	Engine.g_bgpschange = false;
    	}
    	params.add(new BasicNameValuePair("records", "300"));      
    	params.add(new BasicNameValuePair("st_recno", "1"));
    	params.add(new BasicNameValuePair("item_no", strAppID));      	
  	
      try
      {
        //設置字符集
        HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
        
        //請求httpRequest
        httpRequest.setEntity(httpentity);
        
        //取得默認的HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        
        //取得HttpResponse
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
          SAXParserFactory spf = SAXParserFactory.newInstance();
          SAXParser sp = spf.newSAXParser();
          XMLReader xr = sp.getXMLReader();
          
        	xmlAppDetailHandler mThdl = new xmlAppDetailHandler();
          xr.setContentHandler(mThdl);
          
          xr.parse(new InputSource(httpResponse.getEntity().getContent()));
          data = mThdl.getParsedData();
        }
        httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e)
      {
        Message message = new Message();
  			message.what = MSG_SHOW_CONNECT_ERROR;
  			UI_Handler.sendMessage(message);  		
  			data = null;
      }
    
  	return data;
  } 
  
	// show error message
  private void ShowConnectErrorMessage()
  {
  	// Called only from UI_Handler, so the toast is made on the UI thread even when the error came
  	// from the load thread.
  	Toast.makeText(AppInstalledActivity.this, R.string.str_error_msg_connect_fail, Toast.LENGTH_LONG).show();
  }

	/**
	 * Parses the cached install list; a missing file also throws and lands in the catch, and an
	 * empty list is returned on any failure.
	 */
	private List<xmlAppList> getLocalInstallXML(String path)
	{
    List<xmlAppList> data = new ArrayList<xmlAppList>();
		try
    {
			File fxml = new File(path);
			
	    // Get
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    xmlAppListHandler mVhdl = new xmlAppListHandler();
	    sp.parse(fxml, mVhdl);
	    data = mVhdl.getParsedData();
    }
    catch(Exception e)
    {
    	// An unreadable file is dropped, so that the next load asks the server again.
    	new File(path).delete();
    }
				
		return data;
	}
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so it is bound to
	 * that thread's looper and handleMessage runs there; the background threads use it to reach
	 * the views.
	 */
	Handler UI_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_UPDATE_CREATE:

					// show update list
	        m_adapterlist_App_Update=new AppAdapterList_Update(AppInstalledActivity.this);
	        // A new adapter is made each time, so a list replaced by a reload is drawn from
	        // scratch.
	        mlistv_update.setAdapter(m_adapterlist_App_Update);
					// The count shown is the list size after removals.
					int icount = mlt_xmlAppList_all.size();
					mtxtv_installedcount.setText(String.valueOf(icount));
					
					// show category
					m_adapter_category = new GalleryCategoryAdapter(AppInstalledActivity.this);
					mGaly_Category.setAdapter(m_adapter_category);
					// Restores the position the caller passed as CatePos; MenuPos is applied the
					// same way below.
					mGaly_Category.setSelection(mipos_cate);
					
					// show menu
					m_adapter_menu = new GalleryMenuAdapter(AppInstalledActivity.this);
					mGaly_Menu.setAdapter(m_adapter_menu);
					mGaly_Menu.invalidate();
					mGaly_Menu.setSelection(mipos_menu);
					
					mTxtvMessage.setText(mstrMarquee);
					mTxtvMessage.invalidate();
					break;
				case MSG_SHOW_CONNECT_ERROR:
					ShowConnectErrorMessage();
	    		break;
	    		
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
}
