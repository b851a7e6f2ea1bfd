/*
 * Drives the phone home screen of an app catalogue. It shows a gallery of root categories, a
 * gallery of menu entries, a list of apps or child categories, and a message line filled from
 * Engine.g_strMarquee. Lists come from form-encoded HTTP POSTs to endpoints under the server URL
 * resource, and SAX handlers parse the replies into xmlCategory and xmlAppList objects. Worker
 * threads do the fetching, fill the activity's list fields, then post a MSG_* code to UI_Handler,
 * which swaps adapters, titles and layouts on the main thread. Fields such as miSet, miMenu,
 * miMenutype, miChildpos and the breadcrumb strings record where the user is, so back presses and
 * results from child screens can replay the matching home, search, category or menu action.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * All screen state lives in instance fields that are read and written by the listeners, UI_Handler
 * and the loader threads alike. The root-category list and the search flag are static, so every
 * instance of this activity shares them.
 */
public class MainPhoneActivity extends Activity {
	public  ProgressDialog mProgDig=null; 

	private ListView mListViewApp;	
	
	private RelativeLayout mlayoutContent1;
	private LinearLayout mlayoutContent2;
	
	
	private ImageButton miBtnHome;
	private ImageButton miBtnSearch;
	private Gallery mGaly_Category;
	private Gallery mGaly_Menu;
	private TextView mTxtvMessage;
	private ImageButton miBtnLeft_t;
	private ImageButton miBtnRight_t;
	private ImageButton miBtnLeft_b;
	private ImageButton miBtnRight_b;	
	private TextView mTxtvCategoryTitle;
	private ImageView mImgVLogo;
	
	/**
	 * Message codes for UI_Handler. Loader threads and the fetch methods post them, and the
	 * handler's switch only needs each value to be distinct.
	 */
	protected static final int MSG_UPDATE_ALL=256;
	protected static final int MSG_UPDATE_CATEGORY = 257;
	protected static final int MSG_UPDATE_APPSLIST = 258;
	protected static final int MSG_UPDATE_APPS = 259;
	protected static final int MSG_UPDATE_MARQUEE = 260;
	protected static final int MSG_UPDATE_APPS_CATEGORY = 261;
	protected static final int MSG_UPDATE_APPSMENU = 262;
	protected static final int MSG_UPDATE_CHILD_CATEGORY = 263;
	protected static final int MSG_UPDATE_BACK_CATEGORY = 264;
	/**
	 * Posted by the fetch methods when any other exception occurs, when a read times out, or when
	 * the reply is not well-formed XML. The handler maps them to ShowConnectErrorMessage arguments
	 * 0, 1 and 2 respectively.
	 */
	protected static final int MSG_SHOW_CONNECT_ERROR = 265;
	protected static final int MSG_SHOW_CONNECT_TIMEOUT = 272;
	protected static final int MSG_SHOW_CONNECT_XMLERROR = 273;
	
	/**
	 * Points at whichever string array the menu gallery shows: mstr_ary_menu_fun while miMenutype
	 * is 0, and mstr_ary_menu_cate after a root category is chosen. GalleryMenuAdapter and the
	 * title step in onMenuClick read through this field, so it must be swapped before the menu
	 * adapter is set again.
	 */
	private String[] mstr_ary_menu;
	private String[] mstr_ary_menu_fun;
	private String[] mstr_ary_menu_cate;


	private GalleryCategoryAdapter m_adapter_category;
	private GalleryMenuAdapter m_adapter_menu;
	
	private ChildCategoryAdapterList m_adapterlist_ChildCategory;
	
	private int m_idmw;
	private int m_idmh;
	
	/**
	 * Root categories in gallery order, built by getRootCategoryItem and also published as
	 * Engine.g_lt_xmlCategory. Being static, it outlives any one instance of this screen.
	 */
	private static List<xmlCategory> mlt_xmlRootCategory;
	
	/**
	 * Flat list of every category, from catelist.php or the Engine cache. Child lookups filter it
	 * by parent number, so no extra request is needed when moving between category levels.
	 */
	private List<xmlCategory> mlt_xmlCategory;
	/**
	 * Each xmlCategory entered through childCategoryClick is appended here. The shown code only
	 * ever adds to it.
	 */
	private List<xmlCategory> mlt_xmlCategory_Record;
	/**
	 * Children of the category in mstrCategoryID, shown by ChildCategoryAdapterList. An empty list
	 * marks a leaf category, whose apps are fetched instead.
	 */
	private List<xmlCategory> mlt_xmlChildCategory;
	
	/**
	 * The app list the next AppListAdapter will show. Paged loads assign the first page here, then
	 * append later pages into that same list object through AddNextAppList.
	 */
	private List<xmlAppList> mlt_xmlAppList;
	/**
	 * Holds the page most recently returned by getAppListXML. Its size decides whether the loaders
	 * ask for another page.
	 */
	private List<xmlAppList> mlt_xmlAppList_pre;
	private List<xmlAppList> mlt_xmlAppList_next;
	private AppListAdapter m_adapterlist_App;

	private List<xmlMarquee> mlt_xmlMarquee;
	private List<xmlMarquee> mlt_xmlMarquee_local;
	private String mstrXMLMarqueeFullFileName;
	
	/**
	 * Current search text, set by doSearchQuery and sent as the keyword field of search.php
	 * requests. It is cleared when the screen starts without a search.
	 */
	private String mstrQueryString = "";

	// 跑馬燈消息
	private String mstrMarquee="";
	/**
	 * Breadcrumb prefix for mTxtvCategoryTitle. Drilling into a child appends " > " plus the child
	 * name, and the value before that is kept in mstrOldCategoryTitle_root so one level can be
	 * restored.
	 */
	private String mstrCategoryTitle_root = "";
	private String mstrOldCategoryTitle_root = "";
	private String mstrCategoryTitle = "";
	/**
	 * Last status reported by a SAX handler, parsed as an integer. A non-numeric status throws
	 * inside the fetch and is reported like any other connection failure.
	 */
	private int miStatus;
	
	private String mstrServerPath = "";
	/**
	 * Category whose children or apps are shown. The menu loaders and the leaf-category loader
	 * send it as the category field.
	 */
	private String mstrCategoryID = "";
	/**
	 * 0 makes a tap on a list row open AppDetailsActivity for that app; 1 makes the tap drill into
	 * the tapped child category.
	 */
	private int miMenu = 0;
	/**
	 * 0 means the menu gallery holds the function menu and taps launch other screens. 1 means it
	 * holds the category menu and taps load a ranked list for mstrCategoryID.
	 */
	private int miMenutype=0;
	private int iselected = -1;
	
	
    public  ProgressDialog mProgsDlg=null; 
	
	private Engine mEngine;
	
	/**
	 * Last chosen menu and category gallery positions. They are passed to child screens as MenuPos
	 * and CatePos, and onBackPressed reopens the category at mipos_cate.
	 */
	private int mipos_menu = 0;
	private int mipos_cate = 0;
	
	private String mstrOldCategoryID = "";
	private boolean mbBackCategory = false;
	/**
	 * True while the current launch or new intent is ACTION_SEARCH. The handler picks the search
	 * title when it is set and then clears it.
	 */
	private static boolean mbserach = false;
	
	/**
	 * Notification extras from the launching intent. A NotificationID above 0 makes MSG_UPDATE_ALL
	 * or onNewIntent open the screen chosen by minotifytype: 1 the update list, 2 app details for
	 * mNotiStrAppID, 3 user messages.
	 */
	private int NotificationID = 0;
	private int minotifytype = 0;
	private String mNotiStrAppID = "";
	
	private xmlUser m_xmlUserdata;
	
	/**
	 * Language code parsed from the user data. AppListAdapter uses it to pick the price field for
	 * values 2 and 3, with every other value using the remaining field.
	 */
	private int milang = 0;
	/**
	 * App IDs passed in as BAppID and ReviewAppID. A non-empty value opens AppDetailsActivity,
	 * with PostReview set for the review case. Null extras are turned into empty strings so the
	 * equals checks cannot throw.
	 */
	private String mBAppID = "";
	private String mReviewAppID = "";
	
	private String mstrXMLMarqueeFileName = "flow_subtit.xml";
	private String mstrXMLMarqueeFilePath = "";
	
