/*
 * Finds the apps from a server-provided install list whose installed version code differs from the
 * listed one, and shows them in a list alongside category and menu galleries that send the user
 * back to MainPhoneActivity. onCreate binds the views, reads the starting gallery positions from
 * the intent extras, and starts a worker thread. The worker loads the list from a cached XML file
 * in the app's files directory, or posts the user's credentials to the server and caches any
 * non-empty reply. It then filters the list through getUpdateList and CheckUpdate, copies the
 * category, menu and marquee data from Engine's static fields, and posts MSG_UPDATE_CREATE so that
 * UI_Handler attaches the three adapters on the main thread. Tapping a row opens
 * AppDetailsActivity for that item.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

//####################################################################################################
//####################################################################################################
public class AppUpdateListActivity  extends Activity
{	
	/**
	 * The _t arrows move the category gallery and the _b arrows move the menu gallery; each Left
	 * arrow moves the selection forward by one and each Right arrow moves it back by one.
	 */
	private ImageButton	miBtnHome, miBtnSearch, miBtnLeft_t, miBtnRight_t, miBtnLeft_b, miBtnRight_b;
	private Gallery mGaly_Category, mGaly_Menu;
	private ListView mlistv_unupdate;
	private TextView mTxtvMessage, mtxtv_unupdatecount;
	private String[] mstr_ary_menu;
	/**
	 * mlt_xmlAppList_all holds every parsed item, and mlt_xmlAppList_unupdate holds the subset
	 * kept by getUpdateList; the list adapter and the row click both index the subset, so row
	 * positions match its order.
	 */
	private List<xmlAppList> mlt_xmlAppList_all, mlt_xmlAppList_unupdate;
	private List<xmlCategory> mlt_xmlCategory;
    /**
     * mstrServerPath comes from a string resource and prefixes both the list endpoint and relative
     * icon paths.
     */
    private String mstrMarquee = "", mstrServerPath = "";
    /**
     * These paths are static, so they are shared by every instance of this activity; onCreate
     * rebuilds them from getFilesDir each time.
     */
    private static String mstrXMLInstallFileName = "install.xml";
    private static String mstrXMLInstallFilePath = "", mstrXMLInstallFullFileName = ""; 
    /**
     * mProgsDlg holds the dialog from its creation in ShowProgressDlg(true, ...) until
     * ShowProgressDlg(false, ...) dismisses it and clears it.
     */
    public ProgressDialog mProgsDlg = null,  mProgDig = null;
    /**
     * milang selects the price column: 2 picks get_xml_price_chs, 3 picks get_xml_price_eng, and
     * any other value picks get_xml_price_cht; m_idmw is the screen width in pixels, which sizes
     * the row icons.
     */
    private int mipos_menu = 0, mipos_cate = 0, milang = 0, m_idmw = 0, m_idmh = 0;
    /**
     * The worker thread posts this code once its data is ready; it carries no payload, because the
     * handler reads the activity's fields directly.
     */
    protected static final int MSG_UPDATE_CREATE = 256; 
	private Engine	mEngine;
	private AppAdapterList_UnUpdate m_adapterlist_App_UnUpdate;
	private GalleryCategoryAdapter m_adapter_category;
	private GalleryMenuAdapter m_adapter_menu;
	private xmlUser	m_xmlUserdata;
    //####################################################################################################
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	      super.onCreate(savedInstanceState);
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
	      // The layout must be inflated first, because SetObjict's findViewById calls can only
	      // find views once the layout is set.
	      setContentView(R.layout.app_updatelist);
	      mEngine = Engine.getInstance();
	      SetObjict();
	      mstrServerPath = getResources().getString(R.string.str_server_url); 
	      // The user record is shared through Engine's static field and supplies both the language
	      // and the form fields for the server request.
	      m_xmlUserdata = Engine.g_xmlUserdata;
	      Bundle bud = this.getIntent().getExtras();
	      // getInt returns 0 for a missing key, so without extras both galleries start at position
	      // 0.
	      mipos_menu = bud.getInt("MenuPos");
	      mipos_cate = bud.getInt("CatePos");
	      // The language string must be numeric; if it is not, Integer.valueOf throws here and
	      // onCreate fails before the worker starts.
	      milang = Integer.valueOf(m_xmlUserdata.get_xml_lang());
	      File file_dir = getFilesDir();
		  // Rebuilding the path from the parent directory and the directory name gives the files
		  // directory itself, so install.xml is stored directly inside it.
		  mstrXMLInstallFilePath = file_dir.getParent() + File.separator +  file_dir.getName();		
		  mstrXMLInstallFullFileName = mstrXMLInstallFilePath + "/" + mstrXMLInstallFileName;
		  // The dialog opens before the worker starts and is closed in the worker's finally block,
		  // whether the load succeeds or fails.
		  ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
          // The file and network I/O runs on this thread so that the main thread is never blocked
          // while the list loads.
          Thread mthread = new Thread()  
	      	  {  
				   public void run()  
				   {    
					   try
					   {
						   // Use the cached install list if present, otherwise fetch it from the server and cache it
						   // (not an empty list, which is also what a failed fetch gives)
						   File f = new File(mstrXMLInstallFullFileName);
						   if(f.exists())
						   {
							   // If the cached file can't be parsed, getLocalInstallXML deletes it
							   // and returns an empty list, so this run shows no rows but the next
							   // launch fetches the list from the server again.
							   mlt_xmlAppList_all = getLocalInstallXML(mstrXMLInstallFullFileName);
						   }
						   else
						   {
							   mlt_xmlAppList_all = new ArrayList<xmlAppList>();
							   // The reply is an empty list on a non-200 status or on any
							   // exception, and the size check below then skips caching.
							   mlt_xmlAppList_all = getAppListXML(mstrServerPath + "already_item.php");
							   if(mlt_xmlAppList_all.size() > 0)
								   WriteInstallXMLToFile(mstrXMLInstallFullFileName);
						   }
						   // This must run after mlt_xmlAppList_all is assigned, because it reads
						   // that list to build the filtered list.
						   getUpdateList();
						   mlt_xmlCategory = Engine.g_lt_xmlCategory;
				           mstr_ary_menu = Engine.g_str_ary_menu;
				           mstrMarquee = Engine.g_strMarquee;
						   // If anything above throws, this message is never sent, so the adapters
						   // are never attached and the screen stays empty apart from the closed
						   // dialog.
						   Message message = new  Message();     
				           message.what = MSG_UPDATE_CREATE; 
				           UI_Handler.sendMessage(message);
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
	      	  };  
	       mthread.start();
	      DisplayMetrics dm = new DisplayMetrics();
	      // The width is read on the main thread; getView reads m_idmw only when rows are drawn,
	      // which happens after the handler has attached the adapter.
	      getWindowManager().getDefaultDisplay().getMetrics(dm);
	      m_idmw = dm.widthPixels;
	      m_idmh = dm.heightPixels;
	      mlistv_unupdate.setOnItemClickListener(new AdapterView.OnItemClickListener()
	      {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
				{
					// The position indexes the filtered list, the same list the adapter draws, so
					// row n opens the nth app that needs updating.
					xmlAppList item_xmlAppList = mlt_xmlAppList_unupdate.get(position);
					CallAppUpdate(item_xmlAppList.get_xml_item_no());
				} 
	        	  
	      });
	 	  // The home button, the search button and both galleries all finish this activity with
	 	  // RESULT_OK and a ReturnFunction code: 0 for home, 1 for search, 2 for a category tap
	 	  // and 3 for a menu tap; the gallery taps also send the tapped Position.
	 	  miBtnHome.setOnClickListener(new View.OnClickListener() 
	 	  {
	             public void onClick(View v) 
	             {
	                  Intent intent = new Intent();  
	     			  intent.setClass(AppUpdateListActivity.this, MainPhoneActivity.class);  
	     				 Bundle bundle = new Bundle();  
	     				 bundle.putInt("ReturnFunction", 0);  
	     				 intent.putExtras(bundle);  
	     				setResult(RESULT_OK, intent);  
	     				finish();  
	             }
	      }); 
		  miBtnSearch.setOnClickListener(new View.OnClickListener() 
		  {
		       public void onClick(View v) 
		       {
		    	   Intent intent = new Intent();  
	     			  intent.setClass(AppUpdateListActivity.this, MainPhoneActivity.class);  
	   				 Bundle bundle = new Bundle();  
	   				 bundle.putInt("ReturnFunction", 1);  
	   				 intent.putExtras(bundle);  
	   				setResult(RESULT_OK, intent);  
	   				finish(); 
		       } 
		  });
		  // The position is taken from the gallery itself, so it indexes mlt_xmlCategory in the
		  // order the adapter draws it.
		  mGaly_Category.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		  {
		      public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		      {
		    	  Intent intent = new Intent();  
	     		  intent.setClass(AppUpdateListActivity.this, MainPhoneActivity.class);  
	   				 Bundle bundle = new Bundle();  
	   				 bundle.putInt("ReturnFunction", 2);
	   				 bundle.putInt("Position", position);
	   				 intent.putExtras(bundle);  
	   				setResult(RESULT_OK, intent);  
	   				finish();  
		      } 
		  });
		  mGaly_Menu.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		  {
		      public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		      {
		    	  Intent intent = new Intent();  
	     		  intent.setClass(AppUpdateListActivity.this, MainPhoneActivity.class);  
	   				 Bundle bundle = new Bundle();  
	   				 bundle.putInt("ReturnFunction", 3);  
	   				 bundle.putInt("Position", position);
	   				 intent.putExtras(bundle);  
	   				setResult(RESULT_OK, intent);  
	   				finish();  
		      } 
		  });
		  // The selection stops at the last item: with 5 categories and item 4 selected, the click
		  // does nothing; getSelectedItemPosition returns -1 with no selection, which moves the
		  // selection to 0.
		  miBtnLeft_t.setOnClickListener(new View.OnClickListener() 
		  {
		       public void onClick(View v) 
		       {
		    	   int icount = mGaly_Category.getCount();
		    	   int isel = mGaly_Category.getSelectedItemPosition();
		    	   if(isel < (icount - 1))
		    	   {
		    		   mGaly_Category.setSelection(isel + 1); 
		    	   }
		       } 
		  }); 
		  // The selection stops at the first item, so a click with position 0 selected does
		  // nothing.
		  miBtnRight_t.setOnClickListener(new View.OnClickListener() 
		  {
		       public void onClick(View v) 
		       {
		    	   int isel = mGaly_Category.getSelectedItemPosition();
		    	   if(isel > 0)
		    	   {
		    		   mGaly_Category.setSelection(isel - 1);  
		    	   }
		       } 
		  }); 
		  miBtnLeft_b.setOnClickListener(new View.OnClickListener() 
		  {
		       public void onClick(View v) 
		       {
		    	   // This uses the same bounds as the category arrows, but applies them to the
		    	   // menu gallery.
		    	   int icount = mGaly_Menu.getCount();
		    	   int isel = mGaly_Menu.getSelectedItemPosition();
		    	   if(isel < (icount - 1))
		    	   {
		    		   mGaly_Menu.setSelection(isel + 1); 
		    	   }
		       } 
		  }); 
		  miBtnRight_b.setOnClickListener(new View.OnClickListener() 
		  {
		       public void onClick(View v) 
		       {
		    	   int isel = mGaly_Menu.getSelectedItemPosition();
		    	   if(isel > 0)
		    	   {
		    		   mGaly_Menu.setSelection(isel - 1);  
		    	   }
		       } 
		  }); 
	}
    //####################################################################################################
    private void getUpdateList()
    {
    	// A new list is built on every call, so calling this again replaces the earlier result;
    	// the items keep their order from the full list.
    	int icount = mlt_xmlAppList_all.size();
    	mlt_xmlAppList_unupdate = new ArrayList<xmlAppList>();
	    
	    for(int i = 0; i < icount; i++)
	    {
	    	xmlAppList item_xmlAppList = mlt_xmlAppList_all.get(i);
	    	String strpackageName = item_xmlAppList.get_xml_package_name();
	    	String strversionCode = item_xmlAppList.get_xml_item_ver();
			// The listed version is compared as a string against the installed versionCode, so
			// "12" matches 12 but "012" does not.
			boolean bupdated = CheckUpdate(strpackageName, strversionCode);
			if(bupdated)
			{
				mlt_xmlAppList_unupdate.add(item_xmlAppList);
			}
	    }
    }
  //##############################################################################################################################
    // Returns true when the installed package's version code differs from the given one
    private boolean CheckUpdate(String str_packagename, String str_verioncode)
    {
		// A package that isn't installed counts as not needing an update, so it never appears in
		// the list.
		PackageManager pm = getPackageManager();
    	PackageInfo apk_packageInfo;
    	String strlocal_versioncode;
		boolean bApp_updated = false;
			
    	try
    	{
    		// The GET_ACTIVITIES flag also fills in the activity list, but only versionCode is
    		// read from the result.
    		apk_packageInfo = pm.getPackageInfo(str_packagename, PackageManager.GET_ACTIVITIES);
	    	strlocal_versioncode = String.valueOf(apk_packageInfo.versionCode);
	    	// Any difference sets the flag, whatever its direction: listed "5" with installed 7
	    	// gives true, and listed "7" with installed 7 gives false.
	    	if(str_verioncode.equals(strlocal_versioncode) == false)
	 		{
	    		bApp_updated = true;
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
    //####################################################################################################
    public class AppAdapterList_UnUpdate extends BaseAdapter
	{
	    /**
	     * The host activity supplies the application context for ImageLoader and is passed to
	     * every DisplayImage call.
	     */
	    private Activity activity;
	    
	    public ImageLoader imageLoader; 
	    
	    //###############################################################################################################
	    public AppAdapterList_UnUpdate(Activity hostActivity) 
	    {
	        activity = hostActivity;
	        // Each adapter gets its own ImageLoader, and the handler creates a new adapter each
	        // time MSG_UPDATE_CREATE is handled.
	        imageLoader = new ImageLoader(activity.getApplicationContext());
	    }
	    //###############################################################################################################

		@Override
		public int getCount() 
		{
			// The count is 0 until the worker has built the filtered list, so an adapter attached
			// early draws no rows.
			return (mlt_xmlAppList_unupdate != null && mlt_xmlAppList_unupdate.size() > 0) ? mlt_xmlAppList_unupdate.size() : 0; 
		}
		//###############################################################################################################
		
		@Override
		public Object getItem(int position) 
		{
			// getItem returns the position, not the item; code that needs the data reads
			// mlt_xmlAppList_unupdate directly, as the row click does.
			return position;
		}
		//###############################################################################################################
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		//###############################################################################################################
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			String str_appname = "", str_companyname = "", str_xml_price = "", str_xml_rating = "", strImgURL = "";
			// A new row is inflated on every call, so convertView is returned only if an exception
			// occurs before inflation finishes.
			View v = convertView;
			try 
			{
				 xmlAppList item_xmlAppList = mlt_xmlAppList_unupdate.get(position);
				 LayoutInflater vi = (LayoutInflater) AppUpdateListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v = vi.inflate(R.layout.row_installed_app, null);
				 // Alternate row background colours
				 if(position%2==0)
	      		 {
					 v.setBackgroundColor(0xFFDCDDDD);
			     }
			     else
			     {
			    	v.setBackgroundColor(0xFFEFEFEF); 
			     }
				 final ImageView imgvAppIcon = (ImageView) v.findViewById(R.id.id_imgv_appicon);
				 TextView txtvappname = (TextView) v.findViewById(R.id.id_txtv_appname);
				 TextView txtvappcompany = (TextView) v.findViewById(R.id.id_txtv_company);
				 TextView txtvappprice = (TextView) v.findViewById(R.id.id_txtv_price);
				 RatingBar ratingbar_app = (RatingBar) v.findViewById(R.id.id_ratingBar_apprating);
				 TextView txtvinstalldate = (TextView) v.findViewById(R.id.id_txtv_install_date);
				 String str_imgs = item_xmlAppList.get_xml_img_s();
	    		 // Relative image paths are resolved against the server URL
	    		 if(str_imgs.indexOf("http") == -1)
				 {
					 // A path without "http" is appended to the server URL; one containing "http"
					 // anywhere is used as it is.
					 strImgURL = mstrServerPath + str_imgs;
				 }
				 else
				 {
					 strImgURL = str_imgs;
				 }
				 imgvAppIcon.setTag(strImgURL);
	        	 imageLoader.DisplayImage(strImgURL, activity, imgvAppIcon);
	        	 // The icon's maximum width is a fifth of the screen width: a 720-pixel screen
	        	 // gives 144.
	        	 int iwidth = m_idmw / 5;
			     imgvAppIcon.setMaxWidth(iwidth);
			     imgvAppIcon.setScaleType( ImageView.ScaleType.FIT_CENTER );
				 String str_xml_appname = item_xmlAppList.get_xml_item_name();
				 // Names longer than 18 characters are cut to their first 15 plus "...", so a
				 // 20-character name shows as 18 characters; a name of exactly 18 characters is
				 // kept whole.
				 if(str_xml_appname.length() > 18)
				 {
					str_appname = str_xml_appname.substring(0, 15) + "...";
				 }
				 else
				 {
					str_appname = str_xml_appname; 
				 }
				txtvappname.setText(str_appname);
				String str_xml_companyname = item_xmlAppList.get_xml_author_name();
				if(str_xml_companyname.length() > 18)
				{
				
					str_companyname = str_xml_companyname.substring(0, 15) + "...";
				}
				else
				{
					str_companyname = str_xml_companyname;
		    	}
				txtvappcompany.setText(str_companyname);
				// The price column follows milang, using the same mapping as the field comment
				// above.
				if(milang == 2)
	            {
					str_xml_price = item_xmlAppList.get_xml_price_chs();
	            } 
	            else if(milang == 3)
	            {
	            	str_xml_price = item_xmlAppList.get_xml_price_eng();
	            }
	            else
	            {
	            	str_xml_price = item_xmlAppList.get_xml_price_cht();
				}
				// Only the exact string "0" shows the free label; any other value, including
				// "0.00", shows the price label followed by the raw string.
				if(str_xml_price.equals("0"))
				{
					txtvappprice.setText(getResources().getString(R.string.str_free));
				}
				else
				{
					txtvappprice.setText(getResources().getString(R.string.str_price) +  str_xml_price);
				}
				str_xml_rating = item_xmlAppList.get_xml_score();
    			// A non-numeric score throws here, which skips the rating and install date; the
    			// empty catch below then returns the row partly filled.
    			float fRating = Float.parseFloat(str_xml_rating);
    			ratingbar_app.setRating(fRating);
    			txtvinstalldate.setText(getResources().getString(R.string.str_install_date) + 	" " +  item_xmlAppList.get_xml_install_date());
			} 
			catch (Exception e) 
			{
				
			}
			return v;
		}
		//###############################################################################################################
		
		public float getScale(boolean focused, int offset) 
	    {
	        /* Formula: 1 / (2 ^ offset) */
	        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	    }
		//###############################################################################################################    
	} 
	//###############################################################################################################  
	//###############################################################################################################
	//####################################################################################################
    public class GalleryCategoryAdapter extends BaseAdapter 
    {
      public GalleryCategoryAdapter(Context context) 
      {
    	  myContext = context; 
      }
      //################################################
      
      public int getCount() 
      {
    	  // The count is 0 while the category list is null, which it is until the worker copies
    	  // Engine.g_lt_xmlCategory.
    	  return (mlt_xmlCategory != null && mlt_xmlCategory.size() > 0) ? mlt_xmlCategory.size() : 0;
      } 
      //################################################

      public Object getItem(int position) 
      {
    	  return position;
      } 
      //################################################

      public long getItemId(int position) 
      {
    	  return position;
      } 
      //################################################
      
      public float getScale(boolean focused, int offset) 
	  {
	        /* Formula: 1 / (2 ^ offset) */
	        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	  } 
	  //###############################################################################################################
      
      public View getView(int position, View convertView, ViewGroup parent) 
      {
    	  View v = convertView;
    	  try
    	  {
    		  LayoutInflater vi = (LayoutInflater) AppUpdateListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                 
              // Like the list adapter, this inflates a new view for each call instead of reusing
              // convertView.
              v = vi.inflate(R.layout.row_category, null);
              TextView txtvcategory = (TextView) v.findViewById(R.id.id_txtv_category);
              xmlCategory item_xmlCategory = mlt_xmlCategory.get(position);
              txtvcategory.setText(item_xmlCategory.get_xml_cate_name());
    	  }
    	  catch(Exception e)
    	  {
    		  
    	  }
    	  return v;
      }
      //################################################
      
      private Context myContext; 
    }
	//####################################################################################################
  //####################################################################################################
      public class GalleryMenuAdapter extends BaseAdapter 
      {
        public GalleryMenuAdapter(Context context) 
        {
      	  myContext = context; 
        }
        //################################################
        
        public int getCount() 
        {
      	  // No null check is made here; this adapter is created only in UI_Handler, after the
      	  // worker has copied Engine.g_str_ary_menu.
      	  return mstr_ary_menu.length;
        } 
        //################################################

        public Object getItem(int position) 
        {
      	  return position;
        } 
        //################################################

        public long getItemId(int position) 
        {
      	  return position;
        } 
        //################################################
        
        public float getScale(boolean focused, int offset) 
  	  {
  	        /* Formula: 1 / (2 ^ offset) */
  	        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
  	  } 
  	  //###############################################################################################################
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
      	  View v = convertView;
      	  try
      	  {
      		  LayoutInflater vi = (LayoutInflater) AppUpdateListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                 
                // The menu reuses the category row layout but overrides its text colour to opaque
                // black and its size to 16 sp.
                v = vi.inflate(R.layout.row_category, null);
                TextView txtvmenu = (TextView) v.findViewById(R.id.id_txtv_category);
                txtvmenu.setText(mstr_ary_menu[position]);
                txtvmenu.setTextColor(0xFF000000);
                txtvmenu.setTextSize(16);
      	  }
      	  catch(Exception e)
      	  {
      		  
      	  }
      	  return v;
        }
        //################################################
        
        private Context myContext; 
      }
	//####################################################################################################
	//####################################################################################################
    Handler UI_Handler = new Handler() 
	{  

    	
		@Override  
		public void handleMessage(Message msg)
		{     
			// The handler is created when the activity is constructed on the main thread, so this
			// code runs there and may touch views.
			switch (msg.what)
			{       
				case MSG_UPDATE_CREATE:
				{  
					// The adapters are created only now, after the worker has filled every list
					// they read.
					m_adapterlist_App_UnUpdate = new AppAdapterList_UnUpdate(AppUpdateListActivity.this);
					mlistv_unupdate.setAdapter(m_adapterlist_App_UnUpdate);
					int iunupdate = mlt_xmlAppList_unupdate.size();
					// The label shows the number of apps whose installed version differs from the
					// listed one.
					mtxtv_unupdatecount.setText(String.valueOf(iunupdate));
					m_adapter_category = new GalleryCategoryAdapter(AppUpdateListActivity.this);
			  		mGaly_Category.setAdapter(m_adapter_category);
			  		// The galleries' starting selections come from the MenuPos and CatePos extras
			  		// read in onCreate.
			  		mGaly_Category.setSelection(mipos_cate);
					m_adapter_menu = new GalleryMenuAdapter(AppUpdateListActivity.this);
					mGaly_Menu.setAdapter(m_adapter_menu );
					mGaly_Menu.invalidate();
					mGaly_Menu.setSelection(mipos_menu);
					mTxtvMessage.setText(mstrMarquee);
					mTxtvMessage.invalidate();
				}  
				break;  
			}     
			super.handleMessage(msg); 
		}  
	}; 
	//####################################################################################################
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  	{
  	} 
 	//####################################################################################################
  	private void CallAppUpdate(String strAppID)
  	{
  		Intent intent = new Intent();
		Bundle bud = new Bundle();
		// The item number from the list is sent as the "AppID" extra, which AppDetailsActivity
		// reads.
		bud.putString("AppID", strAppID);
		intent.setClass(AppUpdateListActivity.this, AppDetailsActivity.class);
		intent.putExtras(bud);   
		startActivity(intent);
  	}
  //###############################################################################################  	
 	private void SetObjict()
	{
		// These lookups return null if the layout set in onCreate lacks any of these ids, and the
		// listeners set later would then throw.
		miBtnHome = (ImageButton)findViewById(R.id.id_ibtn_home);
		miBtnSearch = (ImageButton)findViewById(R.id.id_ibtn_search);
		mGaly_Category = (Gallery)findViewById(R.id.id_galy_category2);
		mGaly_Menu = (Gallery)findViewById(R.id.id_galy_menu);
        mTxtvMessage = (TextView)findViewById(R.id.id_txtv_message);
        miBtnLeft_t	= (ImageButton)findViewById(R.id.id_ibtn_arrow_l); 
        miBtnRight_t = (ImageButton)findViewById(R.id.id_ibtn_arrow_r);  
        miBtnLeft_b	= (ImageButton)findViewById(R.id.id_ibtn_menuarrow_l); 
	    miBtnRight_b = (ImageButton)findViewById(R.id.id_ibtn_menuarrow_r);  
	    mtxtv_unupdatecount = (TextView)findViewById(R.id.id_txtv_unupdatecount);
	    mlistv_unupdate = (ListView)findViewById(R.id.id_listv_unupdate);
	}
	//###############################################################################################  	
    private List<xmlAppList> getAppListXML(String path)
	{
    	// An empty list is returned on a non-200 status or on any exception, and the caller treats
    	// an empty list as nothing to cache.
    	List<xmlAppList> data = new  ArrayList<xmlAppList>();
    	final HttpPost httpRequest = new HttpPost(path); 
    	List<NameValuePair> params = new ArrayList<NameValuePair>(); 
 		
 		// These five fields are sent with every request; the device fields below are added only
 		// when Engine.g_bgpschange is set.
 		params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site())); 
 		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id())); 
 		params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd())); 
 		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang())); 
 		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
 		// Device details are only sent once after a change
 		if(Engine.g_bgpschange) 
 		{
 			params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand())); 
 			params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model())); 
 			params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver())); 
 			params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w())); 
 			params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
 			params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
 			params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
 			params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));
 			// Clearing the flag means later requests leave out the device fields until something
 			// sets Engine.g_bgpschange to true again.
 			Engine.g_bgpschange = false;
 		}
 		// The request asks for up to 300 records, starting from record 1.
 		params.add(new BasicNameValuePair("records", "300")); 
 		params.add(new BasicNameValuePair("st_recno", "1")); 

 		try 
 		{ 
 			// The form is URL-encoded as UTF-8, so non-ASCII user data is sent intact.
 			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
 			final DefaultHttpClient httpclient = new DefaultHttpClient();   
 	        final HttpResponse httpResponse = httpclient.execute(httpRequest); 
 	        if(httpResponse.getStatusLine().getStatusCode() == 200)
 	        {
 	        	SAXParserFactory spf = SAXParserFactory.newInstance(); 
 		        SAXParser sp = spf.newSAXParser(); 
 		        XMLReader xr = sp.getXMLReader(); 
 		        // The install handler collects the items and a status value from the XML stream as
 		        // it is parsed.
 		        xmlAppListInstallHandler mThdl = new xmlAppListInstallHandler();  
 		        xr.setContentHandler(mThdl); 
 		        xr.parse(new InputSource(httpResponse.getEntity().getContent()));  
 		        data = mThdl.getImstalldData();  
 		        int istatus = Integer.valueOf(mThdl.getStatus()).intValue();
 	        }
 	        // A new client is created for each call, and shutting down its connection manager
 	        // releases its connections.
 	        httpclient.getConnectionManager().shutdown();
 		}  
 		catch (Exception e) 
 		{  
 	        
 		} 
        return data; 
	}
    //#################################################################################################################
  //##########################################################################
  	public static Bitmap getHttpBitmap(String imgurl) 
  	{  
        // The download blocks the calling thread until it completes, so callers must not run this
        // on the main thread.
        Bitmap imgbitmap = null;  
        URL ImgFileUrl = null;  
        
        try 
        {  
        	// A malformed URL returns null immediately, without opening any connection.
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
        	// A connect timeout of 0 means the connection waits with no time limit.
        	conn.setConnectTimeout(0);  
        	conn.setDoInput(true);  
        	conn.connect();  
        	InputStream is = conn.getInputStream();  
        	// decodeStream returns null when the bytes aren't a decodable image; an IOException
        	// also leaves the result null.
        	imgbitmap = BitmapFactory.decodeStream(is);  
        	is.close();  
        }  
        catch (IOException e) 
        {  
        	e.printStackTrace();  
        }  

        return imgbitmap;  
  	}  
  //############################################################################################################
  	
  //######################################################################################################################
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody)
	{
		if(bshow)
		{
			// The dialog is created and shown in a single call; the indeterminate flag is cleared
			// only after it is already on screen.
			mProgsDlg = ProgressDialog.show(this, strTitle, StrBody, true);
			mProgsDlg.setIndeterminate(false);  
		}
		else
		{
			// dismiss needs the dialog from a prior show call; onCreate always shows it before
			// starting the worker, which closes it here.
			mProgsDlg.dismiss();
			mProgsDlg = null;
		}
	}
	//########################################################################################
	private List<xmlAppList> getLocalInstallXML(String path)
	{
		 // The parse uses xmlAppListHandler, which reads the format written by
		 // WriteInstallXMLToFile; the result is empty if the parse fails.
		 List<xmlAppList> data = new  ArrayList<xmlAppList>(); 
		 try 
		 {
			 
			 File fxml = new File(path);
		     SAXParserFactory spf = SAXParserFactory.newInstance(); 
		     SAXParser sp = spf.newSAXParser(); 
		     xmlAppListHandler mVhdl = new xmlAppListHandler();  
		     sp.parse(fxml, mVhdl); 
		     data = mVhdl.getParsedData(); 
		 } 
		 catch (Exception e)
		 { 
			 // An unreadable file is dropped, so the next load fetches the list from the server again
			 new File(path).delete();
		 } 
		 return data;
	}
	//########################################################################################
	private boolean WriteInstallXMLToFile(String strFileName)
	{
		 // Any existing file is deleted first, and the whole list is then written out again.
		 File f = new File(strFileName);
		 if(f.exists())
		 {
			 f.delete();
		 }
		 File fxml = new File(strFileName);
		 try 
		 { 
			 FileWriter fwxml = new FileWriter(fxml);
			 xmlAppList xml_itemApp;
			 // The whole document is built in memory as one string before anything is written to
			 // disk.
			 String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
			 // The root element is named removed, and each item becomes one itemlist element with
			 // fourteen child elements.
			 strxml += "<removed> \n";
			 int icount = mlt_xmlAppList_all.size();
			 for(int i = 0; i < icount; i++)
			 {
				 xml_itemApp = mlt_xmlAppList_all.get(i);
				 strxml += "<itemlist> \n";
				 // htmlEncode escapes characters such as &, < and > so that item text cannot break
				 // the markup.
				 strxml += "<item_no>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_no()) + "</item_no> \n";
				 strxml += "<item_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_name()) + "</item_name> \n";
				 strxml += "<item_ver>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver()) + "</item_ver> \n";
				 strxml += "<img_s>" + TextUtils.htmlEncode(xml_itemApp.get_xml_img_s()) + "</img_s> \n";
				 strxml += "<downloads>" + TextUtils.htmlEncode(xml_itemApp.get_xml_downloads()) + "</downloads> \n";
				 strxml += "<score>" + TextUtils.htmlEncode(xml_itemApp.get_xml_score()) + "</score> \n";
				 strxml += "<author>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author()) + "</author> \n";
				 strxml += "<author_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author_name()) + "</author_name> \n";
				 strxml += "<pay_soft>" + TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft())+ "</pay_soft> \n";
				 strxml += "<price_cht>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht())+ "</price_cht> \n";
				 strxml += "<price_chs>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs())+ "</price_chs> \n";
				 strxml += "<price_eng>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng())+ "</price_eng> \n";
				 strxml += "<package_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_package_name())+ "</package_name> \n";
				 strxml += "<install_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_install_date()) + "</install_date> \n";
				 strxml += "</itemlist> \n";
			 } 
			 strxml += "</removed> \n";
			 // The string is written in one call; FileWriter uses the default charset, which is
			 // UTF-8 on Android and matches the header.
			 fwxml.write(strxml);
			 fwxml.close();
		 } 
		 catch (Exception e)
		 { 
			 // Any failure returns false, and onCreate ignores the result, so a failed write only
			 // means the next launch fetches the list again.
			 return false;
		 } 
		 return true;
	}
	//########################################################################################
}
