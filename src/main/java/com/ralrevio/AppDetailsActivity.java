/*
 * Shows one catalogue app's detail page and drives its download, update, uninstall and review
 * actions against a server. onCreate wires up the views and starts a background thread. That
 * thread POSTs the user's account fields to detail.php, comment.php and related_items.php, builds
 * the screenshot URL list and downloads every screenshot bitmap, then posts MSG_UPDATE_ALL so
 * UI_Handler fills the views on the main thread. Fetch failures reach the user as error messages
 * posted to the same handler. Download and update send an install broadcast and grey out the
 * buttons. InstallEventReceiver later reports the outcome for the shown AppID, and UI_Handler
 * turns that into the installed or cancelled state. Uninstall goes through the system delete
 * screen; onActivityResult with request code 2 then records the removal in a local XML file and
 * reports it to uninstall.php. Tapping a related app reruns the whole load in place with a new
 * mstrAppID.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Fields are filled by background loader threads and read by UI_Handler. A loader always finishes
 * writing mxml_appdetail, the two lists and the screenshot data before it posts MSG_UPDATE_ALL, so
 * the handler sees a complete set.
 */
public class AppDetailsActivity extends Activity {
	private static final String TAG = "AppDetails";
	
	private Engine mEngine;
	/**
	 * fileNa and fileEx are the name and extension parts used to name downloaded files: a temp
	 * file fileNa.fileEx in getApkDataSource, and "temp"+fileNa+"."+fileEx under strLocalDataFolde
	 * in getApkDataSourceHttpPost.
	 */
	private String currentFilePath = "";
	private String fileEx="";
	private String fileNa="";
	private String currentTempFilePath = "";
	/**
	 * Reviews from comment.php; getCommentXML sets it to null when the request throws, and
	 * MSG_UPDATE_ALL treats null as a connection error.
	 */
	private List<xmlComment> mlt_xmlComment;
	/**
	 * Related apps from related_items.php; null means the fetch threw, an empty list means a
	 * non-200 reply or no items. Row click positions index into this list.
	 */
	private List<xmlAppList> mlt_xmlAppList_related;
	/**
	 * One entry per URL in strImageURL, in the same order; an entry is null when that screenshot
	 * could not be downloaded, which keeps the indices aligned.
	 */
	private List<Bitmap> mlt_bmpScreenshot;
	
	/**
	 * Account and device fields taken from Engine.g_xmlUserdata in onCreate; every server request
	 * copies its values into the form body.
	 */
	private xmlUser m_xmlUserdata;
	/**
	 * Screen size in pixels from onCreate; m_idmw sets the related-app icon width as a fifth of
	 * the screen.
	 */
	private int m_idmw;
	private int m_idmh;
	/**
	 * Parsed detail of the app currently shown; most click handlers read their URLs, names and
	 * package from it.
	 */
	private xmlAppDetail mxml_appdetail;
	
	
	/**
	 * Description panel state: false is collapsed to 100 px, true is wrap-content; the frame click
	 * listener flips it and swaps the arrow image.
	 */
	boolean bexpand=false;
	boolean bexpand_reviews=false;
	/**
	 * Language code parsed from the user's lang field; 2 picks the chs price, 3 the eng price,
	 * anything else the cht price.
	 */
	private int milang = 0;
	/**
	 * Item number of the app on screen; it starts from the AppID extra and is overwritten when a
	 * related app is tapped, so every later action targets the new app.
	 */
	private String mstrAppID;
	/**
	 * Base URL from R.string.str_server_url; PHP endpoint names and relative image paths are
	 * appended directly to it.
	 */
	private String mstrServerPath="";
	/**
	 * One-shot flag from the PostReview extra; the first MSG_UPDATE_ALL opens the review editor
	 * and then clears it.
	 */
	private boolean mbPostReview=false;
	
	private ReviewsAdapterList mReviewsAdapter;
	private AppAdapterList m_adapterlist_App;
	private ScreenShotAdapter mScreenShotAdapter; 
	

	private ImageButton	miBtnHome;
	private ImageButton	miBtnSearch;
	private ImageButton	miBtnArrow_L;
	private ImageButton	miBtnArrow_R;
	private Button	miBtnInstall;
	private Button  miBtnUpdate;
	private Button	miBtnExpandReviews;
	
	private LinearLayout mlayoutDesc;
	private LinearLayout mlayoutDescframe;
	private RelativeLayout	mlayoutReviewsframe;
	private LinearLayout mlayoutReviews;
	private RelativeLayout mlayoutReviewsMore;
 	
 	private TextView	mtxtvDesc;
 	private ImageView	mimgvMore;
 	private ImageView	mimgvMoreReviews;
 	private Gallery mGlyScreenShot;
 	private ListView	mListViewReviews;
 	private ListView	mListViewApp;
 	private TextView mtxtvMyReviews;
 	private TextView mtxtvMyshare;
 	private TextView mtxtvSupport;
 	private TextView mtxtvContactUs;
 	private TextView mtxtvInstruction;
 	private TextView mtxtvForum;
 	
 	private ImageView mimgvAppIcon;
 	private TextView mtxtvAppName;
 	private TextView mtxtvAppCompany;
 	private TextView mtxtvAppPrice;
 	private RatingBar mratingbar_app;
 	private TextView mtxtvDownloadTimes;
 	private TextView mtxtvDescription;
 	private ScrollView mscv_content;
 	
 	/**
 	 * Pixel height given to the reviews frame, recomputed from the review count on every
 	 * MSG_UPDATE_ALL.
 	 */
 	private int mireview_layout_height=0;

 	/**
 	 * Folder for downloaded packages, copied from Engine.downloadDir.
 	 */
 	private String strLocalDataFolde = "";
 	private int m_imgw=400;
 	private int m_imgh=600;
 	/**
 	 * Display density from onCreate; the review row heights are scaled by it.
 	 */
 	private float m_density=1f;
 	
 	/**
 	 * Screenshot paths in img1..img10 order, empty fields skipped; LoadScreenShotBmp and the
 	 * gallery click both index into it.
 	 */
 	private List<String> strImageURL;
 	
   	 /**
   	  * The dialog shown while a loader runs; ShowProgressDlg(false) dismisses whatever this holds
   	  * and sets it to null.
   	  */
   	 public ProgressDialog mProgsDlg =null;
   	 
   	/**
   	 * Whether the shown package is installed on the device; the install button uninstalls when
   	 * true and downloads when false.
   	 */
   	boolean mbinstall=false;
   	/**
   	 * Registered in onCreate and unregistered in onDestroy, so install results arrive only while
   	 * this activity exists.
   	 */
   	private InstallEventReceiver mreceiver;
   	/**
   	 * Removed-apps record kept as XML in the app's files directory; onActivityResult builds the
   	 * full path from these parts.
   	 */
   	private String mstrXMLRemovedFileName="uninstall.xml";
   	private String mstrXMLRemovedFilePath="";
   	private String mstrXMLRemovedFullFileName;
   	private List<xmlAppList> mlt_xmlAppList_removed;
   	/**
   	 * Connect and read timeout for the detail request only, 30 000 ms; the other requests use
   	 * client defaults.
   	 */
   	private int miTimeoutMillis=30*1000;
   	
   	private String mstrAPKFeilFullName="";
 	
   	/**
   	 * UI_Handler message codes; the three connect-error codes choose the message text in
   	 * ShowConnectErrorMessage (0, 1 or 2).
   	 */
   	protected static final int MSG_UPDATE_ALL = 0x0800;
   	protected static final int MSG_UPDATE_INSTALLING = 0x0801;
   	protected static final int MSG_UPDATE_INSTALLED = 0x0802;
   	protected static final int MSG_SHOW_CONNECT_ERROR = 0x0803;
   	protected static final int MSG_UPDATE_CANCEL = 0x0804;
   	
   	protected static final int MSG_SHOW_CONNECT_TIMEOUT = 0x0110;
   	protected static final int MSG_SHOW_CONNECT_XMLERROR = 0x0111;
   	