	/**
	 * Navigation depth read by onBackPressed. 0 is the top-level list, where back asks to exit. 1
	 * is a root category's children, where back reloads home. 2 is a list or child level below a
	 * root, where back reopens the root. 3 is below a remembered child, where back reopens the
	 * root and then that child. miChildpos is -1 when no child position is remembered.
	 */
	private int miChildpos = -1;
	private int miSet = 0;
	/**
	 * Connect and socket-read timeout in milliseconds for every HttpClient built here. 30000
	 * allows 30 seconds for connecting and for each read.
	 */
	private int miTimeoutMillis = 30000;
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there. Every view change after a background load goes through it.
	 */
	Handler UI_Handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what){
			// Handles the end of the first load. It clears back-navigation state and opens any
			// screen requested by a notification or app-ID extra. Then it shows the loaded list,
			// the marquee text, and the search or category title.
			case MSG_UPDATE_ALL:
				miSet = 0;
				miChildpos = -1;
				if(NotificationID>0){
					if (minotifytype == 1){
						// Cleared only for the update-list type, so that launch happens once.
						// Types 2 and 3 leave NotificationID as it was.
						NotificationID = 0;	
						Bundle bud = new Bundle();
						Intent intent = new Intent();
						bud.putInt("CatePos", mipos_cate);
						bud.putInt("MenuPos", 0);
						intent.putExtras(bud);
						intent.setClass(MainPhoneActivity.this, AppUpdateListActivity.class);
						startActivityForResult(intent, 0);
					}else if(minotifytype == 2){
						Intent intent = new Intent();	
						Bundle bud = new Bundle();
						bud.putString("AppID", mNotiStrAppID);
						intent.setClass(MainPhoneActivity.this, AppDetailsActivity.class);
						intent.putExtras(bud);
						startActivityForResult(intent, 0);
					}else if(minotifytype == 3){						
						Intent intent = new Intent();
						Bundle bud = new Bundle();
						bud.putInt("CatePos", mipos_cate);
						bud.putInt("MenuPos", mipos_menu);
						intent.putExtras(bud);
						intent.setClass(MainPhoneActivity.this, UserMessageActivity.class);
						startActivityForResult(intent, 0);	
					}
				}else if(!mBAppID.equals("")){
					Intent intent = new Intent();	
					Bundle bud = new Bundle();
					bud.putString("AppID", mBAppID);
					intent.setClass(MainPhoneActivity.this, AppDetailsActivity.class);
					intent.putExtras(bud);
					startActivityForResult(intent, 0);
				}else{
					if(!mReviewAppID.equals("")){
						Intent intent = new Intent();	
						Bundle bud = new Bundle();
						bud.putString("AppID", mReviewAppID);
						bud.putBoolean("PostReview", true);
						intent.setClass(MainPhoneActivity.this, AppDetailsActivity.class);
						intent.putExtras(bud);
						startActivity(intent);
					}
				}
				
				
				
				SetMarquee();
				// A new adapter is built because AppListAdapter captures mlt_xmlAppList when it is
				// constructed. Re-setting the old adapter would keep showing the list it was made
				// with.
				m_adapterlist_App = new AppListAdapter(MainPhoneActivity.this);
				mListViewApp.setAdapter(m_adapterlist_App);
				mListViewApp.setSelected(true);
				mListViewApp.setFastScrollEnabled(false);
				mListViewApp.invalidate();
				mTxtvMessage.setText(mstrMarquee);
				mTxtvMessage.invalidate();
				// mbserach is cleared just below, so only the first list shown after a search
				// launch gets the search title.
				if(mbserach){
					mTxtvCategoryTitle.setText(getResources().getString(R.string.str_main_phone_txtv_title_search));
				}else{
					mTxtvCategoryTitle.setText(getResources().getString(R.string.str_main_phone_txtv_title_category));
				}
				mbserach = false;
				break;
			case MSG_UPDATE_CATEGORY:
				// Rebuilt so the gallery reads the current static root list.
				m_adapter_category = new GalleryCategoryAdapter(MainPhoneActivity.this);
				mGaly_Category.setAdapter(m_adapter_category);
				break;
			// Resets to the home layout after onHomeClick or onSearch. It shows the fresh list and
			// the function menu with position 2 selected, centres the root category gallery, and
			// clears back state.
			case MSG_UPDATE_APPSLIST:
				miSet = 0;
				miChildpos = -1;
				mlayoutContent1.setVisibility(View.VISIBLE);
				mlayoutContent2.setVisibility(View.INVISIBLE);					
				m_adapterlist_App = new AppListAdapter(MainPhoneActivity.this);
				mListViewApp.setAdapter(m_adapterlist_App);
				mListViewApp.setSelected(true);
				mListViewApp.invalidate();
				mTxtvCategoryTitle.setText(getResources().getString(R.string.str_main_phone_txtv_title_category));
				miMenu=0;
				miMenutype=0;
				// Swapped before the adapter is built, since GalleryMenuAdapter reads
				// mstr_ary_menu for its count and labels.
				mstr_ary_menu = mstr_ary_menu_fun;
				m_adapter_menu = new GalleryMenuAdapter(MainPhoneActivity.this);
				mGaly_Menu.setAdapter(m_adapter_menu);
				int isel = 2;
				mGaly_Menu.setSelection(isel);
				
				// Centres the selection. With 5 roots, 5/2-1 = 1, so index 2 is selected. With 4
				// roots, 4/2-1 = 1 also selects index 2. With no roots, ipos is -1 and index 0 is
				// requested.
				int ipos = mlt_xmlRootCategory.size() / 2 - 1;
				mipos_cate = ipos+1;
				mGaly_Category.setSelection(ipos+1);
				if(mbserach){
					mTxtvCategoryTitle.setText(getResources().getString(R.string.str_main_phone_txtv_title_search));
				}else{
					mTxtvCategoryTitle.setText(getResources().getString(R.string.str_main_phone_txtv_title_category));
				}
				mbserach = false;
				break;
			case MSG_UPDATE_MARQUEE:
				SetMarquee();
				mTxtvMessage.setText(mstrMarquee);
				mTxtvMessage.invalidate();
				break;
			// Shows the apps of a leaf category chosen in childCategoryClick and extends the
			// breadcrumb. With root "Games" and child "Puzzle", the title becomes "Games > Puzzle
			// > " plus the category label, and the root becomes "Games > Puzzle".
			case MSG_UPDATE_APPS_CATEGORY:
				mlayoutContent1.setVisibility(View.VISIBLE);
				mlayoutContent2.setVisibility(View.INVISIBLE);					
				mTxtvCategoryTitle.setText(mstrCategoryTitle_root + " > " + mstrCategoryTitle + " > " + getResources().getString(R.string.str_main_phone_txtv_title_category));
				m_adapterlist_App = new AppListAdapter(MainPhoneActivity.this);
				mListViewApp.setAdapter(m_adapterlist_App);
				mListViewApp.invalidate();
				iselected = -1;
				mstrOldCategoryTitle_root = mstrCategoryTitle_root;
				mstrCategoryTitle_root = mstrCategoryTitle_root + " > " + mstrCategoryTitle;
				break;
			// Shows a list loaded from a category-menu entry. The breadcrumb is displayed with the
			// menu label but not extended, so repeated menu taps do not make it grow.
			case MSG_UPDATE_APPSMENU:
				mlayoutContent1.setVisibility(View.VISIBLE);
				mlayoutContent2.setVisibility(View.INVISIBLE);					
				mTxtvCategoryTitle.setText(mstrCategoryTitle_root + " > " + mstrCategoryTitle);
				m_adapterlist_App = new AppListAdapter(MainPhoneActivity.this);
				mListViewApp.setAdapter(m_adapterlist_App);
				mListViewApp.invalidate();
				iselected = -1;
				break;
			// A child with children of its own was chosen. The list switches to
			// m_adapterlist_ChildCategory, which reads the already replaced mlt_xmlChildCategory,
			// and the breadcrumb grows by one level.
			case MSG_UPDATE_CHILD_CATEGORY:
				mTxtvCategoryTitle.setText(mstrCategoryTitle_root + " > " + mstrCategoryTitle);
				mListViewApp.setAdapter(m_adapterlist_ChildCategory);
				mListViewApp.invalidate();
				mstrOldCategoryTitle_root = mstrCategoryTitle_root;
				mstrCategoryTitle_root = mstrCategoryTitle_root + " > " + mstrCategoryTitle;
				
				break;
			case MSG_UPDATE_BACK_CATEGORY:
				mlayoutContent1.setVisibility(View.VISIBLE);
				mlayoutContent2.setVisibility(View.INVISIBLE);					
				m_adapterlist_App = new AppListAdapter(MainPhoneActivity.this);
				mListViewApp.setAdapter(m_adapterlist_App);
				mListViewApp.invalidate();
				iselected = -1;
				mstrCategoryTitle_root = mstrOldCategoryTitle_root;
				
				break;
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
			// Every message ends by giving focus back to the menu gallery.
			mGaly_Menu.requestFocus();
			super.handleMessage(msg); 
		}//end handleMessage
	};//end Handler

	/**
	 * Child screens return RESULT_OK with ReturnFunction and Position: 0 goes home, 1 opens
	 * search, 2 opens the category at Position, and 3 runs the menu entry at Position. The marquee
	 * is refreshed from Engine on every return. Missing data or extras throw and only reach the
	 * catch block.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		try{
			
			mstrMarquee=Engine.g_strMarquee;
			mTxtvMessage.setText(mstrMarquee);
			mTxtvMessage.invalidate();
	    	mbBackCategory	= false;
			if (resultCode == Activity.RESULT_OK) {
				Bundle bunde = data.getExtras();
				int ifun = bunde.getInt("ReturnFunction");
				int ipos = bunde.getInt("Position");
				if(mBAppID == null){
					mBAppID = "";
				}
				if(mReviewAppID == null){
					mReviewAppID = "";
				}
				switch (ifun) {
				
					case 0:
						onHomeClick();		
						break;
					case 1:
						onSearchClick();
						break;
					case 2:
						onCategoryClick(ipos);
						break;
					case 3:
						onMenuClick(ipos);
						break;
				}
			}
		
		}catch(Exception e){
			 e.printStackTrace();
		}		
			
		return;
	}    


	/**
	 * A search intent delivered to the running activity reloads the list through onSearch. Any
	 * other intent re-reads the notification and app-ID extras and opens the requested screen at
	 * once, passing the user data along. An intent without extras throws here and is only logged.
	 */
	@Override 
	protected void onNewIntent(Intent intent) {
		try {
			//取得搜尋用的Action字串
			String straction = intent.getAction();
	    	Bundle bud = intent.getExtras();
	    	mbserach = Intent.ACTION_SEARCH.equals(straction);
	    	if(mbserach){
	    		onSearch(intent);
	    		return;
	    	}
			NotificationID = bud.getInt("NotificationID",0);
			mNotiStrAppID = bud.getString("AppID");
			minotifytype = bud.getInt("NotifyType",0);
			mBAppID = bud.getString("BAppID");
			mReviewAppID = bud.getString("ReviewAppID");
			if(mBAppID == null){
				mBAppID = "";
			}
			if(mReviewAppID == null){
				mReviewAppID = "";
			}else{
				if(!mReviewAppID.equals("")){
					Intent intent2 = new Intent();	
					Bundle bud2 = new Bundle();
					bud2.putString("AppID", mReviewAppID);
					bud2.putBoolean("PostReview", true);
					intent2.setClass(MainPhoneActivity.this, AppDetailsActivity.class);
					intent2.putExtras(bud2);
					intent2.putExtra("UserData", m_xmlUserdata);
					intent2.setAction("startactivity");
					startActivityForResult(intent2, 0);					
				}
			}
			if (NotificationID > 0) {
				Bundle bud2 = new Bundle();
				Intent intent2 = new Intent();
	            if(minotifytype == 1){
	            	NotificationID = 0;
	    			bud2.putInt("CatePos", mipos_cate);
	    			bud2.putInt("MenuPos", 0);
	    			intent2.putExtras(bud2);
	    			intent2.setClass(MainPhoneActivity.this, AppUpdateListActivity.class);
	    			intent2.putExtra("UserData", m_xmlUserdata);
	    			startActivityForResult(intent2, 0);
	            	
	            }else if(minotifytype == 2){

					bud2.putString("AppID", mNotiStrAppID);
					intent2.setClass(MainPhoneActivity.this, AppDetailsActivity.class);
					intent2.putExtras(bud);
	    			intent2.putExtra("UserData", m_xmlUserdata);
					startActivityForResult(intent2, 0);
	            }else if(minotifytype == 3){
	    			bud2.putInt("CatePos", mipos_cate);
	    			bud2.putInt("MenuPos", mipos_menu);
	    			intent2.putExtras(bud2);
	    			intent2.setClass(MainPhoneActivity.this, UserMessageActivity.class);
	    			intent2.putExtra("UserData", m_xmlUserdata);
	    			startActivityForResult(intent2, 0);	
	            }			
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * Order matters here. SetObjict binds the views before any adapter is attached. The categories
	 * are loaded and the root list built before the category gallery is filled. The menu arrays
	 * are read before GalleryMenuAdapter is created. The first app list is then fetched on a
	 * worker thread behind a progress dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_phone);
		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		mbserach = Intent.ACTION_SEARCH.equals(queryAction);
		try{			
			mEngine = Engine.getInstance();
			// Created empty here; childCategoryClick appends to it.
			mlt_xmlCategory_Record = new ArrayList<xmlCategory>();			
			mstrServerPath = getResources().getString(R.string.str_server_url);
			m_xmlUserdata = Engine.g_xmlUserdata;
			// Integer.valueOf throws on a non-numeric language value, which skips the rest of this
			// try block.
			milang = Integer.valueOf(m_xmlUserdata.get_xml_lang());
	    	Bundle bud = getIntent().getExtras();
			NotificationID = bud.getInt("NotificationID",0);
			mNotiStrAppID = bud.getString("AppID");
			minotifytype = bud.getInt("NotifyType",0);
			mBAppID = bud.getString("BAppID");
			mReviewAppID = bud.getString("ReviewAppID");
			if(mBAppID == null){
				mBAppID = "";
			}
			if(mReviewAppID == null){
				mReviewAppID = "";
			}
			
			SetObjict();
			UIAdjust();
			
			File file_dir = getFilesDir();
			// Rebuilds the app's files directory path from its parent and name; the marquee file
			// name is joined to it below.
			mstrXMLMarqueeFilePath =  file_dir.getParent() + File.separator + file_dir.getName();
			mstrXMLMarqueeFullFileName = mstrXMLMarqueeFilePath + "/" + mstrXMLMarqueeFileName;
						
			// Category 資料
			if(Engine.g_lt_xmlAllCategory == null){
				mlt_xmlCategory= getCategoryXML(mstrServerPath + "catelist.php");
				// Stored even when the fetch returned null. In that case getRootCategoryItem below
				// throws and the rest of this setup is skipped.
				Engine.g_lt_xmlAllCategory = mlt_xmlCategory;
				long nowtime = System.currentTimeMillis()/1000;
				Engine.g_gotCategoryTime = nowtime;
			}else{
				long nowtime = System.currentTimeMillis()/1000;
				// refresh the cached category list once it is older than a day
				if((nowtime - Engine.g_gotCategoryTime)>86400){
					// If the cache was fetched at 1000 s, a start at 87401 s differs by 86401 and
					// refetches, while a start at 87400 s keeps the cache.
					Engine.g_lt_xmlAllCategory = getCategoryXML(mstrServerPath + "catelist.php");
					Engine.g_gotCategoryTime = nowtime;
				}
				mlt_xmlCategory= Engine.g_lt_xmlAllCategory;
			}			
			
			// Roots are categories whose trimmed parent number is the empty string.
			mlt_xmlRootCategory = getRootCategoryItem("");
			Engine.g_lt_xmlCategory =mlt_xmlRootCategory;
			
	        //初始資料
			m_adapter_category = new GalleryCategoryAdapter(this);
			mGaly_Category.setAdapter(m_adapter_category);
			// Uses the same centring as MSG_UPDATE_APPSLIST, so the first root in source order
			// starts selected.
			int ipos = mlt_xmlRootCategory.size() / 2 - 1;			
			mipos_cate = ipos+1;
			mGaly_Category.setSelection(ipos+1);
			
		

			mstr_ary_menu_fun = getResources().getStringArray(R.array.items_function_menu);
			mstr_ary_menu_cate = getResources().getStringArray(R.array.items_category_menu);		
			mstr_ary_menu = mstr_ary_menu_fun;	
			Engine.g_str_ary_menu = mstr_ary_menu_fun;
			m_adapter_menu = new GalleryMenuAdapter(this);
			mGaly_Menu.setAdapter(m_adapter_menu);
			mGaly_Menu.setSelection(2);
			// Only a launch that did not come from a notification asks for the allupdate
			// broadcast.
			if(NotificationID == 0){
				Intent intent = new Intent();
				intent.setAction("com.ralrevio.service.allupdate");
				sendBroadcast(intent);				
			}
			// Built once and set again whenever child categories are shown, since it reads
			// mlt_xmlChildCategory on every call.
			m_adapterlist_ChildCategory = new ChildCategoryAdapterList(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		// The dialog is shown even if the setup above threw. The worker's finally block hides it.
		ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
		Thread mthread = new Thread() {
			   public void run(){
				 try {
					 // When launched by a search, the worker fetches search.php with the query.
					 // Otherwise it fetches recomm.php with no keyword or category. Both are
					 // loaded in pages of 300.
					 if (mbserach){
						 m_xmlUserdata = Engine.g_xmlUserdata;
					 }						 
					 if (mbserach){
						doSearchQuery(queryIntent, "onCreate()");
						mlt_xmlAppList_pre = getAppListXML(mstrServerPath +"search.php",mstrQueryString, "", "1","300");
						mlt_xmlAppList = mlt_xmlAppList_pre;
						int icount = mlt_xmlAppList_pre.size();
						int i = 1;
						// keep fetching pages of 300 while the last page came back full
						while (icount == 300) {
							// Page i starts at i*300+1. The second request sends st_recno 301 with
							// records 600, and the third sends 601 with 900. A short page,
							// including an empty one, ends the loop.
							int istart = i*300+1;
							int iend = istart + 299;
							mlt_xmlAppList_pre = getAppListXML(mstrServerPath + "search.php", mstrQueryString,"" , String.valueOf(istart), String.valueOf(iend));
							AddNextAppList(mlt_xmlAppList_pre);
							icount = mlt_xmlAppList_pre.size();
							i++;
						}
					}else{
						mstrQueryString = "";
						mlt_xmlAppList_pre = getAppListXML(mstrServerPath +"recomm.php", "", "","1", "300");
						mlt_xmlAppList = mlt_xmlAppList_pre;
						int icount = mlt_xmlAppList_pre.size();
						int i = 1;
						while (icount == 300) {
							int istart = i*300+1;
							int iend = istart + 299;
							mlt_xmlAppList_pre = getAppListXML(
									mstrServerPath +"recomm.php", "", "", String.valueOf(istart), String.valueOf(iend));
							AddNextAppList(mlt_xmlAppList_pre);
							icount = mlt_xmlAppList_pre.size();
							i++;
						}
					}					 
					 // Reached only when every page loaded. A null page from a failed request
					 // throws on size(), so the catch skips this update and the error message
					 // already posted by getAppListXML is what the user sees.
					 Message message = new Message();
					 message.what = MSG_UPDATE_ALL;
					 UI_Handler.sendMessage(message);
				 }catch(Exception e){
					 e.printStackTrace();
				 }finally{
					 ShowProgressDlg(false,"","");
				 }
			   }
			   
			   };

		mthread.start();  

		// Category taps switch levels on the UI thread without a network request.
		mGaly_Category.setOnItemClickListener(new OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				onCategoryClick(position);				
			}}); 
		
		
		mGaly_Menu.setOnItemClickListener(new OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				onMenuClick(position);		
			}}); 
		
		
		mListViewApp.setOnItemClickListener(new OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Copies position and miMenu into finals for the worker. The menu mode is taken at
				// tap time, so a later change to miMenu does not alter this tap.
				final int fipos = position;
				final int mfiMenu = miMenu;
				iselected = position;
				ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
				Thread mthread = new Thread() {
					   public void run(){
						 try {
							 	// Mode 0 opens details for the tapped app. Mode 1 drills into the
							 	// tapped child category, which may fetch a leaf's apps on this
							 	// worker thread.
							 	if(mfiMenu == 0){
							 		Intent intent = new Intent();	
							 		Bundle bud = new Bundle();
							 		bud.putString("AppID", mlt_xmlAppList.get(fipos).get_xml_item_no());
							 		intent.setClass(MainPhoneActivity.this, AppDetailsActivity.class);
							 		intent.putExtras(bud);
							 		startActivityForResult(intent, 0);	
								}else if(mfiMenu == 1){
									childCategoryClick(fipos);	
								}
						 }catch(Exception e){
							 e.printStackTrace();
						 }finally{
						     ShowProgressDlg(false,"","");
						 }
					   }				   
				};
	
				
				mthread.start();  
	
				
			}}); 
		
		
		miBtnSearch.setOnClickListener(new OnClickListener(){            
	           public void onClick(View v) {  
	        	   onSearchClick();	            
	           }  
	       }); 
		
		miBtnHome.setOnClickListener(new OnClickListener(){            
	           public void onClick(View v) {  
	        	   onHomeClick();	    
	           }  
	       }); 
			
		// Each arrow steps its gallery selection by one and stops at the ends. This one moves the
		// category gallery to the next higher index unless it is already at the last position.
		miBtnLeft_t.setOnClickListener(new OnClickListener(){            
	           public void onClick(View v) {  
	        	   int icount = mGaly_Category.getCount();
	        	   int isel;
	        	   isel = mGaly_Category.getSelectedItemPosition();
	        	   if (isel < (icount-1))
	        		   mGaly_Category.setSelection(isel+1);	
	           }  
	       }); 
			
		// Moves the category gallery to the next lower index, stopping at 0.
		miBtnRight_t.setOnClickListener(new OnClickListener(){            
	           public void onClick(View v) {
	        	   int isel;
	        	   isel = mGaly_Category.getSelectedItemPosition();
	        	   if (isel > 0)
	        		   mGaly_Category.setSelection(isel-1);	
	           }  
	       }); 
		
		// The bottom arrows do the same for the menu gallery: this one steps up toward the last
		// entry, and the next one steps down toward 0.
		miBtnLeft_b.setOnClickListener(new OnClickListener(){            
	           public void onClick(View v) {  
	        	   int icount = mGaly_Menu.getCount();
	        	   int isel;
	        	   isel = mGaly_Menu.getSelectedItemPosition();
	        	   if (isel < (icount-1))
	        		   mGaly_Menu.setSelection(isel+1);	
	           }  
	       }); 
			
		miBtnRight_b.setOnClickListener(new OnClickListener(){            
	           public void onClick(View v) {
	        	   int isel;
	        	   isel = mGaly_Menu.getSelectedItemPosition();
	        	   if (isel > 0)
	        		   mGaly_Menu.setSelection(isel-1);	
	           }  
	       }); 
	}



	/**
	 * Enters the child at ipos of the current child list; it is called from the list tap worker
	 * and from onBackPressed. It records the child, looks up the child's own children, and then
	 * does one of two things. A leaf gets its recommended apps loaded and miMenu set to 0. A
	 * non-leaf has its children shown, miMenu set to 1, and ipos remembered in miChildpos. miSet
	 * becomes 3 if a child position was already remembered on entry, otherwise 2.
	 */
	private void childCategoryClick(int ipos) {
		mbBackCategory = true;
		xmlCategory item_xmlCategory = mlt_xmlChildCategory.get(ipos);
		mstrOldCategoryID = mstrCategoryID;
		mstrCategoryID = item_xmlCategory.get_xml_categoryid();
		// Replaced before the branch, so the size test and later taps see the new level.
		mlt_xmlChildCategory = getCategoryItem(mstrCategoryID);
		mlt_xmlCategory_Record.add(item_xmlCategory);
		miSet = 2;
		if(miChildpos>-1){
			miSet = 3;
		}
		// No children means a leaf, so its apps are fetched from recomm.php with the same
		// 300-record paging as the other loaders.
		if(mlt_xmlChildCategory.size() < 1){
			miMenu=0;
			mlt_xmlAppList_pre = getAppListXML(mstrServerPath + "recomm.php",
					"", mstrCategoryID, "1", "300");
			mlt_xmlAppList = mlt_xmlAppList_pre;
			int icount = mlt_xmlAppList_pre.size();
			int i = 1;
			while (icount == 300) {
				int istart = i*300+1;
				int iend = istart + 299;
				mlt_xmlAppList_pre = getAppListXML(
						mstrServerPath + "recomm.php", "", mstrCategoryID, String.valueOf(istart), String.valueOf(iend));
				AddNextAppList(mlt_xmlAppList_pre);
				icount = mlt_xmlAppList_pre.size();
				i++;
			}
			mstrCategoryTitle = item_xmlCategory.get_xml_cate_name().trim();
			Message message = new Message();
			message.what = MSG_UPDATE_APPS_CATEGORY;
			UI_Handler.sendMessage(message);						
		}else{
			// Remembered so onBackPressed can re-enter this level. It is the index within the
			// parent's child list.
			miChildpos = ipos;
			miMenu=1;
			miMenutype=1;
			mstrCategoryTitle = item_xmlCategory.get_xml_cate_name().trim();
			Message message = new Message();
			message.what = MSG_UPDATE_CHILD_CATEGORY;
			UI_Handler.sendMessage(message);	
		}

	}

	/**
	 * Saves the query, then loads the search.php results for it in pages of 300 on a worker
	 * thread. When every page has loaded it posts MSG_UPDATE_APPSLIST, which resets the screen to
	 * the top level.
	 */
	private void onSearch(Intent queryIntent){
		doSearchQuery(queryIntent, "onCreate()");
		ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
			Thread mthread_Apps = new Thread() {
			   public void run(){
				 try {
						// APP資料
						mlt_xmlAppList_pre = getAppListXML(mstrServerPath + "search.php",mstrQueryString, "", "1",
								"300");
						mlt_xmlAppList = mlt_xmlAppList_pre;
						int icount = mlt_xmlAppList_pre.size();
						int i = 1;
						while (icount == 300) {
							int istart = i*300+1;
							int iend = istart + 299;
							mlt_xmlAppList_pre = getAppListXML(mstrServerPath + "search.php",mstrQueryString, "", String.valueOf(istart), String.valueOf(iend));
							AddNextAppList(mlt_xmlAppList_pre);
							icount = mlt_xmlAppList_pre.size();
							i++;
						}
						Message message = new Message();
						message.what = MSG_UPDATE_APPSLIST;
						UI_Handler.sendMessage(message);						
				 }catch(Exception e){
					 e.printStackTrace();
				 }finally{
					ShowProgressDlg(false,"","");
				 }
			   }
			   
			   };

		   mthread_Apps.start();  
	}
	
	/**
	 * Reloads recommended apps with no category or keyword and posts MSG_UPDATE_APPSLIST. That
	 * also resets the menu, the gallery centre and the back state to the top level.
	 */
	private void onHomeClick() {
		// APP資料
		ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
			Thread mthread_Apps = new Thread() {
			   public void run(){
				 try {
						mlt_xmlAppList_pre = getAppListXML(mstrServerPath +"recomm.php", "", "","1", "300");
						mlt_xmlAppList = mlt_xmlAppList_pre;
						int icount = mlt_xmlAppList_pre.size();
						int i = 1;
						while (icount == 300) {
							int istart = i*300+1;
							int iend = istart + 299;
							mlt_xmlAppList_pre = getAppListXML(
									mstrServerPath +"recomm.php", "", "", String.valueOf(istart), String.valueOf(iend));
							AddNextAppList(mlt_xmlAppList_pre);
							icount = mlt_xmlAppList_pre.size();
							i++;
						}
						Message message = new Message();
						message.what = MSG_UPDATE_APPSLIST;
						UI_Handler.sendMessage(message);						
				 }catch(Exception e){
					 e.printStackTrace();
				 }finally{

					ShowProgressDlg(false,"","");
				 }
			   }
			   
			   };

		   mthread_Apps.start();  

	}
	
	/**
	 * Opens the platform search UI with no initial query and no app data.
	 */
	private void onSearchClick() {
		  startSearch(null, false, null, false);
	}

	/**
	 * Switches to a root category synchronously. It selects the root at position, shows its
	 * children from the cached flat list, replaces the menu with the category menu with entry 1
	 * selected, and sets miSet, miMenu and miMenutype to 1. position must be a valid index into
	 * mlt_xmlRootCategory.
	 */
	private void onCategoryClick(int position) {
    	miSet = 1;
		miChildpos = -1;
		mbBackCategory	= false;
		miMenu=1;
		miMenutype=1;
		xmlCategory item_xmlCategory = mlt_xmlRootCategory.get(position);		
		mstrCategoryID = item_xmlCategory.get_xml_categoryid();			
		mstrCategoryTitle_root = item_xmlCategory.get_xml_cate_name();
		mTxtvCategoryTitle.setText(mstrCategoryTitle_root);
		mlt_xmlChildCategory = getCategoryItem(mstrCategoryID);
		mListViewApp.setAdapter(m_adapterlist_ChildCategory);
		mListViewApp.invalidate();
		mstr_ary_menu = mstr_ary_menu_cate;
		// The same adapter instance is set again so the gallery re-reads the new count and labels
		// from mstr_ary_menu.
		mGaly_Menu.setAdapter(m_adapter_menu);
		mGaly_Menu.invalidate();
		mGaly_Menu.setSelection(1);			
		mipos_cate = position;
		mlayoutContent1.setVisibility(View.VISIBLE);
		mlayoutContent2.setVisibility(View.INVISIBLE);	
	}

	/**
	 * With menu type 0, each position launches a screen that receives the current CatePos and
	 * MenuPos, and positions above 6 do nothing. With type 1, the tap loads a ranked list for the
	 * current category on a worker thread.
	 */
	private void onMenuClick(int position) {
		if(miMenutype == 0){
			Bundle bud = new Bundle();
			mipos_menu= position;		
			Intent intent = new Intent();			
			switch(position){
				case 0:  // 更新
					bud.putInt("CatePos", mipos_cate);
					bud.putInt("MenuPos", mipos_menu);
					intent.putExtras(bud);
					intent.setClass(this, AppUpdateListActivity.class);
					startActivityForResult(intent, 0);
					break;
				case 1:  // 已安裝
					bud.putInt("CatePos", mipos_cate);
					bud.putInt("MenuPos", mipos_menu);
					intent.putExtras(bud);
					intent.setClass(this, AppInstalledActivity.class);
					startActivityForResult(intent, 0);	
					break;
				case 2:   // 訊息盒
					bud.putInt("CatePos", mipos_cate);
					bud.putInt("MenuPos", mipos_menu);
					intent.setClass(this, UserMessageActivity.class);
					intent.putExtras(bud);
					startActivityForResult(intent, 0);
					break;
				case 3:   // 最新消息
					bud.putInt("CatePos", mipos_cate);
					bud.putInt("MenuPos", mipos_menu);
					intent.putExtras(bud);
					intent.setClass(this, LatestMessageActivity.class);
					startActivityForResult(intent, 0);
					break;	
				case 4:   // 已刪除
					bud.putInt("CatePos", mipos_cate);
					bud.putInt("MenuPos", mipos_menu);
					intent.putExtras(bud);
					intent.setClass(this, AppRmovedActivity.class);
					startActivityForResult(intent, 0);
					break;					
				// Sends the share text resource through a chooser; no result is expected.
				case 5:   // 分享					
					Intent intent2 = new Intent(Intent.ACTION_SEND);
					intent2.setType("text/plain");
					intent2.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.str_share_mainurl));
					startActivity(Intent.createChooser(intent2, getResources().getString(R.string.str_share_title)));
					break;
				case 6:   // 聯絡我們
					intent.setClass(this, ContactUsActivity.class);
					intent.putExtras(bud);
					startActivityForResult(intent, 0);
					break;					
			}
		}else{
			mbBackCategory = true;
			final int ipos = position;
			ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
			Thread mthread_Apps = new Thread() {
					   public void run(){
						 int icount;
						 int i;
						 int istart;
						 int iend;
						 try {
								 // Positions 0 to 3 pick top.php, recomm.php, latest.php and
								 // newtop.php, each paged by 300 like the other loaders. Any other
								 // position skips the fetch and shows the current list again under
								 // that label.
								 switch(ipos){
								 case 0:
									mlt_xmlAppList_pre = getAppListXML(
											mstrServerPath + "top.php", "", mstrCategoryID, "1", "300");
									mlt_xmlAppList = mlt_xmlAppList_pre;
									icount = mlt_xmlAppList_pre.size();
									i = 1;
									while (icount == 300) {
										istart = i*300+1;
										iend = istart + 299;
										mlt_xmlAppList_pre = getAppListXML(
												mstrServerPath + "top.php", "", mstrCategoryID, String.valueOf(istart), String.valueOf(iend));
										AddNextAppList(mlt_xmlAppList_pre);
										icount = mlt_xmlAppList_pre.size();
										i++;
									}									
									break;
								 case 1:
										mlt_xmlAppList_pre = getAppListXML(
												mstrServerPath + "recomm.php", "", mstrCategoryID, "1", "300");
										mlt_xmlAppList = mlt_xmlAppList_pre;
										icount = mlt_xmlAppList_pre.size();
										i = 1;
										while (icount == 300) {
											istart = i*300+1;
											iend = istart + 299;
											mlt_xmlAppList_pre = getAppListXML(
													mstrServerPath + "recomm.php", "", mstrCategoryID, String.valueOf(istart), String.valueOf(iend));
											AddNextAppList(mlt_xmlAppList_pre);
											icount = mlt_xmlAppList_pre.size();
											i++;
										}
										break;
								 case 2:
										mlt_xmlAppList_pre = getAppListXML(
												mstrServerPath + "latest.php", "", mstrCategoryID, "1", "300");
										mlt_xmlAppList = mlt_xmlAppList_pre;
										icount = mlt_xmlAppList_pre.size();
										i = 1;
										while (icount == 300) {
											istart = i*300+1;
											iend = istart + 299;
											mlt_xmlAppList_pre = getAppListXML(
													mstrServerPath + "latest.php", "", mstrCategoryID, String.valueOf(istart), String.valueOf(iend));
											AddNextAppList(mlt_xmlAppList_pre);
											icount = mlt_xmlAppList_pre.size();
											i++;
										}
										break;
								 case 3:
										mlt_xmlAppList_pre = getAppListXML(
												mstrServerPath + "newtop.php", "", mstrCategoryID, "1", "300");
										mlt_xmlAppList = mlt_xmlAppList_pre;
										icount = mlt_xmlAppList_pre.size();
										i = 1;
										while (icount == 300) {
											istart = i*300+1;
											iend = istart + 299;
											mlt_xmlAppList_pre = getAppListXML(
													mstrServerPath + "newtop.php", "", mstrCategoryID, String.valueOf(istart), String.valueOf(iend));
											AddNextAppList(mlt_xmlAppList_pre);
											icount = mlt_xmlAppList_pre.size();
											i++;
										}
										break;
								 }
								 							
									// Back from this list returns to the root category, or to the
									// remembered child level when one exists.
									if(miChildpos>-1){
										miSet = 3;
									}else{
										miSet = 2;
									}	
								 // The menu label, trimmed and with the literal sequence shown
								 // removed, becomes the breadcrumb tail.
								 String strmenu = mstr_ary_menu[ipos].trim().replace("\ufffd@", "");
								 mstrCategoryTitle = strmenu;
								 Message message = new Message();
								 message.what = MSG_UPDATE_APPSMENU;
								 UI_Handler.sendMessage(message);
								 // Set so that taps on the new list open app details.
								 miMenu=0;
						}catch(Exception e){
							 e.printStackTrace();
						}finally{
							ShowProgressDlg(false,"","");
						}
					 }  
				};
			mthread_Apps.start();		
			
		}		  
	}

	/**
	 * Copies the latest text from Engine. Callers then put it into mTxtvMessage themselves.
	 */
	private void SetMarquee(){
		mstrMarquee=Engine.g_strMarquee;
	}
	
	/**
	 * Appends a page to mlt_xmlAppList. After a paged load that is the first page's list object,
	 * so an adapter holding it sees the added rows. A null argument throws.
	 */
	private void AddNextAppList(List<xmlAppList> lapplist){
		int icount = lapplist.size();
		for (int i=0;i<icount;i++){
			xmlAppList item_xmlAppList = lapplist.get(i);
			mlt_xmlAppList.add(item_xmlAppList);
		}
	}
	
	/**
	 * Returns the direct children of strcate_no in the order of the flat category list, or an
	 * empty list for a leaf or unknown id. Parent numbers are trimmed before comparing, but the
	 * argument is not.
	 */
	private List<xmlCategory> getCategoryItem(String strcate_no){
		List<xmlCategory> list_xml_item = new ArrayList<xmlCategory>();
		int icount = mlt_xmlCategory.size();
		for (int i=0;i<icount;i++){
			xmlCategory xml_item = mlt_xmlCategory.get(i);
			String str_parent = xml_item.get_xml_parent_no().trim();
			if (strcate_no.equals(str_parent)){
				list_xml_item.add(xml_item);
			}
		}
		return list_xml_item;
	}

	/**
	 * Uses the same filter as getCategoryItem, but arranges the matches so the earliest ones end
	 * up in the middle. Roots A, B, C, D, E in source order give [E, C, A, B, D], and centring at
	 * size/2 then selects A.
	 */
	private List<xmlCategory> getRootCategoryItem(String strcate_no){
		List<xmlCategory> list_xml_item = new ArrayList<xmlCategory>();
		int icount = mlt_xmlCategory.size();
		int iamount=0;
		for (int i=0;i<icount;i++){
			xmlCategory xml_item = mlt_xmlCategory.get(i);
			String str_parent = xml_item.get_xml_parent_no().trim();
			if (strcate_no.equals(str_parent)){
				// alternate between inserting at the front and appending at the back
				if(iamount%2==0){
					list_xml_item.add(0, xml_item);
				}else{
					list_xml_item.add(xml_item);			
				}
			iamount++;
			}

		}
		return list_xml_item;
	}
	




	/**
	 * Binds the view fields. It must run after setContentView and before any listener or adapter
	 * touches them.
	 */
	private void SetObjict() {
		mImgVLogo = (ImageView) findViewById(R.id.id_imgv_logo);
		miBtnHome = (ImageButton) findViewById(R.id.id_ibtn_home);
		miBtnSearch = (ImageButton) findViewById(R.id.id_ibtn_search);
		mListViewApp = (ListView) findViewById(R.id.id_lstv_appslist);
		mGaly_Category = (Gallery) findViewById(R.id.id_galy_category2);
		mGaly_Menu = (Gallery) findViewById(R.id.id_galy_menu);
		mTxtvMessage = (TextView) findViewById(R.id.id_txtv_message);
		miBtnLeft_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_l);
		miBtnRight_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_r);
		miBtnLeft_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_l);
		miBtnRight_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_r);
		mTxtvCategoryTitle = (TextView) findViewById(R.id.id_txtv_title_category);
		mlayoutContent1 = (RelativeLayout) findViewById(R.id.id_layout_content);
		mlayoutContent2 = (LinearLayout) findViewById(R.id.id_layout_content2);
	}

	/**
	 * Stores the display width and height in pixels in m_idmw and m_idmh.
	 */
	private void UIAdjust() {
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_idmw =dm.widthPixels;
        m_idmh =dm.heightPixels; 
	}
	

