/*
 * Shows one app's summary and lets the user rate it and post a short comment to the server.
 * onCreate reads the "AppID" extra and builds the request base from the server URL resource.
 * SetAppData then fetches the app detail from detail.php on the calling thread and fills the
 * header views. The OK button checks the comment, shows a progress dialog and posts the review to
 * add_comment.php on a worker thread. The worker stores the status in mires_upload and sends
 * MSG_EXIT to UI_Handler, which shows a result toast and closes the screen.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PostReviewsActivity extends Activity {
	/**
	 * Message codes handled by UI_Handler: MSG_EXIT comes from the upload thread once posting is
	 * done, and MSG_SHOW_CONNECT_ERROR comes from a failed detail fetch.
	 */
	protected static final int MSG_EXIT = 0x101;
	protected static final int MSG_SHOW_CONNECT_ERROR = 0x109;
	/**
	 * Holds the result of getAppDetailXML, which is null after an exception; SetAppData stops
	 * early in that case and leaves the header views unfilled.
	 */
	private xmlAppDetail mxml_appdetail;
	private String mstrAppID;
	private String mstrServerPath = "";
	private xmlUser m_xmlUserdata;
	private ImageButton miBtnHome;
	private ImageButton miBtnSearch;
	private ImageView mimgvAppIcon;
	private TextView mtxtvAppName;
	private TextView mtxtvAppCompany;
	private TextView mtxtvAppPrice;
	private RatingBar mratingbar_app;
	private TextView mtxtvDownloadTimes;
	private RatingBar ratingBar_Reviews;
	private EditText editUserName;
	private EditText editTitle;
	private EditText editComment;
	private Button btn_OK;
	private Button btn_cancel;
	private ScrollView mscv_content;
	public  ProgressDialog mProgsDlg = null;
	/**
	 * Status returned by PostReviews. The worker thread writes it before it sends MSG_EXIT, and
	 * UI_Handler reads it; only the value 1 counts as success.
	 */
	private int mires_upload = 0;
	private Engine mEngine;
	/**
	 * Numeric language code from the user data, used to pick the price field: 2 selects the chs
	 * price, 3 the eng price, and any other value the cht price.
	 */
	private int milang = 0;
	
	
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.post_review); 
        mEngine = Engine.getInstance();
        Bundle bundle = getIntent().getExtras();
        mstrAppID = bundle.getString("AppID");
        mstrServerPath = getResources().getString(R.string.str_server_url);
        m_xmlUserdata = mEngine.g_xmlUserdata;
        // Integer.valueOf throws NumberFormatException here if the stored language is not a plain
        // integer, and onCreate does not catch it.
        milang = Integer.valueOf(m_xmlUserdata.get_xml_lang());
        SetObjict();
        SetAppData();
        mscv_content.setSmoothScrollingEnabled(true); 
        mscv_content.fullScroll(View.FOCUS_DOWN); 
        mscv_content.fullScroll(View.FOCUS_UP); 
        btn_OK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The rating listener below enables this button only for a positive rating, so
				// when the button is enabled a score above zero has usually been chosen.
				String strComment = editComment.getText().toString();
				//test length out of 100
				if( strComment.length() > 100){
					AlertDialog.Builder altbuilder = new AlertDialog.Builder(PostReviewsActivity.this);
					altbuilder.setTitle(R.string.alert_str_title);
					altbuilder.setMessage(R.string.alert_str_comment_over);
					altbuilder.setPositiveButton(R.string.alert_str_ok, new DialogInterface.OnClickListener() 
						{
				        @Override
				        public void onClick(DialogInterface dialog, int which) 
				        	{													
				        	}
						});
					AlertDialog alertdlg = altbuilder.create();
					alertdlg.show();
				//test 空字串	
				}else if( strComment.length() <= 0){
					AlertDialog.Builder altbuilder = new AlertDialog.Builder(PostReviewsActivity.this);
					altbuilder.setTitle(R.string.alert_str_title);
					altbuilder.setMessage(R.string.alert_str_comment_empty);
					altbuilder.setPositiveButton(R.string.alert_str_ok, new DialogInterface.OnClickListener() 
					{
			        @Override
			        public void onClick(DialogInterface dialog, int which) 
			        {													
			        }
				});
					AlertDialog alertdlg = altbuilder.create();
					alertdlg.show();
				}else{
					// The dialog opens on the UI thread before the worker starts, and the worker's
					// finally block closes it whether or not the post succeeded.
					ShowProgressDlg(true, 
	            			getResources().getString(R.string.str_progressdlg_title),
	            			getResources().getString(R.string.str_progressdlg_content));  
					Thread mthread = new Thread(){
			 			public void run() {
			 				try {
			 					// PostReviews does blocking HTTP and XML work, so it runs here and
			 					// not on the UI thread. Its status is read later by UI_Handler.
			 					mires_upload = PostReviews(mstrServerPath + "add_comment.php");
					            	   Message m = new Message(); 
							            m.what = MSG_EXIT; 
							            UI_Handler.sendMessage(m); 
								   } 
								   catch(Exception e) 
								   { 
									   e.printStackTrace();
								   } finally{
									   ShowProgressDlg(false, "", "");	
								   }
			 			 }
			 		};
			 		mthread.start();
				}
			 }
		});
        btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
	        }
		});
        miBtnHome.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
                intent.setClass(PostReviewsActivity.this, AppDetailsActivity.class);
                Bundle bundle = new Bundle ();
                // The caller receives ReturnFunction 0 from the home button and 1 from the search
                // button, along with RESULT_OK, and this screen closes.
                bundle.putInt("ReturnFunction", 0);
                intent.putExtras(bundle);
                PostReviewsActivity.this.setResult(RESULT_OK, intent);
                PostReviewsActivity.this.finish();
        	}
        });
        miBtnSearch.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
                intent.setClass(PostReviewsActivity.this, AppDetailsActivity.class);
                Bundle bundle = new Bundle ();
                bundle.putInt("ReturnFunction", 1);
                intent.putExtras(bundle);
                PostReviewsActivity.this.setResult(RESULT_OK, intent);
                PostReviewsActivity.this.finish();
        	}
        });
        ratingBar_Reviews.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
             @Override
             public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) 
             {
            		 // Besides storing the rating, this toggles the OK button: a rating of 0
            		 // disables it and any positive rating enables it.
            		 ratingBar_Reviews.setRating(rating);
            		 if(rating > 0){
            			 btn_OK.setEnabled(true);
            		 }else{
            			 btn_OK.setEnabled(false);
            		 }
            		 
             }
        });
    }
	private void SetObjict(){
		miBtnHome = (ImageButton)findViewById(R.id.id_ibtn_home);
		miBtnSearch = (ImageButton)findViewById(R.id.id_ibtn_search);
		mimgvAppIcon = (ImageView)findViewById(R.id.id_imgv_appicon);
		mtxtvAppName = (TextView)findViewById(R.id.id_txtv_appname);
		mtxtvAppCompany = (TextView)findViewById(R.id.id_txtv_company);
		mtxtvAppPrice = (TextView)findViewById(R.id.id_txtv_price);
		// mratingbar_app shows the app's existing score from the server, while ratingBar_Reviews
		// (id_ratingBar_reviews2) takes the user's own rating.
		mratingbar_app = (RatingBar)findViewById(R.id.id_ratingBar_reviews);
		mtxtvDownloadTimes = (TextView)findViewById(R.id.id_txtv_times);
		ratingBar_Reviews = (RatingBar)findViewById(R.id.id_ratingBar_reviews2);
		btn_OK = (Button)findViewById(R.id.id_btn_ok);
		btn_cancel = (Button)findViewById(R.id.id_btn_cancel);
		editComment = (EditText)findViewById(R.id.id_edit_message);
		mscv_content = (ScrollView)findViewById(R.id.id_scv_content);
		
	}
	private void SetAppData(){
		// The request runs synchronously inside onCreate, so the screen is not drawn until
		// detail.php answers or fails.
		mxml_appdetail = getAppDetailXML(mstrServerPath+"detail.php",mstrAppID);
		// the connect error message has already been posted
		if(mxml_appdetail == null){
			return;
		}
			//icon
			String str_imgs = mxml_appdetail.get_xml_img_s();
			String strImgURL;
			// A value that contains "http" anywhere is used as a full URL as it stands. Otherwise
			// it is treated as relative to the server path; for example, "img/a.png" becomes
			// mstrServerPath + "img/a.png".
			if(str_imgs.indexOf("http") == -1 ){
				strImgURL =mstrServerPath + str_imgs;
			}else{
				strImgURL = str_imgs;
			}
			mimgvAppIcon.setTag(strImgURL);
			new ImageLoader(getApplicationContext()).DisplayImage(strImgURL, PostReviewsActivity.this, mimgvAppIcon);
			//name
			mtxtvAppName.setText(mxml_appdetail.get_xml_item_name());
			//company
			mtxtvAppCompany.setText(mxml_appdetail.get_xml_author_name());
			//price
			String str_xml_price; 
			if(milang == 2){
				str_xml_price = mxml_appdetail.get_xml_price_chs();
			}else if(milang == 3){
				str_xml_price = mxml_appdetail.get_xml_price_eng();
			}else{
				str_xml_price = mxml_appdetail.get_xml_price_cht();
			}
			// Only the exact string "0" shows the free label. Any other value, even "0.00", is
			// shown as the price label followed by the raw value.
			if(str_xml_price.equals("0")){
				mtxtvAppPrice.setText(getResources().getString(R.string.str_free));
			}else{
				mtxtvAppPrice.setText(getResources().getString(R.string.str_price) + str_xml_price);
			}
			//rat
			String str_xml_rating = mxml_appdetail.get_xml_score();
			// Float.parseFloat throws on an empty or non-numeric score, and SetAppData does not
			// catch it.
			float fRating = Float.parseFloat(str_xml_rating);
			mratingbar_app.setRating(fRating);
			//download
			mtxtvDownloadTimes.setText(getResources().getString(R.string.str_download_times) +"  " +mxml_appdetail.get_xml_downloads());
		
	}
	/**
	 * Posts the user credentials and the item number as a UTF-8 form and parses the XML reply with
	 * xmlAppDetailHandler. A non-200 reply returns a fresh, unparsed xmlAppDetail rather than
	 * null. An exception sends MSG_SHOW_CONNECT_ERROR to UI_Handler and returns null.
	 */
	private xmlAppDetail getAppDetailXML(String strpath, String strAppID){
		xmlAppDetail data = new xmlAppDetail();
		HttpPost httpRequest = new HttpPost(strpath);
    	List <NameValuePair> params = new ArrayList<NameValuePair>(); 
    	
    	params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
		params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
		// Device fields are sent only while the shared Engine flag is set. Clearing the flag
		// afterwards means the next request, whether here or in PostReviews, leaves them out until
		// something sets the flag again.
		if( mEngine.g_bgpschange){
			params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model()));
			params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver()));
			params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w()));
			params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
			params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
			params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
			params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));	
			mEngine.g_bgpschange = false;
		}
    	params.add(new BasicNameValuePair("records", "300")); 
    	params.add(new BasicNameValuePair("st_recno", "1")); 
    	params.add(new BasicNameValuePair("item_no", strAppID)); 
    	try {   
	    	httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	    	org.apache.http.HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	    	if(httpResponse.getStatusLine().getStatusCode()==200)
    		{
				    SAXParserFactory spf = SAXParserFactory.newInstance();
				    SAXParser sp = spf.newSAXParser();
				    XMLReader xr = sp.getXMLReader();
				    xmlAppDetailHandler mThdl = new xmlAppDetailHandler();
				    xr.setContentHandler(mThdl);
				    xr.parse(new InputSource(httpResponse.getEntity().getContent()));
					data = mThdl.getParsedData();
    		}
    	} catch (Exception e)
    	{
    		Message m = new Message(); 
             m.what = MSG_SHOW_CONNECT_ERROR; 
             UI_Handler.sendMessage(m); 
    		data = null;
    	}
		return data;
	}
	/**
	 * Opens a plain HTTP connection with 30-second connect and read timeouts (30*1000 ms) and
	 * decodes the stream into a Bitmap. It returns null when an IOException occurs or when the
	 * stream cannot be decoded.
	 */
	public static Bitmap getHttpBitmap(String imgurl) {
		URL ImgFileUrl = null; 
		Bitmap imgbitmap = null; 
		    try { 
		    	ImgFileUrl = new URL(imgurl); 
		    	} 
		    catch (MalformedURLException e) { 
		    	e.printStackTrace(); 
		    } 
		    try { 
		    	HttpURLConnection conn = (HttpURLConnection)ImgFileUrl.openConnection(); 
		    	conn.setConnectTimeout(30*1000); 
		    	conn.setReadTimeout(30*1000); 
		    	conn.setDoInput(true); 
		    	conn.connect(); 
		    	InputStream is = conn.getInputStream(); 
		    	imgbitmap = BitmapFactory.decodeStream(is); 
		    	is.close(); 
		    } 
		    catch (IOException e) {
		    	e.printStackTrace(); } 
		    return imgbitmap; 
    }
	/**
	 * Returns the server status for the comment post. It starts at 4 and stays 4 when the reply is
	 * not 200 or when any exception is thrown, including a status that is not numeric.
	 */
	private int PostReviews(String path ){
		int iStatus = 4;
		HttpPost httpRequest = new HttpPost(path);
    	List <NameValuePair> params = new ArrayList<NameValuePair>(); 
    	
    	params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
		params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
		// Uses the same shared flag and clearing rule as getAppDetailXML, so device data goes to
		// whichever of the two requests runs first after the flag is set.
		if( mEngine.g_bgpschange){
			params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model()));
			params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver()));
			params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w()));
			params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
			params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
			params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
			params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));	
			mEngine.g_bgpschange = false;
		}
    	params.add(new BasicNameValuePair("item_no", mstrAppID));
			String strComment = editComment.getText().toString();
			
    			float fRating = ratingBar_Reviews.getRating();
    			// The cast drops the fraction, so a rating of 3.5 is sent as "3". A positive
    			// rating below 1 would be sent as "0".
    			int iRating = (int)fRating;
    			String strRating = String.valueOf(iRating);
		params.add(new BasicNameValuePair("comment", strComment));
		params.add(new BasicNameValuePair("score", strRating));   
		try {   
	    	httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	    	org.apache.http.HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	    	if(httpResponse.getStatusLine().getStatusCode()==200)
    		{
				    SAXParserFactory spf = SAXParserFactory.newInstance();
				    SAXParser sp = spf.newSAXParser();
				    XMLReader xr = sp.getXMLReader();
				    xmlResultHandler mThdl = new xmlResultHandler();
				    xr.setContentHandler(mThdl);
				    xr.parse(new InputSource(httpResponse.getEntity().getContent()));
					// The status text from xmlResultHandler is parsed as an integer. If it cannot
					// be parsed, the catch block below keeps 4.
					iStatus = Integer.valueOf(mThdl.getStatus());
    		}
    	} catch (Exception e)
    	{
			iStatus = 4;
    	}
		
		return iStatus;
	}
	/**
	 * Passing true creates and stores the dialog, and passing false dismisses it and clears the
	 * field. A false call therefore needs a show before it, or mProgsDlg is null.
	 */
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody){
    	if(bshow){   	
    		mProgsDlg = ProgressDialog.show(PostReviewsActivity.this, 
    				strTitle, 
    				StrBody, true); 
 			 mProgsDlg.setIndeterminate(false);
    	}else{
    		mProgsDlg.dismiss();
    		mProgsDlg = null;
    	}
    }
	 private void ShowConnectErrorMessage(){
			Toast.makeText(PostReviewsActivity.this, R.string.str_error_msg_connect_fail, Toast.LENGTH_LONG).show();	
	    }
	 /**
	  * The Handler is created as a field of the activity, so it binds to the thread that
	  * constructs the activity, and its messages run there. This lets the worker thread and
	  * getAppDetailXML hand off toasts and finish() to it.
	  */
	 Handler UI_Handler = new Handler(){ 
			   public void handleMessage(Message msg) { 
			    // 顯示消息 
			    switch (msg.what) { 
			    case PostReviewsActivity.MSG_EXIT:
			    	String strmsg;
			    	// Any status other than 1 shows the failure toast, including the default 4
			    	// from PostReviews. Either way the screen then closes.
			    	if(mires_upload == 1){
			    		strmsg = getResources().getString(R.string.str_upload_success);
			    	}else{
			    		strmsg = getResources().getString(R.string.str_upload_fail);
			    	}
			    	Toast.makeText(PostReviewsActivity.this.getApplicationContext(), strmsg, Toast.LENGTH_LONG).show();
			    	PostReviewsActivity.this.finish(); 
			     break; 
			    // Sent only by getAppDetailXML when its request throws. It shows a toast and keeps
			    // the screen open with the header unfilled.
			    case PostReviewsActivity.MSG_SHOW_CONNECT_ERROR:
			     ShowConnectErrorMessage() ;
			     break;
			    default: 
			     break; 
			    } 
			    super.handleMessage(msg); 
			   } 
			  }; 
}