   	/**
   	 * Receives install-finished broadcasts and turns them into MSG_UPDATE_INSTALLED or
   	 * MSG_UPDATE_CANCEL for the page.
   	 */
   	public class InstallEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects the AppID and Installed extras; a missing Installed counts as false and
			// becomes a cancel.
			Bundle bud=intent.getExtras();
			String strAppID = bud.getString("AppID") ;
			boolean binstalled = bud.getBoolean("Installed",false);
			// Broadcasts about any other app are ignored, so a download finishing for an earlier
			// page does not change this page's buttons.
			if(strAppID.equals(mstrAppID))
			{
				Message message = new Message();
				if(binstalled)
				{
					message.what = MSG_UPDATE_INSTALLED;
				}
				else {
					message.what = MSG_UPDATE_CANCEL;
					}
				// Going through UI_Handler lets the same cases serve both broadcasts and button
				// presses.
				UI_Handler.sendMessage(message);
			}
		}  
    }  
   	
   /**
    * Created as a field initializer on the main thread, so it runs on the main looper; background
    * threads post here instead of touching views themselves.
    */
   Handler UI_Handler = new Handler(){
        public void handleMessage(Message msg) {
        
        	switch(msg.what)
       	{
        	// Sent by a loader thread after detail, reviews, related apps and screenshots are all
        	// fetched.
        	case MSG_UPDATE_ALL:
        		// Either list being null means its request threw, so an error dialog is shown
        		// instead of the page.
        		if(mlt_xmlComment==null||mlt_xmlAppList_related==null)
        		{
        			ShowConnectErrorMessage(0);
        			break;
        		}
        		
           		mListViewReviews.setFocusable(false);
           		// Each adapter copies the list references when it is built, which is why new
           		// adapters are made on every refresh.
           		mReviewsAdapter = new ReviewsAdapterList(AppDetailsActivity.this);
           		mListViewReviews.setAdapter(mReviewsAdapter);

           		mListViewApp.setFocusable(false);
           		m_adapterlist_App = new AppAdapterList(AppDetailsActivity.this); 
        		mListViewApp.setAdapter(m_adapterlist_App);
           		mListViewApp.setSelected(true);
           		
           		String strImgURL="";
           		String str_imgs;
        		str_imgs=mxml_appdetail.get_xml_img_s();
        		// Paths without "http" anywhere are treated as relative to the server. For
        		// example, "img/a.png" becomes mstrServerPath+"img/a.png", while a full URL is
        		// used as is.
        		if(str_imgs.indexOf("http")==-1)
        		{
        			strImgURL = mstrServerPath+str_imgs;
        		}
        		else {
        			strImgURL	=	str_imgs;					
        			}

        		mimgvAppIcon.setTag(strImgURL);
        		new ImageLoader(getApplicationContext()).DisplayImage(strImgURL, AppDetailsActivity.this, mimgvAppIcon);
           		
           		
           		mtxtvAppName.setText(mxml_appdetail.get_xml_item_name());
           		mtxtvAppCompany.setText(mxml_appdetail.get_xml_author_name());
           		String str_xml_price;
        		if(milang==2) str_xml_price = mxml_appdetail.get_xml_price_chs();
				else if(milang==3) str_xml_price = mxml_appdetail.get_xml_price_eng();
				else str_xml_price = mxml_appdetail.get_xml_price_cht();
           		
				// Only the exact string "0" shows the free label; any other value, including
				// "0.00", is shown after the price prefix.
				if(str_xml_price.equals("0")) mtxtvAppPrice.setText(getResources().getString(R.string.str_free));
				else mtxtvAppPrice.setText(getResources().getString(R.string.str_price)+str_xml_price);
					
           		String str_xml_rating = mxml_appdetail.get_xml_score();
				float fRating = Float.parseFloat(str_xml_rating);
				mratingbar_app.setRating(fRating);
				
           		mtxtvDownloadTimes.setText(getResources().getString(R.string.str_download_times)+" "+mxml_appdetail.get_xml_downloads());
           		mtxtvDescription.setText(mxml_appdetail.get_xml_note());
           		
           		mScreenShotAdapter = new ScreenShotAdapter(AppDetailsActivity.this);
           		mGlyScreenShot.setAdapter(mScreenShotAdapter);
           		
           		// Review rows are 67 dp each plus a 30 dp header, with at most three rows visible.
           		// At density 1.5 that gives iCol=100 and ih=45: 2 reviews give 245 px, and 5
           		// reviews are capped at 3*100+45=345 px.
           		int iCol=(int)(67f*m_density);
     			int ih=(int)(30f*m_density);
     			
     			if(mlt_xmlComment.size()<3)
	 			{
     				mireview_layout_height = mlt_xmlComment.size()*iCol+ih;
	 			}
	 			else
	 			{
	 				mireview_layout_height = iCol*3+ih;
	 			}
 				 		
 		  		mlayoutReviewsframe.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,mireview_layout_height));
 		  		int ilist_height;
 		  		// The related list sits inside a ScrollView, so it is given its full height up
 		  		// front: 80 px per row plus 50, not density-scaled. For example, 4 apps give 370
 		  		// px.
 		  		ilist_height = 80*mlt_xmlAppList_related.size() + 50;
 		  		mListViewApp.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,ilist_height)); 
 		  		
 		  		mscv_content.setSmoothScrollingEnabled(true);
 		  		// Returns to the top after a refresh, which matters when a related app is loaded
 		  		// in place further down the page.
 		  		mscv_content.fullScroll(ScrollView.FOCUS_UP);
 		  		
            		String strexp;        		
            		strexp = mxml_appdetail.get_xml_app_support();
 	        		// A support, mail, instructions or forum value shorter than 4 characters
 	        		// counts as absent, and its link is disabled and dimmed.
 	        		if(strexp.length()<4)
 	        		{
 	        			mtxtvSupport.setEnabled(false);
 	           			mtxtvSupport.setClickable(false);
 	           			mtxtvSupport.setTextColor(0xff808080);
 	        		}
 	        		else
 	        		{
 	        			mtxtvSupport.setEnabled(true);
 	           			mtxtvSupport.setClickable(true);
 	           			mtxtvSupport.setTextColor(Color.BLACK);
 	        		}
 	        		strexp = mxml_appdetail.get_xml_mail();
 	        		if(strexp.length()<4)
 	        		{
 	        			mtxtvContactUs.setEnabled(false);
 	           			mtxtvContactUs.setClickable(false);
 	           			mtxtvContactUs.setTextColor(0xff808080);
 	        		}
 	        		else
 	        		{
 	        			mtxtvContactUs.setEnabled(true);
 	           			mtxtvContactUs.setClickable(true);
 	           			mtxtvContactUs.setTextColor(Color.BLACK);
 	        		}
 	        		
 	        		strexp = mxml_appdetail.get_xml_instructions();
 	        		if(strexp.length()<4)
 	        		{
 	        			mtxtvInstruction.setEnabled(false);
 	           			mtxtvInstruction.setClickable(false);
 	           			mtxtvInstruction.setTextColor(0xff808080);
 	        		}
 	        		else
 	        		{
 	        			mtxtvInstruction.setEnabled(true);
 	           			mtxtvInstruction.setClickable(true);
 	           			mtxtvInstruction.setTextColor(Color.BLACK);
 	        		}
 	        		strexp = mxml_appdetail.get_xml_forum();
 	        		if(strexp.length()<4)
 	        		{
 	        			mtxtvForum.setEnabled(false);
 	           			mtxtvForum.setClickable(false);
 	           			mtxtvForum.setTextColor(0xff808080);
 	        		}
 	        		else
 	        		{
 	        			mtxtvForum.setEnabled(true);
 	           			mtxtvForum.setClickable(true);
 	           			mtxtvForum.setTextColor(Color.BLACK);
 	        		}
 	        		
 	        		
 	        		
 	        		// Installed status comes from PackageManager; the installing flag comes from
 	        		// Engine's AppId/package list.
 	        		mbinstall = CheckAppInstalled(mxml_appdetail.get_xml_package_name());
 	        		Boolean binstalling = CheckAppInstalling(mxml_appdetail.get_xml_package_name());
 	        		if(mbinstall)
 	        		{
 	        			String strremove = getResources().getString(R.string.str_remove);
 	        			miBtnInstall.setText(strremove);
 	        			
 	        			String strpackageName = mxml_appdetail.get_xml_package_name();
 	        			String strversionCode = mxml_appdetail.get_xml_item_ver();
 	        			
 	        			// The update button appears only for an installed app whose server version
 	        			// string differs from the local versionCode.
 	        			boolean bapp_updated=CheckUpdate(strpackageName,strversionCode);
 	        			if(bapp_updated)
 	        			{
 	        				miBtnUpdate.setVisibility(View.VISIBLE);
 	        				miBtnUpdate.setClickable(true);
 	        				miBtnUpdate.setTextColor(Color.BLACK);
 	        				
 	        			}
 	        			
 		        		miBtnInstall.setClickable(true);
 		        		miBtnInstall.setTextColor(Color.BLACK);
 		        		
 		        		mtxtvMyReviews.setEnabled(true);
 		        		mtxtvMyReviews.setClickable(true);
 		        		mtxtvMyReviews.setTextColor(Color.BLACK);
 	        		}
 	        		else
 	        		{
 	        			String strdownload = getResources().getString(R.string.str_download);
 	        			miBtnInstall.setText(strdownload);
 		        		miBtnInstall.setClickable(true);
 		        		miBtnInstall.setTextColor(Color.BLACK);
 		        		
 		        		miBtnUpdate.setVisibility(View.INVISIBLE);
 		        		
 		        		mtxtvMyReviews.setEnabled(false);
 		        		mtxtvMyReviews.setClickable(false);
 		        		mtxtvMyReviews.setTextColor(0xff808080);
 	        		}
 	        		// Checked last so an in-progress install overrides whatever the installed or
 	        		// not-installed branch set on the buttons.
 	        		if(binstalling)
 	        		{
 	        			String strinstalling = getResources().getString(R.string.str_installing);
 	        			miBtnInstall.setText(strinstalling);
 		        		miBtnInstall.setTextColor(0xff808080);
 		        		miBtnInstall.setClickable(false); 	 		        		
 		        		miBtnUpdate.setClickable(false);
 		        		miBtnUpdate.setTextColor(0xff808080);
 	        		}
 						        		
 	        		// Opens the review editor once, after the first load; clearing the flag keeps
 	        		// later refreshes from opening it again.
 	        		if(mbPostReview)
 	        		{
 	        			Intent intent = new Intent();
 	        			Bundle bud = new Bundle();   
 	        			bud.putString("AppID",mstrAppID);
 	        			intent.setClass(AppDetailsActivity.this, PostReviewsActivity.class);
 	        			intent.putExtras(bud);
 	        			startActivityForResult(intent, 0);
 	        			mbPostReview=false;
 	        		}
            		break;
         	// Posted right after an install broadcast is sent; both buttons stay disabled until
         	// the receiver reports a result.
         	case MSG_UPDATE_INSTALLING:
         		String strinstalling = getResources().getString(R.string.str_installing);
         		miBtnInstall.setText(strinstalling);
        		miBtnInstall.setTextColor(0xff808080);
        		miBtnInstall.setClickable(false); 	 		
        		miBtnUpdate.setTextColor(0xff808080);
        		miBtnUpdate.setClickable(false);
        		break;
         	// The package is now present, so the main button becomes remove and writing a review
         	// is allowed.
         	case MSG_UPDATE_INSTALLED:
         		
         		String strremove = getResources().getString(R.string.str_remove);
         		mbinstall=true;
         		miBtnInstall.setText(strremove);
        		miBtnInstall.setTextColor(Color.BLACK);
        		miBtnInstall.setClickable(true); 	 	
        		miBtnUpdate.setTextColor(Color.BLACK);
        		miBtnUpdate.setClickable(true); 
        		mtxtvMyReviews.setEnabled(true);
        		mtxtvMyReviews.setClickable(true);
        		mtxtvMyReviews.setTextColor(Color.BLACK);
         		break;
         	// The install did not complete, so the page returns to the not-installed state and the
         	// update button is hidden.
         	case MSG_UPDATE_CANCEL:
         		String strdownload = getResources().getString(R.string.str_download);
         		mbinstall=false;
         		miBtnInstall.setText(strdownload);
        		miBtnInstall.setTextColor(Color.BLACK);
        		miBtnInstall.setClickable(true); 	 		
        		
        		miBtnUpdate.setVisibility(View.INVISIBLE);
        		
        		mtxtvMyReviews.setEnabled(false);
        		mtxtvMyReviews.setClickable(false);
        		mtxtvMyReviews.setTextColor(0xff808080);
         		break;
         	// The three error codes map to message variants 0, 1 and 2 in ShowConnectErrorMessage.
         	case MSG_SHOW_CONNECT_ERROR:
         		ShowConnectErrorMessage(0);
         		break;
         	case MSG_SHOW_CONNECT_TIMEOUT:
         		ShowConnectErrorMessage(1);
         		break;
         	case MSG_SHOW_CONNECT_XMLERROR:
         		ShowConnectErrorMessage(2);
         		break;
         }
        	super.handleMessage(msg);
        }
    };
  
    /**
     * Request codes: 2 is the system uninstall screen, 3 is the review editor, and 0 is the review
     * list or review editor opened after load. Any child that returns RESULT_OK can also ask this
     * page to close through ReturnFunction.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	mEngine = Engine.getInstance();
    	
        if (requestCode==2) {
			
        	// The package name was stored in Engine by the last detail load.
        	String strPackageName =Engine.g_str_PackageName;
			
        	boolean binstalled = CheckAppInstalled(strPackageName);
			final String strURL = Engine.g_str_ServerPath+"uninstall.php";			
			// The delete screen gives no usable result code, so the package is queried again; only
			// a package that is really gone is recorded as removed.
			if(!binstalled)
			{
				File file_dir = getFilesDir();
				// Rebuilds the files-directory path from its parent and name, then appends
				// uninstall.xml.
				mstrXMLRemovedFilePath=file_dir.getParent()+File.separator+file_dir.getName();
				mstrXMLRemovedFullFileName = mstrXMLRemovedFilePath+"/"+mstrXMLRemovedFileName;
				// The local record is written on the main thread. The server report runs on a
				// separate thread because Android does not allow network access on the main
				// thread.
				ReportLocalRemovedXML(mstrXMLRemovedFullFileName,Engine.g_str_AppID);
				new Thread() {
					public void run() {
						ReportRemoveApp(strURL,Engine.g_str_AppID);
					}
				}.start();
				
				mbinstall=false;
				miBtnInstall.setText("Download");
				miBtnUpdate.setVisibility(View.INVISIBLE);
				
				mtxtvMyReviews.setEnabled(false);
				mtxtvMyReviews.setClickable(false);
				mtxtvMyReviews.setTextColor(0xff808080);
			}
		}
        else if(requestCode==3)
        {
        	ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
        	Thread mthread = new Thread()
        	{
        		@Override
        		public void run() {
        			
        			try {
        				
        				mxml_appdetail=getAppDetailXML(mstrServerPath+"detail.php",mstrAppID);
        				mlt_xmlComment = getCommentXML(mstrServerPath+"comment.php",mstrAppID);
    					mlt_xmlAppList_related=getAppListXML_Related(mstrServerPath+"related_items.php",mstrAppID);
    					
    					Engine.g_str_PackageName = mxml_appdetail.get_xml_package_name();
    					Engine.g_xml_appdetail=mxml_appdetail;
    					
    					// setImageURL appends, so the list is replaced first to avoid duplicate
    					// screenshots.
    					strImageURL = new ArrayList();
    					setImageURL();
		          		
		          		LoadScreenShotBmp();
    		     	 	Message message = new Message();
    		     	 	message.what =MSG_UPDATE_ALL;
    			        UI_Handler.sendMessage(message);
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				finally {
    	            	 ShowProgressDlg(false, "", "");
					}
           	}
           };
           
           mthread.start();
        }  
        
        // 处理返回的数据  
        if (resultCode == RESULT_OK) { 
        	int ifun=0;
        	ifun=data.getExtras().getInt("ReturnFunction");
        	
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	
        	switch(ifun)
            {
            case 0:   
            	intent.setClass(this, MainPhoneActivity.class);
            	bundle.putInt("ReturnFunction", 0);
            	intent.putExtras(bundle);
            	setResult(RESULT_OK, intent);
        		finish();
        		break;
            case 1:
            	intent.setClass(this, MainPhoneActivity.class);
            	bundle.putInt("ReturnFunction", 1);
            	intent.putExtras(bundle);
            	setResult(RESULT_OK, intent);
        		finish();
            	break;
            }            
        }  

    
    }
    
        
    /**
     * Returns true when the first Engine entry with this package is not yet marked downloaded; an
     * unknown package returns false.
     */
    private boolean CheckAppInstalling(String strpackagename) {
    	boolean isAppInstalling = false,bdowned = true;
    	int icount = Engine.g_lt_AppId_PackageName.size();
    	for(int i=0;i<icount;i++)
    	{
    		AppId_PackageName item_AppId_PackageName = Engine.g_lt_AppId_PackageName.get(i);
    		String str_s_PackageName=item_AppId_PackageName.get_AppPackageName();
    		if(str_s_PackageName.equals(strpackagename)) 
    		{
    			bdowned=item_AppId_PackageName.get_Downloaded();
    			isAppInstalling = !bdowned;
    			break;
    		}
    	}
    	return isAppInstalling;  
	}




	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception is the not-installed answer.
	 */
	private boolean CheckAppInstalled(String strpackagename) {
    	PackageManager packageManager = getPackageManager();
    	try {

			packageManager.getPackageInfo(strpackagename,PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}  
	}  
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appdetails);
        mEngine = Engine.getInstance();
        
        // Published to Engine so other screens use the same server base.
        mstrServerPath	= getResources().getString(R.string.str_server_url);
        Engine.g_str_ServerPath=mstrServerPath;
        
        strLocalDataFolde = Engine.downloadDir;
   		
        m_xmlUserdata = Engine.g_xmlUserdata; 

		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 	
		
		m_idmw=dm.widthPixels;
		m_idmh=dm.heightPixels;
		m_density=dm.density;
        
        Intent intent=getIntent();
        Bundle bud=intent.getExtras();
        // Parsed as an integer, so a non-numeric lang value stops onCreate with
        // NumberFormatException.
        milang = Integer.valueOf(m_xmlUserdata.get_xml_lang()).intValue() ;

        mstrAppID = bud.getString("AppID");
        int ID = Integer.valueOf(mstrAppID).intValue() ;
        // View references must exist before the listeners below are attached to them.
        SetObjict();
        
        mbPostReview = bud.getBoolean("PostReview",false);
        
        // Created before the loader starts, because setImageURL appends to it on that thread.
        strImageURL = new ArrayList();
        
        // The dialog is dismissed in the thread's finally block, so it closes whether the loads
        // succeed or throw.
        ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
       	Thread mthread = new Thread()
       	{
       		@Override
       		public void run() {
       			
       			try {
       				
       				
       					// The three requests run one after another on this thread; each one
       					// reports its own failure to UI_Handler.
       					mxml_appdetail=getAppDetailXML(mstrServerPath+"detail.php",mstrAppID);
       					mlt_xmlComment = getCommentXML(mstrServerPath+"comment.php",mstrAppID);
       					mlt_xmlAppList_related=getAppListXML_Related(mstrServerPath+"related_items.php",mstrAppID);
       					
       					Engine.g_str_PackageName = mxml_appdetail.get_xml_package_name();
       					Engine.g_xml_appdetail=mxml_appdetail;
       					
       					// All screenshots are downloaded before MSG_UPDATE_ALL, so the gallery
       					// adapter finds its bitmaps already loaded.
       					setImageURL();
       		          		
       		          	LoadScreenShotBmp();
       					
       	     	 	Message message = new Message();
       	     	 	message.what =MSG_UPDATE_ALL;
       		        UI_Handler.sendMessage(message);
       				
       				
       			} catch (Exception e) {
       				
       				
       				e.printStackTrace();
       			}
       			finally {
    	        	 ShowProgressDlg(false, "", "");
           		}
       	}
       };
       
       mthread.start();
       
       // Only broadcasters holding the com.ralrevio.permission.BROADCAST permission are delivered
       // to this receiver.
       mreceiver = new InstallEventReceiver();
       IntentFilter filter=new IntentFilter();  
       filter.addAction("com.ralrevio.install.done"); 
       registerReceiver(mreceiver, filter, "com.ralrevio.permission.BROADCAST", null);
        
        // Tapping a related app loads that app into this same activity, replacing every page
        // field, instead of starting a new activity.
        mListViewApp.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, final int position,long id) {
            	
            	final int ipos = position;
            	ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
            	Thread mthread = new Thread()
            	{
            		@Override
            		public void run() {
            			
            			try {
            				
            				xmlAppList item_xmlAppList;
       					
            				// The position refers to the related list as it was when tapped; the
            				// list is replaced a few lines later by the new app's related items.
            				item_xmlAppList = mlt_xmlAppList_related.get(ipos);
       					mstrAppID = item_xmlAppList.get_xml_item_no();
       					
       					mxml_appdetail=getAppDetailXML(mstrServerPath+"detail.php",mstrAppID);
       					mlt_xmlComment = getCommentXML(mstrServerPath+"comment.php",mstrAppID);
       					mlt_xmlAppList_related=getAppListXML_Related(mstrServerPath+"related_items.php",mstrAppID);
       					
       					Engine.g_str_PackageName = mxml_appdetail.get_xml_package_name();
       					Engine.g_xml_appdetail=mxml_appdetail;
       					
       					strImageURL = new ArrayList();
       					setImageURL();
       		          		
       					LoadScreenShotBmp();
       					
            	     	 	Message message = new Message();
            	     	 	message.what =MSG_UPDATE_ALL;
            		        UI_Handler.sendMessage(message);
            				
            			} catch (Exception e) {
            				
            				
            				e.printStackTrace();
            			}
            			finally {
                        	 ShowProgressDlg(false, "", "");
	            		}
            	}
            };
            
            mthread.start();
            }
        });
        
        // Opens the full-screen viewer on the URL at the tapped index; this works because gallery
        // positions and strImageURL entries match one to one.
        mGlyScreenShot.setOnItemClickListener(new OnItemClickListener(){
        	 public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        		 	Intent intent = new Intent();
        			Bundle bud = new Bundle();  
        			bud.putInt("ScreenShotID", 2);
                 	intent.setClass(AppDetailsActivity.this, ScreenShotFSActivity.class);
                 	bud.putString("AppImage", strImageURL.get(position));
                 	intent.putExtras(bud);
                 	startActivity(intent);
             }
        });
        
        // Update uses the same flow as a first download: it stores ad data for the package,
        // broadcasts the install request with InstallType 0, and greys the buttons until the
        // receiver answers.
        miBtnUpdate.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	
            	String strPackageName =Engine.g_str_PackageName;
				String strAppID = mstrAppID;
				// The app ID is also kept in Engine for screens that handle the install.
				Engine.g_str_AppID=mstrAppID;
    	        
    			String strVirtualSite = m_xmlUserdata.get_xml_virtual_site();
				String strAuthor = mxml_appdetail.get_xml_author();    
				String strpartno=getResources().getString(R.string.str_part_no);
				String strADTime=getResources().getString(R.string.str_ad_time);
    	        
    			String strUserID = m_xmlUserdata.get_xml_cust_id();
				
    			// Writes the ad fields into SharedPreferences named after the package before the
    			// install starts.
    			SetAD_AppData(strPackageName,strAppID,strVirtualSite,strAuthor,strpartno,strADTime,strUserID);
        		
            	
            	
				String strAppName = mxml_appdetail.get_xml_item_name();
				
				Intent intent = new Intent();
                intent.setAction("com.ralrevio.service.install");
        		
        		Bundle bud = new Bundle();  
        		bud.putString("AppID", mstrAppID);
        		bud.putString("AppName", strAppName);
        		bud.putString("PackageName", strPackageName);
        		bud.putInt("InstallType", 0);
                 
        		intent.putExtras(bud);
        		sendBroadcast(intent);
        		
        		Message message = new Message();
        		message.what = MSG_UPDATE_INSTALLING;
        		UI_Handler.sendMessage(message);
        		
            }
        });
        
        // With the package installed, the button opens the system uninstall screen (handled as
        // request 2); otherwise it starts a download exactly as the update button does.
        miBtnInstall.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	if(mbinstall)
            	{
            		Engine.g_str_AppID=mstrAppID;
            		Uri packageURI = Uri.parse("package:"+mxml_appdetail.get_xml_package_name());
                 	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
                 	startActivityForResult(uninstallIntent, 2);
                 	
            	}
            	else
            	{
            		            		
            		String strPackageName =Engine.g_str_PackageName;
    				String strAppID = mstrAppID;
    				Engine.g_str_AppID=mstrAppID;
            		        			
        			String strVirtualSite = m_xmlUserdata.get_xml_virtual_site();
    				String strAuthor = mxml_appdetail.get_xml_author();    
    				String strpartno=getResources().getString(R.string.str_part_no);
    				String strADTime=getResources().getString(R.string.str_ad_time);
            	        
        			String strUserID = m_xmlUserdata.get_xml_cust_id();
    				
        			SetAD_AppData(strPackageName,strAppID,strVirtualSite,strAuthor,strpartno,strADTime,strUserID);
        			
            		
            		
    	        	String strAppName = mxml_appdetail.get_xml_item_name();
    	        	
    	        	Intent intent = new Intent();
                    intent.setAction("com.ralrevio.service.install");
            		
            		Bundle bud = new Bundle();  
            		bud.putString("AppID", mstrAppID);
            		bud.putString("AppName", strAppName);
            		bud.putString("PackageName", strPackageName);
            		bud.putInt("InstallType", 0);
                    
            		intent.putExtras(bud);
            		sendBroadcast(intent);
            		
            		Message message = new Message();
            		message.what = MSG_UPDATE_INSTALLING;
            		UI_Handler.sendMessage(message);
            		
            	}
            }
        });
        
        // Toggles the description between 100 px and full height; bexpand records which state is
        // current.
        mlayoutDescframe.setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
            	 		 	
            	if(bexpand)
            	{
            		
            		// 100 is in raw pixels, not scaled by density.
            		mlayoutDesc.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,100));
            		mimgvMore.setImageResource(R.drawable.btn_blue_down_v);
            		bexpand=false;
            	}
            	else
            	{
            		mlayoutDesc.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					mimgvMore.setImageResource(R.drawable.btn_blue_up_v);
					bexpand=true;
            	}
            }
        });
        
        
        mListViewReviews.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
            	CallReviewsActivity();
            	        	
            }
        });
        
        // Setting a listener makes the layout clickable, so taps on it are taken here and do
        // nothing.
        mlayoutReviewsMore.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        miBtnExpandReviews.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	CallReviewsActivity();
            }
        });
        
        // Uses request code 3, so returning from the editor reloads the page data.
        mtxtvMyReviews.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
    			Bundle bud = new Bundle();  
    			bud.putString("AppID", mstrAppID);
             	intent.setClass(AppDetailsActivity.this, PostReviewsActivity.class);
    			intent.putExtras(bud);
    			startActivityForResult(intent, 3);
            }
        });
        
        // Opens Gmail's compose screen only when the mail value is longer than 4 characters. The
        // author_report.php post is sent on every tap, even when no mail screen opens.
        mtxtvContactUs.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	String strresult = mxml_appdetail.get_xml_mail();
    	 		if(strresult.length()>4)
    	 		{
    	 			Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
    	 		    sendIntent.setClassName("com.google.android.gm",  
    	 		    "com.google.android.gm.ComposeActivityGmail");  
    	 		    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { strresult }); 
    	 		    
    	 		   sendIntent.setType("plain/text");  
    	 		  startActivity(sendIntent);
    	 		}
            	new Thread() {
            		public void run() {
            			// PostMessage's status is not checked; the call only reports the contact
            			// to the server.
            			PostMessage(mstrServerPath+"author_report.php");
            		}
            	}.start();
            }
        });
        mtxtvMyshare.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {

            	Intent intent2=new Intent(Intent.ACTION_SEND);  
                intent2.setType("text/plain");  
                // The share text is the share resource string followed by "&item_no=" and the
                // current app ID.
                intent2.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.str_share_item)+"&item_no="+mstrAppID);
                startActivity(Intent.createChooser(intent2,getResources().getString(R.string.str_share_title)));  

            }
        });
        
        // Support, instructions and forum all open their URL through OpenURL; any exception from
        // it, such as the named browser being absent, is discarded.
        mtxtvSupport.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	
            	String strurl = mxml_appdetail.get_xml_app_support();
    	 		if(strurl.length()>0)
    	 		{
    	 			try {
    	 				OpenURL(mxml_appdetail.get_xml_app_support());
    	 			}
        	 		catch (Exception e) {
        	 			
					}
    	 		}
            }
        });
        mtxtvInstruction.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	
            	String strurl = mxml_appdetail.get_xml_instructions();
    	 		if(strurl.length()>0)
    	 		{

    	 			try {
						OpenURL(mxml_appdetail.get_xml_instructions());
					}
    	 			catch (Exception e) {
					}
    	 		}
            	
            }
        });
        mtxtvForum.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	
            	String strurl = mxml_appdetail.get_xml_forum();
    	 		if(strurl.length()>0)
    	 		{
    	 			try {
						OpenURL(strurl);
					} catch (Exception e) {
						
					}
    	 		}
            }
        });
        
        // Home and search both close this page and tell MainPhoneActivity which tab to show
        // through ReturnFunction 0 or 1.
        miBtnHome.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	
            	Intent intent = new Intent();
            	intent.setClass(AppDetailsActivity.this, MainPhoneActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putInt("ReturnFunction", 0);
            	intent.putExtras(bundle);
            	setResult(RESULT_OK, intent);
        		finish();
            	
            }
        });
        miBtnSearch.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.setClass(AppDetailsActivity.this, MainPhoneActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putInt("ReturnFunction", 1);
            	intent.putExtras(bundle);
            	
            	setResult(RESULT_OK, intent);
            	finish();
            	
            }
        });
        // Moves the selection to the next screenshot and stops at the last one; Arrow_R below
        // moves back and stops at the first.
        miBtnArrow_L.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	int icount = mGlyScreenShot.getCount();
            	int isel = mGlyScreenShot.getSelectedItemPosition(); 
            	if(isel<icount-1)
            	{
            		mGlyScreenShot.setSelection(isel+1);
            	}
            }
        });
        miBtnArrow_R.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	int isel = mGlyScreenShot.getSelectedItemPosition(); 
            	if(isel>0)
            	{
            		mGlyScreenShot.setSelection(isel-1);
            	}
            }
        });
                
    }
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mreceiver);
		super.onDestroy();
	}
	
    /**
     * Targets the stock browser's component explicitly; startActivity throws
     * ActivityNotFoundException if that component is not present, which is why callers catch
     * exceptions.
     */
    private void OpenURL(String strURL) {
    	Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(strURL);
        intent.setData(content_url);
        intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        startActivity(intent);
	}
    
	/**
	 * Appends the non-empty img1..img10 fields to strImageURL in order; the caller must supply a
	 * fresh list. For example, img1="a.png", img2="" and img3="b.png" give ["a.png","b.png"], so
	 * gallery position 1 is img3.
	 */
	private void setImageURL() {
		
		for(int i=1;i<11;i++)
		{
			String strtemp;
			switch(i)
			{
			case 1:
				strtemp = mxml_appdetail.get_xml_img1();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 2:
				strtemp = mxml_appdetail.get_xml_img2();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 3:
				strtemp = mxml_appdetail.get_xml_img3();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 4:
				strtemp = mxml_appdetail.get_xml_img4();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 5:
				strtemp = mxml_appdetail.get_xml_img5();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 6:
				strtemp = mxml_appdetail.get_xml_img6();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 7:
				strtemp = mxml_appdetail.get_xml_img7();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 8:
				strtemp = mxml_appdetail.get_xml_img8();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 9:
				strtemp = mxml_appdetail.get_xml_img9();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			case 10:
				strtemp = mxml_appdetail.get_xml_img10();
				if(strtemp.length()>0) strImageURL.add(strtemp);
				break;
			}
		}		
	}

	/**
	 * Posts the user's fields and item_no to the given path with an empty subject and content. It
	 * returns the status parsed from the XML reply, or 4 on a non-200 status or any exception,
	 * including a non-numeric status.
	 */
	private int PostMessage(String path) {
		
		int iStatus=4;
    	
    	HttpPost httpRequest =new HttpPost(path);  
    	List <NameValuePair> params=new ArrayList<NameValuePair>();  

    	params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));  
    	params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
    	params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
    	params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		
    	params.add(new BasicNameValuePair("item_no",mstrAppID));
		
		// Device details are sent only while Engine.g_bgpschange is set. Clearing it here means
		// the next request of any kind omits them until other code sets the flag again.
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
		
		String strSubject="";
		String strContent="";
    	
    	params.add(new BasicNameValuePair("subject",strSubject));
    	params.add(new BasicNameValuePair("content",strContent));
    	
    	try   
    	{  
    		httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
      
    		//取得HttpResponse  
    		HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
      
    		//若狀態碼為200 ok  
    		if(httpResponse.getStatusLine().getStatusCode()==200)  
    		{
    			
                SAXParserFactory spf = SAXParserFactory.newInstance();
    			SAXParser sp = spf.newSAXParser();
    			XMLReader xr = sp.getXMLReader();
    			xmlResultHandler mThdl = new xmlResultHandler();
    			xr.setContentHandler(mThdl);
    			InputSource mIpt = new InputSource(httpResponse.getEntity().getContent());
    			xr.parse(mIpt);
    			
    			String strstatus = mThdl.getStatus();
    			   			
    			iStatus = Integer.valueOf(strstatus).intValue() ;
    		}
    		else iStatus=4;
    	}   
    	catch (Exception e) {   
    		iStatus=4;
    	}
    	return iStatus;
	}
	
	/**
	 * Fetches and parses the app detail within the 30 s timeouts. A non-200 reply returns an empty
	 * xmlAppDetail, while any exception posts a specific error message and returns null.
	 */
	private xmlAppDetail getAppDetailXML(String strpath,String strAppID) {

		HttpClient httpclient = new DefaultHttpClient();
    	HttpParams connectparams = httpclient.getParams(); 
    	HttpConnectionParams.setConnectionTimeout(connectparams,miTimeoutMillis);
    	HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis); 
		
		xmlAppDetail data = new xmlAppDetail();
		HttpPost httpRequest =new HttpPost(strpath);
		List <NameValuePair> params=new ArrayList<NameValuePair>();
      
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
		// Paging fields: records from 1, at most 300.
		params.add(new BasicNameValuePair("records","300"));
		params.add(new BasicNameValuePair("st_recno","1")); 
		params.add(new BasicNameValuePair("item_no",strAppID)); 
		
	
		try   
		{  
			
 	
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			HttpResponse httpResponse=httpclient.execute(httpRequest);  
  
       	 
       	 
			if(httpResponse.getStatusLine().getStatusCode()==200)  { 	 
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp = spf.newSAXParser(); 
                XMLReader xr = sp.getXMLReader(); 

                xmlAppDetailHandler mThdl= new xmlAppDetailHandler(); 
                        xr.setContentHandler(mThdl); 
                
                InputSource mIpt=new InputSource(httpResponse.getEntity().getContent()); 	
                
                xr.parse(mIpt); 
                        
                data=mThdl.getParsedData(); 
                 
			}   
		}
		catch (SocketTimeoutException e) {
 	 		Message message = new Message();
 	     	message.what =MSG_SHOW_CONNECT_TIMEOUT;
 		    UI_Handler.sendMessage(message);
			data=null;
		}
		catch (SAXException e) {
 	 		Message message = new Message();
 	     	message.what =MSG_SHOW_CONNECT_XMLERROR;
 		    UI_Handler.sendMessage(message);
			data=null;
		}
		catch (Exception e) {   
 	 		Message message = new Message();
 	     	message.what =MSG_SHOW_CONNECT_ERROR;
 		    UI_Handler.sendMessage(message);
 		    data=null;
		}
		
		
		return data; 
	}
	/**
	 * Posts an install report with the current time in milliseconds as the date, and returns the
	 * status from the detail parser. It returns "" on a non-200 reply or on failure, and failure
	 * also posts a connect error.
	 */
	private String ReportInstall(String strpath,String strAppID) {

		String data="";		
		HttpPost httpRequest =new HttpPost(strpath);
		List <NameValuePair> params=new ArrayList<NameValuePair>();
      
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
		params.add(new BasicNameValuePair("records","300"));
		params.add(new BasicNameValuePair("st_recno","1")); 
		params.add(new BasicNameValuePair("item_no",strAppID)); 
		
	
		long currentTimestamp = System.currentTimeMillis();  
		String strdate = String.valueOf(currentTimestamp);
		params.add(new BasicNameValuePair("date",strdate)); 
		
		
		try   
		{  
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
  
       	 
       	 
			if(httpResponse.getStatusLine().getStatusCode()==200)  { 	 
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp = spf.newSAXParser(); 
                XMLReader xr = sp.getXMLReader(); 

                xmlAppDetailHandler mThdl= new xmlAppDetailHandler(); 
                        xr.setContentHandler(mThdl); 
                
                InputSource mIpt=new InputSource(httpResponse.getEntity().getContent()); 
                
                xr.parse(mIpt); 
                        
                data=mThdl.getStatus(); 
			}   
		}   
		catch (Exception e) {   
     	 	Message message = new Message();
     	 	message.what =MSG_SHOW_CONNECT_ERROR;
		    UI_Handler.sendMessage(message);
			data="";
		}
		return data;
	}
	
   /**
    * Opens the full review list with request code 0; its result matters only through
    * ReturnFunction.
    */
   private void CallReviewsActivity() {
	   
	   Intent intent = new Intent();
	   Bundle bud = new Bundle();  
	   bud.putString("AppID",mstrAppID);
	   intent.setClass(AppDetailsActivity.this, ReviewsFSActivity.class);
       intent.putExtras(bud);
	   startActivityForResult(intent, 0);
		
	}