//Get category    
	private List<xmlCategory> getCategoryXML(String path) {		
		// POSTs the user's site, customer ID, password, language and serial fields to path and
		// parses the reply with xmlCategoryHandler. Device fields are added only while
		// Engine.g_bgpschange is set, and the flag is then cleared, so they go with one request.
		// It returns the parsed list on HTTP 200 and an empty list for any other status. After
		// posting a timeout, XML or general error message to UI_Handler, it returns null.
		List<xmlCategory> data = new ArrayList<xmlCategory>();
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpParams connectparams = httpclient.getParams();
	    HttpConnectionParams.setConnectionTimeout(connectparams, miTimeoutMillis);
	    HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis);
	    HttpPost httpRequest = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("virtual_site",  m_xmlUserdata.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));            
        params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
			if (Engine.g_bgpschange){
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
       try {
    	    httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
    	    HttpResponse httpResponse = httpclient.execute(httpRequest);
    	    if(httpResponse.getStatusLine().getStatusCode() == 200){
	    		SAXParserFactory spf = SAXParserFactory.newInstance();                 
	            SAXParser sp = spf.newSAXParser();  
	            XMLReader xr = sp.getXMLReader();  
	            // never resolve external entities from the response
	            xr.setEntityResolver(new EntityResolver() {
	            	public InputSource resolveEntity(String publicId, String systemId) {
	            		return new InputSource(new StringReader(""));
	            	}
	            });
	            xmlCategoryHandler mThdl = new xmlCategoryHandler();   
		        xr.setContentHandler(mThdl);
		        xr.parse(new InputSource(httpResponse.getEntity().getContent()));  
		        data = mThdl.getParsedData();  
		        miStatus = Integer.valueOf(mThdl.getStatus());    	    	
		    }
       }catch(SocketTimeoutException e){
            Message message = new Message();
            message.what = MSG_SHOW_CONNECT_TIMEOUT;
    	    UI_Handler.sendMessage(message);
	    	data=null;
        }catch  (SAXException e){
    			Message message = new Message();
                message.what = MSG_SHOW_CONNECT_XMLERROR;
        	    UI_Handler.sendMessage(message);
    	    	data=null;
        }catch (Exception e) {      
		    	Message message = new Message();
                message.what = MSG_SHOW_CONNECT_ERROR;
        	    UI_Handler.sendMessage(message);

    	    	data=null;
	    }
		return data;
	}   
	
	
/**
 * Follows the same request and error rules as getCategoryXML, adding the paging and filter fields
 * st_recno, records, category and keyword, and parsing with xmlAppListHandler. Callers pass empty
 * strings for an unused keyword or category. The client's connection manager is shut down after
 * every call, whether it succeeded or not.
 */
private List<xmlAppList> getAppListXML(String path,String strkeyword, String strcategoryid, String str_st_recno, String str_records) {		
	HttpClient httpclient = new DefaultHttpClient();
	HttpParams connectparams = httpclient.getParams();
	HttpConnectionParams.setConnectionTimeout(connectparams, miTimeoutMillis);
	HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis);
	List<xmlAppList> data = new ArrayList<xmlAppList>();
    HttpPost httpRequest = new HttpPost(path);
    List<NameValuePair> params = new ArrayList<NameValuePair>();   

    params.add(new BasicNameValuePair("virtual_site",  m_xmlUserdata.get_xml_virtual_site()));
    params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));        
    params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));        
    params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));              
    params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));    
		if (Engine.g_bgpschange){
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
    params.add(new BasicNameValuePair("records", str_records));
    params.add(new BasicNameValuePair("st_recno", str_st_recno));  //st_recno : start record no
    params.add(new BasicNameValuePair("category", strcategoryid));        
    params.add(new BasicNameValuePair("keyword", strkeyword));
    
    try {
       httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        if(httpResponse.getStatusLine().getStatusCode() == 200){
            SAXParserFactory spf = SAXParserFactory.newInstance();             
            SAXParser sp = spf.newSAXParser();  
            XMLReader xr = sp.getXMLReader();  
            // never resolve external entities from the response
            xr.setEntityResolver(new EntityResolver() {
            	public InputSource resolveEntity(String publicId, String systemId) {
            		return new InputSource(new StringReader(""));
            	}
            });
            xmlAppListHandler mThdl = new xmlAppListHandler();   
        
            xr.setContentHandler(mThdl);
            xr.parse(new InputSource(httpResponse.getEntity().getContent()));  
            
            data = mThdl.getParsedData();
                    miStatus = Integer.valueOf(mThdl.getStatus());
        }
    }catch(SocketTimeoutException e){
        Message message = new Message();
        message.what = MSG_SHOW_CONNECT_TIMEOUT;
	    UI_Handler.sendMessage(message);
    	data=null;
    }catch  (SAXException e){
			Message message = new Message();
            message.what = MSG_SHOW_CONNECT_XMLERROR;
    	    UI_Handler.sendMessage(message);
	    	data=null;
    }catch (Exception e) {      
    	Message message = new Message();
        message.what = MSG_SHOW_CONNECT_ERROR;
	    UI_Handler.sendMessage(message);
	    data=null;
    }
	httpclient.getConnectionManager().shutdown();
	return data;
	}  