/**
 * Downloads each screenshot on the calling thread, resolving relative paths against the server
 * base as MSG_UPDATE_ALL does. A failed download adds null, so bitmap i always belongs to URL i.
 */
private void LoadScreenShotBmp() {
	
	mlt_bmpScreenshot = new ArrayList();
	
	int icount = strImageURL.size();
  	for(int i=0;i<icount;i++)
  	{
  		String str_imgs = strImageURL.get(i);
  		String strImgURL;
		if(str_imgs.indexOf("http")==-1)
		{
			strImgURL = mstrServerPath+str_imgs;
		}
		else {
			strImgURL = str_imgs;					
				}
		
		// Blocking network call; this method is only called from loader threads.
		Bitmap bm_item = getHttpBitmap(strImgURL);
		
		mlt_bmpScreenshot.add(bm_item);
	}	
}	

/**
 * Looks up every view from R.layout.appdetails, so it must run after setContentView. mtxtvDesc and
 * mtxtvDescription both point to the same view.
 */
private void SetObjict() {
	miBtnHome 	= 	(ImageButton)	findViewById(R.id.id_ibtn_home);
	miBtnSearch =	(ImageButton)	findViewById(R.id.id_ibtn_search);
	miBtnArrow_L=	(ImageButton)	findViewById(R.id.id_imgv_screenshotarrow_l);
	miBtnArrow_R=	(ImageButton)	findViewById(R.id.id_imgv_screenshotarrow_r);
	miBtnInstall=	(Button)	findViewById(R.id.id_ibtn_install);
	miBtnUpdate=	(Button)	findViewById(R.id.id_ibtn_update);
	mlayoutDesc =	(LinearLayout)	findViewById(R.id.id_layout_desc);
	mtxtvDesc = 	(TextView)	findViewById(R.id.id_txtv_description);
	mGlyScreenShot = 	(Gallery)	findViewById(R.id.id_gallery_screenshot);
	mimgvMore = 	(ImageView)	findViewById(R.id.id_imgv_more);
	mListViewReviews = 	(ListView)	findViewById(R.id.id_lstv_reviewslist);
	mListViewApp = 		(ListView)	findViewById(R.id.id_lstv_recomment);
	mimgvMoreReviews = 	(ImageView)	findViewById(R.id.id_imgv_more_reviews);
	miBtnExpandReviews = (Button)	findViewById(R.id.id_btn_more_reviews);
	mlayoutDescframe = (LinearLayout)	findViewById(R.id.id_layout_desc_frame);
	mlayoutReviewsframe = (RelativeLayout)	findViewById(R.id.id_layout_reviews_frame);
	mlayoutReviews = (LinearLayout)	findViewById(R.id.id_layout_reviews);
	mlayoutReviewsMore = (RelativeLayout)	findViewById(R.id.id_layout_reviewsmore);
	mtxtvMyReviews = (TextView)	findViewById(R.id.id_txtv_myreviews);
	mtxtvMyshare =	(TextView)	findViewById(R.id.id_txtv_share);
	mtxtvSupport =	(TextView)	findViewById(R.id.id_txtv_support);
	mtxtvContactUs =	(TextView)	findViewById(R.id.id_txtv_contactus);
	mtxtvInstruction =	(TextView)	findViewById(R.id.id_txtv_instruction);
	mtxtvForum =	(TextView)	findViewById(R.id.id_txtv_forum);
	
	mimgvAppIcon = 		(ImageView)	findViewById(R.id.id_imgv_appicon);
	mtxtvAppName = 		(TextView)	findViewById(R.id.id_txtv_appname);
	mtxtvAppCompany = 		(TextView)	findViewById(R.id.id_txtv_company);
	mtxtvAppPrice = 		(TextView)	findViewById(R.id.id_txtv_price);
	mratingbar_app = 		(RatingBar)	findViewById(R.id.id_ratingBar_reviews);
	mtxtvDownloadTimes = 	(TextView)	findViewById(R.id.id_txtv_times);
	mtxtvDescription = 		(TextView)	findViewById(R.id.id_txtv_description);
	mscv_content =			(ScrollView)	findViewById(R.id.id_scv_content);
	
}

	

	/**
	 * Any exception from the POST download is printed and dropped.
	 */
	private void getApkFile(String strPath,String stritem_no) {
		
		
		try {
			getApkDataSourceHttpPost(strPath,stritem_no);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only on network URLs. It copies the response into a temp file 128 bytes at a time until
	 * read returns -1, then hands the file to openApkFile.
	 */
	private void getApkDataSource(String strPath) throws Exception{
		if(URLUtil.isNetworkUrl(strPath))
		{
			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			//取得InputStream
			InputStream is = conn.getInputStream();							
			if(is == null){
				throw new RuntimeException("stream is null");
			}
			//建立一個Temp File
			File myTempFile = File.createTempFile(fileNa, ("."+fileEx));
			//指定檔名成目錄
			currentTempFilePath =myTempFile.getAbsolutePath() ;
			//將檔案寫入準備妥的Temp File
			FileOutputStream fos = new FileOutputStream(myTempFile);					
			byte buf[] = new byte[128];
			do{
				int numread = is.read(buf);
				if(numread <= 0){
					break;
				}
				fos.write(buf,0,numread);
			}while(true);
			//結束，執行檔案
			openApkFile(myTempFile);
			try{
				is.close();
			}catch(Exception ex){	
				Log.e(TAG, "error: " + ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Views the file with the MIME type from its extension; request code 1 has no branch in
	 * onActivityResult beyond the ReturnFunction check.
	 */
	private void openApkFile(File f)
	{
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f),type);
		startActivityForResult(intent, 1);
	}
	
	private String getMIMEType(File f) 
	{ 
				
	    String type="";
	    String fName=f.getName();	  
	    /* 取出副檔名 */
	    String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();	 
	    /* 依附檔名的類型決定MimeType */
	    if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
	            end.equals("xmf")||end.equals("ogg")||end.equals("wav")){
	        type = "audio"; 
	    }
	    else if(end.equals("3gp")||end.equals("mp4")){
	        type = "video";
	    }
	    else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||
	            end.equals("jpeg")||end.equals("bmp")){
	        type = "image";
	    } 
	    else if(end.equals("apk"))
	    {
	        type = "application/vnd.android.package-archive";
	    }
	    else{
	        type="*";
	    }
	   
	    if(end.equals("apk")) {
	    } else {
	        type += "/*";
	    }
	    return type;
	}
	
	//刪除檔案的方法
	private void delFile(String strFileName){
		File myFile = new File(strFileName);
		if(myFile.exists()) {
			myFile.delete();
		}
	}
	
	/**
	 * Static helper that downloads and decodes one image with 30 s connect and read timeouts. It
	 * returns null when an IOException occurs or when BitmapFactory cannot decode the data.
	 */
	public static Bitmap getHttpBitmap(String imgurl) {
		URL ImgFileUrl = null;
		Bitmap imgbitmap = null;
		
		try
		{
			ImgFileUrl = new URL(imgurl);
		} catch (MalformedURLException e) {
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
         } catch (IOException e) 
         {
              e.printStackTrace();
         }
         
         return imgbitmap;
	}
	
	/**
	 * POSTs the user fields and item number, saves the response body as "temp"+fileNa+"."+fileEx
	 * in strLocalDataFolde, replacing any earlier file, then opens it. Any failure posts a
	 * connect-error message.
	 */
	private void getApkDataSourceHttpPost(String strpath,String str_itemno) {

  	    HttpPost httpRequest =new HttpPost(strpath);  
  	    List <NameValuePair> params=new ArrayList<NameValuePair>();  
        
        params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));  
        params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
        params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
        params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
        params.add(new BasicNameValuePair("item_no",str_itemno));
       
        try   
        {  
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
          
            //取得HttpResponse  
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
          
            //若狀態碼為200 ok  
            if(httpResponse.getStatusLine().getStatusCode()==200)  
            {     
            	//取得InputStream
            	HttpEntity entity = httpResponse.getEntity();
            	InputStream is = entity.getContent();
            	if(is == null){
    				throw new RuntimeException("stream is null");
    			}
            	
            	// Creates the download folder if needed; the result is not checked.
            	bIfExistFolder(strLocalDataFolde);
            	
    			String strfilename = "temp"+fileNa+"."+fileEx;
    			mstrAPKFeilFullName=strLocalDataFolde+strfilename;
    			delFile(mstrAPKFeilFullName);
    			
    			//建立一個Temp File
    			File apkTempFile = new File(strLocalDataFolde,strfilename);
    			apkTempFile.createNewFile();  
    			
    			//將檔案寫入準備妥的Temp File
    			FileOutputStream fos = new FileOutputStream(apkTempFile);					
    			byte buf[] = new byte[128];
    			do{
    				int numread = is.read(buf);
    				if(numread <= 0){
    					break;
    				}
    				fos.write(buf,0,numread);
    			}while(true);
    			//結束，執行檔案
    			openApkFile(apkTempFile);
    			try{
    				is.close();
    			}catch(Exception ex){	
    				Log.e(TAG, "error: " + ex.getMessage(), ex);
    			}
    			
            }   
        }   
        catch (Exception e) {   
     	 	Message message = new Message();
     	 	message.what =MSG_SHOW_CONNECT_ERROR;
		    UI_Handler.sendMessage(message);			
        }
	}

	/**
	 * Asks comment.php for up to 5 reviews from record 1. A non-200 reply returns an empty list
	 * and an exception returns null, which MSG_UPDATE_ALL treats as an error.
	 */
	private List<xmlComment> getCommentXML(String path,String strappid) {

		List <xmlComment> data=new ArrayList<xmlComment>();
		HttpPost httpRequest =new HttpPost(path);
		List <NameValuePair> params=new ArrayList<NameValuePair>();
      
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
		params.add(new BasicNameValuePair("item_no",strappid)); 
		params.add(new BasicNameValuePair("st_recno","1")); 
		params.add(new BasicNameValuePair("records","5"));
		
		try   
		{  
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
  
			if(httpResponse.getStatusLine().getStatusCode()==200)  { 	 
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp = spf.newSAXParser(); 
                XMLReader xr = sp.getXMLReader(); 

                xmlCommentHandler mThdl= new xmlCommentHandler(); 
                        xr.setContentHandler(mThdl); 
                
                InputSource mIpt=new InputSource(httpResponse.getEntity().getContent()); 
                
                xr.parse(mIpt); 
                        
                data=mThdl.getParsedData(); 
			}   
			return data;
		}   
		catch (Exception e) {   
			// null tells the caller the request failed
			return null;
		}
	}

	/**
	 * Asks related_items.php for up to 300 related apps with an empty category. Like
	 * getCommentXML, it returns an empty list on non-200 and null on an exception.
	 */
	private List<xmlAppList> getAppListXML_Related(String path,String strappid) {

		List <xmlAppList> data=new ArrayList<xmlAppList>();
		HttpPost httpRequest =new HttpPost(path);
		List <NameValuePair> params=new ArrayList<NameValuePair>();
      
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
		params.add(new BasicNameValuePair("records","300"));
		params.add(new BasicNameValuePair("st_recno","1")); 
		params.add(new BasicNameValuePair("category",""));
		params.add(new BasicNameValuePair("item_no",strappid)); 
		
		try   
		{  
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
  
			if(httpResponse.getStatusLine().getStatusCode()==200)  { 	 
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp = spf.newSAXParser(); 
                XMLReader xr = sp.getXMLReader(); 

                xmlAppListHandler mThdl= new xmlAppListHandler(); 
                        xr.setContentHandler(mThdl); 
                
                InputSource mIpt=new InputSource(httpResponse.getEntity().getContent()); 
                
                xr.parse(mIpt); 
                        
                data=mThdl.getParsedData(); 
			}   
			return data;
		}   
		catch (Exception e) {   
			// null tells the caller the request failed
			return null;
		}
	}

	/**
	 * Feeds the reviews ListView from the list captured when the adapter was built.
	 */
	public class ReviewsAdapterList extends BaseAdapter {

	    private Context myContext;
	    // the reviews this adapter was made with: a loader thread replaces the page's list before MSG_UPDATE_ALL makes the next adapter
	    private List<xmlComment> mlt_xmlComment = AppDetailsActivity.this.mlt_xmlComment;

	    public ReviewsAdapterList(Context c) {
	        myContext = c;
	    }

	    /**
	     * At most five rows: 7 reviews give 5, 3 give 3, and a null or empty list gives 0.
	     */
	    public int getCount() {
	    	int i=0;
			if(mlt_xmlComment!=null&&mlt_xmlComment.size()>0)
			{
				if(mlt_xmlComment.size()<=5) i=mlt_xmlComment.size();
				else i=5;
			}
			else i=0;
			return i;	    	
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {

	    View v=convertView; 
	    try{
	    	
	    	// A new row is inflated on every call, so convertView is never reused.
	    	v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_reviews, null);
	    	
	    	// Alternating row colors by position parity.
	    	if(position % 2 == 0)
	    	{
	    		v.setBackgroundColor(0xffe5edf8);
	    	}
	    	else
	    	{
	    		v.setBackgroundColor(0xffffffff);
	    	}
        	
	    	TextView txtvusername = (TextView) v.findViewById(R.id.id_txtv_username); 
	    	TextView txtvcomment = (TextView) v.findViewById(R.id.id_txtv_reviews_title);
	    	TextView txtvdate = (TextView) v.findViewById(R.id.id_txtv_date);
			RatingBar mratingbar_app_review = (RatingBar) v.findViewById(R.id.id_ratingBar_comment);
	    	
	    	
	    	xmlComment item_comment = mlt_xmlComment.get(position); 
			
			String str_xml_rating = item_comment.get_xml_score();
			float fRating = Float.parseFloat(str_xml_rating);
			
			mratingbar_app_review.setRating(fRating);

			txtvusername.setText(item_comment.get_xml_name());
			txtvcomment.setText(item_comment.get_xml_comment());
			String strtime=item_comment.get_xml_date();
			

			// The date field holds seconds, so it is multiplied by 1000 to get the milliseconds
			// Timestamp expects.
			long ltime=Long.valueOf(strtime)*1000l;  
			
			Timestamp time_post = new Timestamp(ltime);
 			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    	String strdate = df.format(time_post);
	    	txtvdate.setText(strdate);
	    } 
	    catch(Exception ex)	{
	    	}
	    return v;
		}
	    
	    /**
	     * Scale halves with each step from the center: offset 0 gives 1.0, offset 1 gives 0.5,
	     * offset 2 gives 0.25.
	     */
	    public float getScale(boolean focused, int offset) {
	        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	    }
	    
	}

	/**
	 * Feeds the related-apps ListView from the list captured at construction; its getCount is the
	 * full list size, with no cap.
	 */
	public class AppAdapterList extends BaseAdapter {

	    private Context myContext;
	    // the related apps this adapter was made with: a loader thread replaces the page's list before MSG_UPDATE_ALL makes the next adapter
	    private List<xmlAppList> mlt_xmlAppList_related = AppDetailsActivity.this.mlt_xmlAppList_related;

	    public AppAdapterList(Context c) {
	        myContext = c;
	    }

	    public int getCount() {
	    	return mlt_xmlAppList_related!=null&& mlt_xmlAppList_related.size()>0?mlt_xmlAppList_related.size():0;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {

	    	View v=convertView; 
	    try{
			// Read before inflating, so a bad position returns the recycled view unchanged through
			// the catch.
			xmlAppList item_xmlAppList = mlt_xmlAppList_related.get(position); 
			
			v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_app, null);
			if(position % 2 == 0)
	    	{
				v.setBackgroundColor(0xffdcdddd);	    		
	    	}
	    	else
	    	{
	    		v.setBackgroundColor(0xffefefef);
	    	}
			
			ImageView imgvAppIcon = (ImageView) v.findViewById(R.id.id_imgv_appicon); 
			TextView txtvappname =(TextView) v.findViewById(R.id.id_txtv_appname); 
			TextView txtvappcompany =(TextView) v.findViewById(R.id.id_txtv_company); 
			TextView txtvappprice =(TextView) v.findViewById(R.id.id_txtv_price); 
			RatingBar ratingbar_app = (RatingBar) v.findViewById(R.id.id_ratingBar_apprating);

			String strImgURL="";
      		String str_imgs;
    		str_imgs=item_xmlAppList.get_xml_img_s();
    		// Same relative-path rule as the header icon: a path without "http" gets the server
    		// base prefixed.
    		if(str_imgs.indexOf("http")==-1)
    		{
    			strImgURL = mstrServerPath+str_imgs;
    		}
    		else {
    			strImgURL	=	str_imgs;					
    			}

    		imgvAppIcon.setTag(strImgURL);
			new ImageLoader(getApplicationContext()).DisplayImage(strImgURL, AppDetailsActivity.this, imgvAppIcon);
			// Icons are limited to a fifth of the screen width; for example, a 480 px wide screen
			// allows 96 px.
			int iwidth=m_idmw/5;
			imgvAppIcon.setMaxWidth(iwidth);
			imgvAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			String str_appname="";
			String str_xml_appname=item_xmlAppList.get_xml_item_name();
			// Names longer than 18 characters show their first 15 plus "...", so a 20-character
			// name shows as 18 characters. Names of 18 or fewer are shown whole.
			if(str_xml_appname.length()>18) str_appname=str_xml_appname.substring(0, 15)+"...";
			else str_appname=str_xml_appname;
			
			txtvappname.setText(str_appname);
			
			String str_companyname="";
			String str_xml_companyname=item_xmlAppList.get_xml_author_name();
			if(str_xml_companyname.length()>18) str_companyname=str_xml_companyname.substring(0, 15)+"...";
			else str_companyname=str_xml_companyname;
			txtvappcompany.setText(str_companyname);
			
			String str_xml_price;
			// Price language selection and the "0" free rule match the page header.
			if(milang==2) str_xml_price = item_xmlAppList.get_xml_price_chs();
			else if(milang==3) str_xml_price = item_xmlAppList.get_xml_price_eng();
			else str_xml_price = item_xmlAppList.get_xml_price_cht();
	        		
			if(str_xml_price.equals("0")) txtvappprice.setText(getResources().getString(R.string.str_free));
			else txtvappprice.setText(getResources().getString(R.string.str_price)+str_xml_price);
			
			String str_xml_rating = item_xmlAppList.get_xml_score();
			float fRating = Float.parseFloat(str_xml_rating);
			ratingbar_app.setRating(fRating);
			
			return v;
	    } 
	    catch(Exception ex)	{
	    	return v;
	    	}
		}
	    
	    public float getScale(boolean focused, int offset) {
	        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	    }
	    
	}
	/**
	 * Feeds the screenshot Gallery from the URL and bitmap lists captured at construction; the URL
	 * list gives the count.
	 */
	public class ScreenShotAdapter extends BaseAdapter { 
		// the screenshots this adapter was made with: a loader thread replaces the page's lists before MSG_UPDATE_ALL makes the next adapter
		private List<String> strImageURL = AppDetailsActivity.this.strImageURL;
		private List<Bitmap> mlt_bmpScreenshot = AppDetailsActivity.this.mlt_bmpScreenshot;
		
        public ScreenShotAdapter(Context c) { 
                mContext = c; 
        } 
        
        public int getCount() { 
        	return strImageURL.size();
        } 
      
        public Object getItem(int position) { 
              return position; 
        } 
      
        public long getItemId(int position) { 
              return position; 
        } 
        
        public View getView(int position, View convertView, ViewGroup parent) { 
        		
        		View v=convertView; 
        		
        	        try {
        	        	v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_screenshot, null);
        	        	ImageView imgvScreenshot = (ImageView) v.findViewById(R.id.id_imgv_screenshot); 

        	        	// A null bitmap from a failed download leaves the ImageView blank, and the
        	        	// row still counts.
        	        	Bitmap bm = mlt_bmpScreenshot.get(position);
        	        	imgvScreenshot.setImageBitmap(bm);
        	        	
        	        	imgvScreenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        	    } 
	        	    catch(Exception ex)	{
	         		 	return v;
	         	}
         return v; 
        } 
        
        public float getScale(boolean focused, int offset) {
              return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
        
        private Context mContext;
    }
	
	/**
	 * Each call with true replaces mProgsDlg with a new dialog, and each call with false dismisses
	 * the current one. Shows and hides must therefore be paired one to one.
	 */
	private void ShowProgressDlg(boolean bshow,String strTitle,String StrBody) {

		if(bshow)
		{
			mProgsDlg = ProgressDialog.show(AppDetailsActivity.this, strTitle, StrBody, true);
			mProgsDlg.setIndeterminate(false);
		}
		else
		{
			mProgsDlg.dismiss();
			mProgsDlg=null;
		}      		
	}


	/**
	 * Adds the current app to the local removed-apps XML unless its item number is already listed,
	 * then rewrites the file. A duplicate leaves the file untouched. The new entry is copied from
	 * Engine.g_xml_appdetail, the last detail loaded.
	 */
	private void ReportLocalRemovedXML(String strLocalPath,String strAppID) {
	
		mlt_xmlAppList_removed = getLocalRemovedXML(strLocalPath);
		int icount = mlt_xmlAppList_removed.size();		
		boolean badditem=true;
		
		for(int i=0;i<icount;i++)
		{
			xmlAppList xml_itemApp = mlt_xmlAppList_removed.get(i);
			String StrAppID_XML = xml_itemApp.get_xml_item_no();
			boolean bin = strAppID.equals(StrAppID_XML);
			if(bin)
			{
				badditem=false;
			}
		}
		
		// The removal date is stored as yyyy/MM/dd text.
		String Strdate = (String) DateFormat.format("yyyy/MM/dd", new Date().getTime());
		
		if(badditem)
		{
			xmlAppDetail xml_appdetail_removed = Engine.g_xml_appdetail;
			xmlAppList xml_item =new  xmlAppList();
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
			
			xml_item.set_xml_remove_date(Strdate);
			xml_item.set_xml_package_name(xml_appdetail_removed.get_xml_package_name());
			
			mlt_xmlAppList_removed.add(xml_item);
		
		
			WriteRemovedXMLToFile(strLocalPath);
		}
		 
		
	}

	/**
	 * Deletes and rewrites the whole file from mlt_xmlAppList_removed. Each field is HTML-escaped
	 * so names containing < or & stay valid XML. The element names must match what
	 * xmlAppListHandler reads in getLocalRemovedXML. It returns false if writing throws.
	 */
	private boolean WriteRemovedXMLToFile(String strFileName) {
		
		File f=new  File(strFileName);
		
		if(f.exists()) f.delete();
		
		boolean bwrite = false;
		File fxml = new File(strFileName);
		try
		{
			FileWriter fwxml=new FileWriter(fxml);
			
			String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+" \n";
			strxml += "<removed>"+" \n";
			
			int icount = mlt_xmlAppList_removed.size();
			for(int i=0;i<icount;i++)
			{
				 xmlAppList xml_itemApp = mlt_xmlAppList_removed.get(i);
				 strxml += "<itemlist>"+" \n";
				 
				 strxml += "<item_no>"+TextUtils.htmlEncode(xml_itemApp.get_xml_item_no())+"</item_no>"+" \n";
				 strxml += "<item_name>"+TextUtils.htmlEncode(xml_itemApp.get_xml_item_name())+"</item_name>"+" \n";
				 strxml += "<item_ver>"+TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver())+"</item_ver>"+" \n";
				 strxml += "<img_s>"+TextUtils.htmlEncode(xml_itemApp.get_xml_img_s())+"</img_s>"+" \n";
				 strxml += "<downloads>"+TextUtils.htmlEncode(xml_itemApp.get_xml_downloads())+"</downloads>"+" \n";
				 strxml += "<score>"+TextUtils.htmlEncode(xml_itemApp.get_xml_score())+"</score>"+" \n";
				 strxml += "<author>"+TextUtils.htmlEncode(xml_itemApp.get_xml_author())+"</author>"+" \n";
				 strxml += "<author_name>"+TextUtils.htmlEncode(xml_itemApp.get_xml_author_name())+"</author_name>"+" \n";
				 strxml += "<pay_soft>"+TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft())+"</pay_soft>"+" \n";
				 strxml += "<price_cht>"+TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht())+"</price_cht>"+" \n";
				 strxml += "<price_chs>"+TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs())+"</price_chs>"+" \n";
				 strxml += "<price_eng>"+TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng())+"</price_eng>"+" \n";
			
				 strxml += "<remove_date>"+TextUtils.htmlEncode(xml_itemApp.get_xml_remove_date())+"</remove_date>"+" \n";
				 
				 strxml += "<package_name>"+TextUtils.htmlEncode(xml_itemApp.get_xml_package_name())+"</package_name>"+" \n";
				 
				 strxml += "</itemlist>"+" \n";
				
				
			}
			strxml += "</removed>"+" \n";
			
			
			fwxml.write(strxml);
		    fwxml.close();
		    bwrite=true;
		}
		catch(Exception e)
		{
			bwrite=false;
		}
		return bwrite;		
	}
	
	/**
	 * Parses the removed-apps file with xmlAppListHandler. A missing or unreadable file gives an
	 * empty list, so the first removal starts a new file.
	 */
	private List<xmlAppList> getLocalRemovedXML(String path) {
		
		File fxml;
		List <xmlAppList> data =new ArrayList();
        try {
        	
                fxml = new File(path);
                
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                
                xmlAppListHandler mVhdl = new xmlAppListHandler();
                
                sp.parse(fxml,mVhdl);
                data = mVhdl.getParsedData();
        } catch (Exception e) {
        		data = new ArrayList();
		}
        
        return data;
	}	

	
	/**
	 * Reports the removal to the server with the current time in milliseconds. It returns the
	 * parsed status, or "" on a non-200 reply or failure, and failure also posts a connect error.
	 * It runs on a worker thread started from onActivityResult.
	 */
	private String ReportRemoveApp(String strpath,String strAppID) {

		String data="";		
		HttpPost httpRequest =new HttpPost(strpath);
		List <NameValuePair> params=new ArrayList<NameValuePair>();
      
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));  
		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
		
		if(Engine.g_bgpschange)
		{
			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
			params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	    	params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	    	params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	    	params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	    	params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
	    	params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	    	params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
			Engine.g_bgpschange=false;
		}
		params.add(new BasicNameValuePair("records","300"));
		params.add(new BasicNameValuePair("st_recno","1")); 
		params.add(new BasicNameValuePair("item_no",strAppID)); 
		
	
		long currentTimestamp = System.currentTimeMillis();  
		String strdate = String.valueOf(currentTimestamp);
		params.add(new BasicNameValuePair("date",strdate)); 
		
		
		try   
		{  
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
  
       	 
       	 
			if(httpResponse.getStatusLine().getStatusCode()==200)  { 	 
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp = spf.newSAXParser(); 
                XMLReader xr = sp.getXMLReader(); 

                xmlAppDetailHandler mThdl= new xmlAppDetailHandler(); 
                        xr.setContentHandler(mThdl); 
                
                InputSource mIpt=new InputSource(httpResponse.getEntity().getContent()); 
                
                xr.parse(mIpt); 
                        
                data=mThdl.getStatus(); 
			}   
		}   
		catch (Exception e) {   
     	 	Message message = new Message();
     	 	message.what =MSG_SHOW_CONNECT_ERROR;
		    UI_Handler.sendMessage(message);
		    data="";
		}
		return data;
	}
	
	
	/**
	 * Returns true when the folder exists or mkdirs creates it, and false only when creation
	 * fails.
	 */
	private boolean bIfExistFolder(String strFolder){
		
		File f = new File(strFolder);
		boolean bReturn = true;
	
		if (!f.exists()){
			if(f.mkdirs()) bReturn=true;
			else bReturn=false;
		}
		return bReturn;
	}
	

	/**
	 * Stores the ad fields in a preferences file named after the target package, opened with
	 * MODE_WORLD_READABLE so other applications can read it. The strUserID argument is not
	 * written.
	 */
	private void SetAD_AppData(String str_packagename,String str_item_no,String str_virtual_siteo,String str_author,String str_part_no,String str_ADTIme,String strUserID) {
		SharedPreferences msp = getSharedPreferences(str_packagename, Context.MODE_WORLD_READABLE);
		Editor meditor_sp = msp.edit();
		meditor_sp.putString("item_no", str_item_no);
		meditor_sp.putString("virtual_siteo",str_virtual_siteo);
		meditor_sp.putString("author", str_author);
		meditor_sp.putString("part_no", str_part_no);
		meditor_sp.putString("adshow_time", str_ADTIme);
		meditor_sp.commit();
	}
	
	/**
	 * Code 1 shows the timeout text, 2 the XML error text, and anything else the general connect
	 * error. The positive button goes to LoginActivity and both buttons close this page.
	 */
	private void ShowConnectErrorMessage(int ierrmsg) {

		AlertDialog.Builder altbuilderExit = new AlertDialog.Builder(AppDetailsActivity.this);
		altbuilderExit.setTitle(R.string.alert_str_title);
		if(ierrmsg==1) altbuilderExit.setMessage(R.string.alert_str_connecterror3_msg);
		else if(ierrmsg==2) altbuilderExit.setMessage(R.string.alert_str_connecterror4_msg);
		else altbuilderExit.setMessage(R.string.alert_str_connecterror2_msg);
		altbuilderExit.setPositiveButton(R.string.alert_str_connect,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
				      	Intent intent = new Intent();
	                   	intent.setClass(AppDetailsActivity.this, LoginActivity.class);
	                   	startActivity(intent);
	                   	finish();
	                  	
				}});
		altbuilderExit.setNegativeButton(R.string.alert_str_exit,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					finish();
					
				}});	
		altbuilderExit.create();
		altbuilderExit.show();
	}
	
	/**
	 * Returns true only when the package is installed and the server version string differs from
	 * the local versionCode as text. Server "12" against local 12 gives false, "13" gives true,
	 * and "012" also gives true. A missing package or any error gives false.
	 */
	private boolean CheckUpdate(String str_packagename,String str_verioncode) {
		PackageManager pm = getPackageManager();
		PackageInfo apk_packageInfo;
		boolean bApp_updated=true;
		try {
			apk_packageInfo = pm.getPackageInfo(str_packagename, PackageManager.GET_ACTIVITIES);
			String strlocal_versioncode =  String.valueOf(apk_packageInfo.versionCode);
			
			if(str_verioncode.equals(strlocal_versioncode)) bApp_updated=false;
		} catch (NameNotFoundException e) {
			bApp_updated=false;
			
			e.printStackTrace();
		} catch (Exception e) {
			bApp_updated=false;
			
			e.printStackTrace();
		}
		return bApp_updated;
	}


}