private List<xmlMarquee> getMarqueeXML(String path, String strtm) {		
	HttpClient httpclient = new DefaultHttpClient();
	HttpParams connectparams = httpclient.getParams();
	HttpConnectionParams.setConnectionTimeout(connectparams, miTimeoutMillis);
	HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis);
	List<xmlMarquee> data = new ArrayList<xmlMarquee>();
    HttpPost httpRequest = new HttpPost(path);
    List<NameValuePair> params = new ArrayList<NameValuePair>();   

    params.add(new BasicNameValuePair("virtual_site",  m_xmlUserdata.get_xml_virtual_site()));
    params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));        
    params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));        
    params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));              
    params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
		if (Engine.g_bgpschange){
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
    params.add(new BasicNameValuePair("tm", strtm));   
    
    try {
       httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        if(httpResponse.getStatusLine().getStatusCode() == 200){
            SAXParserFactory spf = SAXParserFactory.newInstance();             
            SAXParser sp = spf.newSAXParser();  
            XMLReader xr = sp.getXMLReader();  
            // never resolve external entities from the response
            xr.setEntityResolver(new EntityResolver() {
            	public InputSource resolveEntity(String publicId, String systemId) {
            		return new InputSource(new StringReader(""));
            	}
            });
            xmlMarqueeHandler mThdl = new xmlMarqueeHandler();
            xr.setContentHandler(mThdl);
            xr.parse(new InputSource(httpResponse.getEntity().getContent()));              
            data = mThdl.getParsedData();
                    miStatus = Integer.valueOf(mThdl.getStatus());
        }
    }catch(SocketTimeoutException e){
        Message message = new Message();
        message.what = MSG_SHOW_CONNECT_TIMEOUT;
	    UI_Handler.sendMessage(message);
    	data=null;
    }catch  (SAXException e){
			Message message = new Message();
            message.what = MSG_SHOW_CONNECT_XMLERROR;
    	    UI_Handler.sendMessage(message);
	    	data=null;
    }catch (Exception e) {      
    	Message message = new Message();
        message.what = MSG_SHOW_CONNECT_ERROR;
	    UI_Handler.sendMessage(message);
	    data=null;
    }
	return data;
	}  

	/**
	 * Reads SearchManager.QUERY, records it in the recent-suggestions provider under that
	 * authority with mode 1, and stores it for the search.php requests.
	 */
	private void doSearchQuery(Intent queryIntent, String entryPoint) {
        String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.ralrevio.SuggestionProvider", 1);
        suggestions.saveRecentQuery(queryString, null);
        mstrQueryString = queryString;
        Bundle appData = queryIntent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
            String extraData = appData.getString("demo_key");
        }
    }	
	


	public static Bitmap getHttpBitmap(String imgurl) {
		URL ImgFileUrl = null;
		Bitmap imgbitmap = null;
		try {
			ImgFileUrl = new URL(imgurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) ImgFileUrl
					.openConnection();
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			imgbitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgbitmap;
	}
	
    /**
     * Rows read the mlt_xmlAppList the adapter was made with, since the loader threads replace and
     * page the screen's list before a MSG_UPDATE_* makes the next adapter; a null list counts as
     * empty.
     */
    public class AppListAdapter extends BaseAdapter {
        @SuppressWarnings({ "unchecked", "rawtypes" })
       private Activity activity;
        
        public ImageLoader imageLoader; 
        private List<xmlAppList> mlt_xmlAppList = MainPhoneActivity.this.mlt_xmlAppList;
        
        public AppListAdapter(Activity a) {        	
            activity = a;
            imageLoader=new ImageLoader(activity.getApplicationContext());
        } 
        
        public int getCount() {
            return (mlt_xmlAppList == null || mlt_xmlAppList.size() <= 0) ? 0 : mlt_xmlAppList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
           return position;
        }
        
        /**
         * Reuses convertView and its ViewHolder when one is given. Otherwise it inflates row_app
         * and caches the child views in a new holder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
          View vi=convertView;
          ViewHolder holder;
          if(convertView==null)
          {
            vi = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_app, null);
            holder = new ViewHolder();
            holder.imgvAppIcon = (ImageView) vi.findViewById(R.id.id_imgv_appicon);
            holder.txtvappname = (TextView) vi.findViewById(R.id.id_txtv_appname);
            holder.txtvappcompany = (TextView) vi.findViewById(R.id.id_txtv_company);
            holder.txtvappprice = (TextView) vi.findViewById(R.id.id_txtv_price);
            holder.ratingbar_app = (RatingBar) vi.findViewById(R.id.id_ratingBar_apprating);
            vi.setTag(holder);
          }else{
            holder = (ViewHolder) vi.getTag();
          }	            
          try{
			  xmlAppList item_xmlAppList = mlt_xmlAppList.get(position);
			  // Even rows get the darker grey and odd rows the lighter one, so the stripes stay
			  // aligned when views are recycled.
			  if(position % 2 == 0){
				  vi.setBackgroundColor(0xffdcdddd);
			  }else{
				  vi.setBackgroundColor(0xffefefef);
			  }
		    //set Image
		      String str_imgs = item_xmlAppList.get_xml_img_s();
		      String strImgURL;
		      // Image paths without "http" anywhere are treated as relative to the server URL, so
		      // "img/a.png" becomes the server path followed by "img/a.png".
		      if(str_imgs.indexOf("http")==-1){
		    	  strImgURL= mstrServerPath + str_imgs;
		      }else{
		    	  strImgURL = str_imgs;
		      }

		      holder.imgvAppIcon.setTag(strImgURL);
		      imageLoader.DisplayImage(strImgURL, activity, holder.imgvAppIcon);


		      String str_xml_appname = item_xmlAppList.get_xml_item_name();
		      String str_appname;
		      // Names longer than 18 characters keep the first 15 plus "...", so a 20-character
		      // name shows as 18 characters. The company name below follows the same rule.
		      if(str_xml_appname.length()>18) {
		    	  str_appname = str_xml_appname.substring(0,15)+"...";
		      }else{
		    	  str_appname = str_xml_appname;
		      }		      		      
		      holder.txtvappname.setText(str_appname);
		      
		      
		      String str_xml_companyname = item_xmlAppList.get_xml_author_name();
		      String str_companyname;
		      if(str_xml_companyname.length()>18) {
		    	  str_companyname = str_xml_companyname.substring(0,15)+"...";
		      }else{
		    	  str_companyname = str_xml_companyname;
		      }		      		      
		      holder.txtvappcompany.setText(str_companyname);
		      
		      String str_xml_price;
		      // Language 2 reads the chs price and 3 the eng price; any other value falls back to
		      // the cht price.
		      if (milang == 2){
		    	  str_xml_price = item_xmlAppList.get_xml_price_chs();
		      }else if (milang == 3){
		    	  str_xml_price = item_xmlAppList.get_xml_price_eng();
		      }else{
		    	  str_xml_price = item_xmlAppList.get_xml_price_cht();
		      }
		    	  
		      // A price of exactly "0" shows the free label; anything else is prefixed with the
		      // price label.
		      if (str_xml_price.equals("0")){
		    	  holder.txtvappprice.setText(getResources().getString(R.string.str_free));
		      }else{
		    	  holder.txtvappprice.setText(getResources().getString(R.string.str_price) + str_xml_price); 
		      }
		      
		      String str_xml_rating = item_xmlAppList.get_xml_score();
		      // A score that does not parse as a float throws. The empty catch then returns the
		      // row as filled so far.
		      float fRating = Float.parseFloat(str_xml_rating);
		      holder.ratingbar_app.setRating(fRating);
		      
		      vi.setTag(holder);
        }catch(Exception e){
        	
        }
          return vi;
        }
    }
    
     
    /**
     * Lists the names in mlt_xmlChildCategory, reading the outer field on every call, so one
     * instance serves every level once that field is replaced. Each getView inflates a fresh white
     * row instead of reusing convertView.
     */
    public class ChildCategoryAdapterList extends BaseAdapter {
        private Context myContext;

    	public ChildCategoryAdapterList(Context c) {
            myContext = c;        
        }
        public int getCount() {
            return (mlt_xmlChildCategory != null && mlt_xmlChildCategory.size() > 0) ? mlt_xmlChildCategory.size() : 0;
        }
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         
         try{
          LayoutInflater vi = 
          (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.row_childcategory, null);
          TextView txtvcategory = (TextView) v.findViewById(R.id.id_txtv_category);            

          xmlCategory item_xmlCategory = mlt_xmlChildCategory.get(position);
          txtvcategory.setText( item_xmlCategory.get_xml_cate_name());

          v.setBackgroundColor(0xffffffff);
         }catch(Exception e){
        	 
         }

         return v;
        }

        /**
         * Scale halves with each step away from the centre: offset 0 gives 1, 1 gives 0.5, 2 gives
         * 0.25. The gallery adapters below use the same formula.
         */
        public float getScale(boolean focused, int offset) {
            return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
        } 
    }

    /**
     * Category gallery cells show root names from the static list. getCount expects that list to
     * be non-null.
     */
    public class GalleryCategoryAdapter extends BaseAdapter {
        private Context myContext;

    	public GalleryCategoryAdapter(Context c) {
            myContext = c;        
        }
        public int getCount() {
        	return mlt_xmlRootCategory.size();
        }
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         
         try{
          LayoutInflater vi = 
          (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.row_category, null);
          TextView txtvcategory = (TextView) v.findViewById(R.id.id_txtv_category);            

          xmlCategory item_xmlCategory = mlt_xmlRootCategory.get(position);
          txtvcategory.setText( item_xmlCategory.get_xml_cate_name());
         }catch(Exception e){
        	 
         }

         return v;
        }

        public float getScale(boolean focused, int offset) {
            return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
        } 
        
    } 
	
//menu
    public class GalleryMenuAdapter extends BaseAdapter {
        private Context myContext;

    	public GalleryMenuAdapter(Context c) {
            myContext = c;        
        }
        public int getCount() {        	
        	return mstr_ary_menu.length;
        }
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         
         try{
          LayoutInflater vi = 
          (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.row_category, null);
          TextView txtvmenu = (TextView) v.findViewById(R.id.id_txtv_category);            
          	txtvmenu.setText( mstr_ary_menu[position]);
        	txtvmenu.setTextColor(0xff000000);
        	txtvmenu.setTextSize(16);
         }catch(Exception e){
        	 
         }

         return v;
        }

        public float getScale(boolean focused, int offset) {
            return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
        } 
        
    } 

    /**
     * Cached child views of one row_app row, stored as that row's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView imgvAppIcon;
        RatingBar ratingbar_app;
        TextView txtvappcompany;
        TextView txtvappname;
        TextView txtvappprice;
    }

	/**
	 * Showing creates a new indeterminate-style dialog and keeps it in mProgsDlg. Hiding dismisses
	 * that dialog and clears the field, so each hide must follow a show. Overlapping shows keep
	 * only the newest dialog in the field.
	 */
	private void ShowProgressDlg(boolean bshow,String strTitle, String StrBody){
		if(bshow){
	    	mProgsDlg= ProgressDialog.show(this, strTitle,  
	    			StrBody ,true);  
	    	mProgsDlg.setIndeterminate(false);
		}else{
			mProgsDlg.dismiss();
			mProgsDlg=null;
		}
	}
	
/**
 * Replays navigation by miSet instead of leaving: 1 reloads home, 2 reopens the current root
 * category, and 3 reopens it and re-enters the remembered child. Only at miSet 0 is an exit
 * confirmation shown, and the platform's default back handling is never called.
 */
public void onBackPressed(){
		switch (miSet){
		case 1:
			onHomeClick();
			break;		
		case 2:
			onCategoryClick(mipos_cate);
			break;
		case 3:
			// Saved first because onCategoryClick resets miChildpos to -1.
			int oldchildpos = miChildpos;
			onCategoryClick(mipos_cate);
			childCategoryClick(oldchildpos);
			break;
		}
		if (miSet == 0 ){
		
			AlertDialog.Builder altbuilderExitMain =  new AlertDialog.Builder(this);
			altbuilderExitMain.setTitle(R.string.alert_str_title); 
			altbuilderExitMain.setMessage(R.string.alert_str_exitmsg);   
		  
			altbuilderExitMain.setPositiveButton(R.string.alert_str_ok, new    DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialoginterface, int i) {  
				// Detaches the adapter before finishing.
				mListViewApp.setAdapter(null);
				finish();  
				}
			} );              
			altbuilderExitMain.setNegativeButton(R.string.alert_str_cancel,   new DialogInterface.OnClickListener(){   
	            public void onClick(DialogInterface dialoginterface,   int i){                 
	                    
	            	}  
			} );              
			altbuilderExitMain.create();
			altbuilderExitMain.show();				
		}
	}

/**
 * Argument 1 shows the timeout text, 2 the XML text, and anything else the generic text. Reconnect
 * opens LoginActivity and finishes this screen; Exit only finishes it.
 */
private void ShowConnectErrorMessage(int ierrmsg) {	
	AlertDialog.Builder altbuilderExit =  new AlertDialog.Builder(this);
	altbuilderExit.setTitle(R.string.alert_str_title);  	    
	if(ierrmsg==1){
	    altbuilderExit.setMessage(R.string.alert_str_connecterror3_msg);	
	}else if(ierrmsg==2){
		altbuilderExit.setMessage(R.string.alert_str_connecterror4_msg);
	}else{
		altbuilderExit.setMessage(R.string.alert_str_connecterror2_msg);   	
	}	    
	altbuilderExit.setPositiveButton(R.string.alert_str_connect, new    DialogInterface.OnClickListener() {   
		public void onClick(DialogInterface dialoginterface, int i) {  
			Intent i2 = new Intent();
			i2.setClass(MainPhoneActivity.this, LoginActivity.class);
			startActivity(i2);
			finish();		  
		}
	} );
	altbuilderExit.setNegativeButton(R.string.alert_str_exit,   new DialogInterface.OnClickListener(){   
        public void onClick(DialogInterface dialoginterface,   int i){    
			finish();		                    
		}  
	} );              
	altbuilderExit.create();
	altbuilderExit.show();	
}
	
		
	/**
	 * Item ids 0 (log out) and 2 (exit) are matched in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0,R.string.str_menu_logout);
		menu.add(0,2,2,R.string.str_menu_exit);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

		
		// Log out opens LoginActivity with SingOut set to 1 and closes this screen.
		case 0:
			Intent intent = new Intent();
			Bundle bud = new Bundle();
			bud.putInt("SingOut",1);
			intent.setClass(this, LoginActivity.class);
			intent.putExtras(bud);
			startActivity(intent);
			finish();
			break;
		case 2:			
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

		private boolean WriteUserMarqueeXMLToFile(String strFileName) {
			boolean bRet = false;
			File f = new File(strFileName);
			if (f.exists()) {
				f.delete();
			}
			File fxml = new File(strFileName);		
			int i=0;
			try {
				FileWriter fwxml = new FileWriter(fxml);
				String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
				strxml = strxml + "<removed> \n";
				int icount = mlt_xmlMarquee_local.size();
				for(i=0;i<icount;i++){
					xmlMarquee item_Marquee = mlt_xmlMarquee_local.get(i);
					strxml = strxml + "<flow_subtitles> \n";
					strxml = strxml + "<date>" + TextUtils.htmlEncode(item_Marquee.get_xml_date()) + "</date> \n";
					strxml = strxml + "<content>" + TextUtils.htmlEncode(item_Marquee.get_xml_content()) + "</content> \n";
					strxml = strxml + "<id>" + TextUtils.htmlEncode(item_Marquee.get_xml_id()) + "</id> \n";
					strxml = strxml + "<subject>" + TextUtils.htmlEncode(item_Marquee.get_xml_subject()) + "</subject> \n";
					strxml = strxml + "<report>" + TextUtils.htmlEncode(item_Marquee.get_xml_report()) + "</report> \n";
					strxml = strxml + "<status>" + TextUtils.htmlEncode(item_Marquee.get_xml_status()) + "</status> \n";
					if (item_Marquee.get_xml_delete()){
						strxml = strxml + "<delete>1</delete> \n";
					}else{
						strxml = strxml + "<delete>0</delete> \n";
					}
					if (item_Marquee.get_xml_isread()){
						strxml = strxml + "<read>1</read> \n";
					}else{
						strxml = strxml + "<read>0</read> \n";
					}
					strxml = strxml + "</flow_subtitles> \n";
				}

				strxml = strxml + "</removed> \n";
				

				fwxml.write(strxml);
				fwxml.close();
				bRet = true;
		    }catch(Exception e){}
			return bRet;
		}
		
		private List<xmlMarquee> getLocalMarqueeXML(String path) {
			List<xmlMarquee> data = new ArrayList<xmlMarquee>();
			try {
				File fxml = new File(path);
				SAXParserFactory spf = SAXParserFactory.newInstance();                 
		        SAXParser sp = spf.newSAXParser();  
		        xmlMarqueeHandler mVhdl = new xmlMarqueeHandler();
		        sp.parse(fxml, mVhdl);
		        data = mVhdl.getParsedData();  
			}catch(Exception e){
				
			}
			return data;
		}
		
		private void delFile(String strFileName) {
			File myFile = new File(strFileName);
			if (myFile.exists()) {
				myFile.delete();
			}
		}
		
		private void OpenURL(String strURL) {
				Intent intent = new Intent();   
				intent.setAction("android.intent.action.VIEW");    
				Uri content_url = Uri.parse(strURL);   
				intent.setData(content_url);
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				startActivity(intent);
		}

		
}
