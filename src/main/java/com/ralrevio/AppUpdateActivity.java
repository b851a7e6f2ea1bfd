/*
 * Shows one store item's details and reviews, and lets the user download and install it, post a
 * review or remove it. onCreate reads the item id from the launching intent, fetches the detail
 * and comment XML from the server by form POST, fills the views and wires three buttons. Installs
 * and uninstalls go through system activities started for a result; onActivityResult then checks
 * the package state and reports the install or removal to the server on a background thread.
 * Removed items are also kept in a local uninstall.xml list, which is read and rewritten whole.
 * The item id, package name, server path and detail object are shared through static Engine
 * fields.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AppUpdateActivity extends Activity{
	private Engine mEngine;
	private ImageView mimgvAppIcon;
	private TextView mtxtvAppName;
	private TextView mtxtvAppCompany;
	private TextView mtxtvAppPrice;
	private RatingBar mratingbar_app;
	private TextView mtxtvDownloadTimes;
	private Button mBtnRemove;
	private ListView mListViewReviews;
	private ReviewsAdapterList mReviewsAdapter;
	private Button mBtnUpdate;
	private Button mBtnComment;
	
	/**
	 * Account and device values copied from Engine at creation; every server request below sends
	 * them as form fields.
	 */
	private xmlUser m_xmlUserdata;
	/**
	 * Comments for the reviews list; null when the comment request threw, which the adapter treats
	 * as zero rows.
	 */
	private List<xmlComment> mlt_xmlComment;
	private xmlAppDetail mxml_appdetail;
	private String mstrServerPath = "";
	private String mstrXMLRemovedFileName = "uninstall.xml";
	private String mstrXMLRemovedFilePath = "";
	/**
	 * Full path of uninstall.xml inside the app's files directory, set in onCreate and set again
	 * in onActivityResult.
	 */
	private String mstrXMLRemovedFullFileName;
	/**
	 * In-memory copy of the removed-items file; ReportLocalRemovedXML loads it fresh and
	 * WriteRemovedXMLToFile writes it out whole.
	 */
	private List<xmlAppList> mlt_xmlAppList_removed;
	private String mstrAppID;
	/**
	 * Progress dialog for the download; null whenever no dialog is showing.
	 */
	public ProgressDialog mProgsDlg = null;
	/**
	 * Extension and name part for the download's temp file; the update button sets both before the
	 * download thread runs.
	 */
	private String  fileEx = "";
	private String	fileNa = "";
	private String strLocalDataFolde = "";
	/**
	 * Language code parsed from the user data; SetAppData uses it to pick which price field to
	 * show.
	 */
	private int milang = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);			
		this.setContentView(R.layout.app_update);
		
		mEngine=Engine.getInstance();
		

		Bundle bundle = this.getIntent().getExtras();			
		// The launching intent must carry an "AppID" string extra; getExtras() returns null when
		// there are no extras, and the call on bundle would then throw.
		mstrAppID = bundle.getString("AppID");
		m_xmlUserdata = Engine.g_xmlUserdata;
		mstrServerPath = this.getResources().getString(R.string.str_server_url);
		// Published statically because the removal and install reports read Engine rather than
		// this activity's fields.
		Engine.g_str_AppID  = mstrAppID;
		Engine.g_str_ServerPath  = mstrServerPath;
		strLocalDataFolde = Engine.downloadDir;
		// Integer.valueOf throws NumberFormatException if the stored language is not a plain
		// integer, before any view is bound.
		milang = Integer.valueOf(m_xmlUserdata.get_xml_lang());
		
		
		File ff = getFilesDir();
		// Parent, separator and name rebuild the files directory's own path, so the list lives at
		// <files dir>/uninstall.xml.
		mstrXMLRemovedFilePath = ff.getParent() + File.separator + ff.getName();
		mstrXMLRemovedFullFileName = mstrXMLRemovedFilePath + "/" + mstrXMLRemovedFileName;
		
		// Views must be bound before SetAppData fills them and before the listeners below are
		// attached.
		SetObjict();
		SetAppData();
		// Fetched on the calling thread before the adapter exists, so the adapter's first getCount
		// already sees the result.
		mlt_xmlComment = getCommentXML( mstrServerPath + "comment.php", mstrAppID);
		mReviewsAdapter = new ReviewsAdapterList(this);
		mListViewReviews.setAdapter(mReviewsAdapter);

		
		mBtnUpdate.setOnClickListener(new View.OnClickListener()         
		{			
			public void onClick(View v) 
			{ 
				// The dialog is shown on the UI thread before the worker starts, so the finally
				// block below always has one to dismiss.
				ShowProgressDlg(true,getResources().getString(R.string.str_progressdlg_title),getResources().getString(R.string.str_progressdlg_content));
				
				Thread mthread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{	
							String strURL = mstrServerPath + "download.php";
							// These name the temp file: with item id 42 it is created as temp42
							// plus random digits plus .apk in the download folder.
							fileEx = "apk";
							fileNa = mstrAppID;
							Engine.g_str_AppID  = mstrAppID;
							
							// Blocks this worker for the whole download; on success the file goes
							// to the installer, whose return reaches onActivityResult with request
							// code 1.
							getApkDataSourceHttpPost(strURL, mstrAppID);							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{							
							// Runs even when the download throws, so the dialog never outlives the
							// worker.
							ShowProgressDlg(false,"","");
						}
					}
				};				
				mthread.start();
				
				
			}});	
		
		mBtnComment.setOnClickListener(new View.OnClickListener()         
		{	
			public void onClick(View v) 
			{ 
				// The review screen gets only the item id, in the "AppID" extra.
				Intent intent = new Intent();
				Bundle bud = new Bundle();
	    		bud.putString("AppID", mstrAppID);	    		
	    		intent.setClass( AppUpdateActivity.this,PostReviewsActivity.class);
	    		intent.putExtras(bud); 
				startActivity(intent);		    		
			}});
		
		mBtnRemove.setOnClickListener(new View.OnClickListener()         
		{	
			public void onClick(View v) 
			{ 
				String strPackageName = Engine.g_str_PackageName;
				// Installed state picks the path: an installed package goes to the system
				// uninstaller with request code 2, handled in onActivityResult; a missing one is
				// reported as removed at once.
				boolean bInstall = CheckAppInstalled(strPackageName);
				if (bInstall)
				{
					Uri packageURI = Uri.parse("package:" + strPackageName);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					startActivityForResult(uninstallIntent, 2);
				}
				else
				{
					final String strURL = Engine.g_str_ServerPath + "uninstall.php";
					new Thread()
					{
						public void run()
						{
							// Network call kept off the UI thread; it reads the id from Engine,
							// not from mstrAppID.
							ReportRemoveApp(strURL, Engine.g_str_AppID);
						}
					}.start();
					// Recorded locally on the UI thread, whether or not the server report
					// succeeds.
					ReportLocalRemovedXML(mstrXMLRemovedFullFileName,Engine.g_str_AppID);
					Toast.makeText(AppUpdateActivity.this, "can't find " + strPackageName, Toast.LENGTH_LONG).show();	
				}
			}});
		
	}
	
	
	
	
	
	 
	
	/**
	 * Builds one row per comment from mlt_xmlComment, read on every call, so replacing that list
	 * changes what the next layout pass shows.
	 */
	public class ReviewsAdapterList extends BaseAdapter
	{
		
	    private Context myContext;
        
	    public ReviewsAdapterList(Context c)
	    {
	        myContext = c;
	    }
     
        public int getCount()
        {
        
        	int icount = 0;
            // A null list (failed request) and an empty one both give zero rows.
            if (mlt_xmlComment != null && mlt_xmlComment.size() > 0)
            {
            	icount = mlt_xmlComment.size();
            }
            return icount;
        }
     
        public Object getItem(int position)
        {
            // Returns the position itself, not the comment; code needing the data indexes
            // mlt_xmlComment directly.
            return position;
        }
     
        public long getItemId(int position)
        {
            return position;
        }
        
        
     
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView; 
            
            try
            {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated on every call, so convertView's contents are not reused.
				v = vi.inflate(R.layout.row_reviews, null);
				
				// Even and odd positions get different opaque backgrounds, striping the list.
				if ((position % 2) == 0)
				{
					v.setBackgroundColor(0xffe5edf8);
				}	
				else
				{
					v.setBackgroundColor(0xffffffff);
				}
				
				TextView txtvusername = (TextView)v.findViewById(R.id.id_txtv_username);  
	    		    TextView txtvcomment = (TextView)v.findViewById(R.id.id_txtv_reviews_title); 
	    		    TextView txtvdate =  (TextView)v.findViewById(R.id.id_txtv_date);    
	    		    RatingBar mratingbar_app_review =  (RatingBar)v.findViewById(R.id.id_ratingBar_comment);
	    			
	    			
	     
	            
	                xmlComment item_comment =mlt_xmlComment.get(position);
	                String str_xml_rating = item_comment.get_xml_score();
				    // Float.parseFloat throws on a missing or non-numeric score; the catch below
				    // then returns the row with name, comment and date still unset.
				    float fRating = Float.parseFloat(str_xml_rating);	    				    
				    mratingbar_app_review.setRating(fRating);
				    
				    txtvusername.setText(item_comment.get_xml_name());
				    txtvcomment.setText(item_comment.get_xml_comment());
				    
				    String strtime = item_comment.get_xml_date();				    
				    // The date field holds seconds since the epoch; multiplying by 1000 gives the
				    // milliseconds Timestamp expects, so 1500 becomes 1500000.
				    long ltime = Long.valueOf(strtime);
				    ltime = ltime * 1000;
				    Timestamp time_post = new Timestamp(ltime);
				    // Formatted in the device's default time zone, keeping only year, month and
				    // day.
				    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				    String strdate = df.format(time_post);
				    txtvdate.setText(strdate);
				 
	            
            }
            catch (Exception e)
            {
            }
          
            // Returned even after a failure inside the try, holding whatever fields were set
            // before it.
            return v;
     
        }
        
        
        /**
         * Halves per step of distance from zero in either direction: offset 0 gives 1, offset 1 or
         * -1 gives 0.5, offset 3 gives 0.125; Math.max keeps the result non-negative.
         */
        public float getScale(boolean focused, int offset) 
        {
            /* Formula: 1 / (2 ^ offset) */
            return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
        }
        
       
    }
	/**
	 * Returns true when the package manager knows the name; only NameNotFoundException turns it
	 * false.
	 */
	private boolean CheckAppInstalled(String strpackagename)
	{
		boolean bApp_install = true;
		PackageManager pm = getPackageManager();
		try
		{
			pm.getPackageInfo(strpackagename, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			bApp_install = false;
		}
		
		return bApp_install;
	}
	/**
	 * Request code 2 comes from the uninstall intent and any other code, here 1 from openApkFile,
	 * is treated as an install; the result code is ignored and the package's presence decides
	 * success.
	 */
	@Override     
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{         
		mEngine=Engine.getInstance();
		String strPackageName = Engine.g_str_PackageName;
		
		boolean bInstall = CheckAppInstalled(strPackageName);
		if (requestCode == 2)
		{
			final String strURL = Engine.g_str_ServerPath + "uninstall.php";
	        if (!bInstall)
	    	{
	 			
				// Rebuilt the same way as in onCreate before the local list is updated.
				File ff = getFilesDir();
				mstrXMLRemovedFilePath = ff.getParent() + File.separator + ff.getName();
				mstrXMLRemovedFullFileName = mstrXMLRemovedFilePath + "/" + mstrXMLRemovedFileName;
			
	 			
				// Written on the UI thread before the server report thread starts.
				ReportLocalRemovedXML(mstrXMLRemovedFullFileName,Engine.g_str_AppID);
				new Thread()
				{
					public void run()
					{
						ReportRemoveApp(strURL, Engine.g_str_AppID);
					}
				}.start();
	    	}
	 		else
	 		{
	 			Toast.makeText(AppUpdateActivity.this, "Remove application fail", Toast.LENGTH_LONG).show();
	 		}		
		}
		else
		{
			final String strURL = Engine.g_str_ServerPath + "install.php";
			
			// Only a package that is now present is reported to install.php; otherwise the user
			// sees a failure toast.
			if (bInstall)
	    	{
				new Thread()
				{
					public void run()
					{
						ReportInstall(strURL, Engine.g_str_AppID);
					}
				}.start();
	    	}
			else
			{
				Toast.makeText(AppUpdateActivity.this, "install app fail", Toast.LENGTH_LONG).show();
			}
			
			
			
		}
	}
	/**
	 * Adds the current item to the removed list at most once: it reloads the file, scans every
	 * entry for an item_no equal to strAppID, and rewrites the file only when none matched. A
	 * missing or unreadable file loads as an empty list, so the first removal creates the file.
	 */
	private void ReportLocalRemovedXML(String strLocalPath, String strAppID)
	{
		mlt_xmlAppList_removed = getLocalRemovedXML(strLocalPath);
		
		int icount = mlt_xmlAppList_removed.size();
		boolean badditem = true;
 		for (int i = 0; i < icount; i++)
		{
 			xmlAppList xml_itemApp = mlt_xmlAppList_removed.get(i);
 			String StrAppID_XML = xml_itemApp.get_xml_item_no();
 			boolean bin = strAppID.equals(StrAppID_XML);
 			if (bin)
 			{
 				badditem = false;
 			}
		}
 		if (badditem)
 		{
 			// The new entry copies listing fields from the detail object SetAppData published on
 			// Engine, so it describes the item this screen last loaded.
 			xmlAppDetail xml_appdetail_removed = Engine.g_xml_appdetail;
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
 			
 			
 			mlt_xmlAppList_removed.add(xml_item);
 			WriteRemovedXMLToFile(strLocalPath);
 		}
	}
	private void SetObjict()
	{
		mimgvAppIcon = ((ImageView) findViewById(R.id.id_imgv_appicon));
		mtxtvAppName = ((TextView) findViewById(R.id.id_txtv_appname));
		mtxtvAppCompany = ((TextView) findViewById(R.id.id_txtv_company));
		mtxtvAppPrice = ((TextView) findViewById(R.id.id_txtv_price));
		mratingbar_app =  ((RatingBar) findViewById(R.id.id_ratingBar_reviews));
		mtxtvDownloadTimes = ((TextView) findViewById(R.id.id_txtv_times));
		mBtnRemove = ((Button) findViewById(R.id.id_ibtn_remove));
		mListViewReviews = ((ListView) findViewById(R.id.id_lstv_reviewslist));
		mBtnUpdate = ((Button) findViewById(R.id.id_btn_update));
		mBtnComment = ((Button) findViewById(R.id.id_btn_comment));		     
	}
	
	private void SetAppData()
	{		
		// Blocks the calling thread, here the UI thread, for the network request.
		mxml_appdetail = getAppDetailXML(mstrServerPath + "detail.php", mstrAppID);
		// no reply from the store: there is no app to show, update or remove
		if (mxml_appdetail == null)
		{
			finish();
			return;
		}
		// Published before any button can be pressed, since the installed check and removal
		// reporting read these Engine fields.
		Engine.g_xml_appdetail = mxml_appdetail;
		Engine.g_str_PackageName = mxml_appdetail.get_xml_package_name();
		String strImgURL = ""; 
		
		String str_imgs = mxml_appdetail.get_xml_img_s();
		// A value without "http" anywhere is taken as relative to the server, so "icons/a.png"
		// becomes mstrServerPath plus "icons/a.png"; any value containing it is used as is.
		if (str_imgs.indexOf("http")  == -1)
		{
			strImgURL = mstrServerPath + str_imgs;
		}
		else
		{
			strImgURL = str_imgs;
		}
		
		
		mimgvAppIcon.setTag(strImgURL);
		new ImageLoader(getApplicationContext()).DisplayImage(strImgURL, this, mimgvAppIcon);
		mtxtvAppName.setText(mxml_appdetail.get_xml_item_name());
		mtxtvAppCompany.setText(mxml_appdetail.get_xml_author_name());
		
		String str_xml_price  = ""; 
		// Language 2 shows price_chs, 3 shows price_eng, and every other value shows price_cht.
		if (milang == 2)
		{
			str_xml_price = mxml_appdetail.get_xml_price_chs();
		}
		else if (milang == 3)
		{
			str_xml_price = mxml_appdetail.get_xml_price_eng();
		}
		else
		{
			str_xml_price = mxml_appdetail.get_xml_price_cht();
		}
		// Only the exact string "0" counts as free; "0.00" would be shown as a price.
		if (str_xml_price.equals("0"))
		{
			mtxtvAppPrice.setText(getResources().getString(R.string.str_free));
		}
		else
		{
			mtxtvAppPrice.setText(getResources().getString(R.string.str_price) + str_xml_price);
		}
		
		
		String str_xml_rating = mxml_appdetail.get_xml_score();
		// Float.parseFloat throws on a non-numeric score, and nothing here catches it.
		float fRating = Float.parseFloat(str_xml_rating);
		mratingbar_app.setRating(fRating);
		mtxtvDownloadTimes.setText("\u648c\u8116\ufffd\u981b\uf424\u6d3b\ufffd\ufffd " + mxml_appdetail.get_xml_downloads());		
	}
		
	
	/**
	 * Posts the user fields and item_no to detail.php and parses the reply with
	 * xmlAppDetailHandler. A non-200 reply returns the fresh empty xmlAppDetail, while any
	 * exception, network or parse, returns null, which SetAppData treats as no item.
	 */
	private xmlAppDetail getAppDetailXML(String strpath, String strAppID)
	{
		xmlAppDetail data = new xmlAppDetail();
        //1. 建构HttpPost对象
        HttpPost httpRequest =new HttpPost(strpath);
        //2. 使用NameValuePair来保存要传递的Post参数
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
        
        // Device and location fields go only with the first request after Engine.g_bgpschange is
        // set; clearing it here makes later requests, from any of these methods, omit them until
        // it is set again.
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
        // Paging values: start at record 1 and ask for up to 300.
        params.add(new BasicNameValuePair("records", "300"));
        params.add(new BasicNameValuePair("st_recno", "1"));
        params.add(new BasicNameValuePair("item_no", strAppID));       
        try
        {
            //3. 传入NameValuePair ,并使用正确的编码。
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            //4.发送请求并等待响应
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            
            
            //5. 若状态码为200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
            	SAXParserFactory spf=SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xmlAppDetailHandler mThdl = new xmlAppDetailHandler();                  
                xr.setContentHandler(mThdl);                 
                xr.parse(new InputSource(httpResponse.getEntity().getContent()));                   
                data = mThdl.getParsedData();
               
            }
        }
        catch(Exception e)
        {
            data = null;
        }

		
		
		return data;
	}
	
	
	
	/**
	 * Downloads and decodes an image on the calling thread; returns null when the connection fails
	 * with an IOException or the bytes do not decode as an image.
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
		}
		
		try 
		{ 
			HttpURLConnection conn = (HttpURLConnection) ImgFileUrl.openConnection();
			// A timeout of zero makes the connect wait without limit.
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
	 * Same request shape as getAppDetailXML, sent to comment.php. A non-200 reply gives an empty
	 * list and an exception gives null; the adapter shows no rows for either.
	 */
	private List<xmlComment> getCommentXML(String path, String strappid)
	{
		List<xmlComment> data = new ArrayList<xmlComment>();
        //1. 建构HttpPost对象
        HttpPost httpRequest =new HttpPost(path);
        //2. 使用NameValuePair来保存要传递的Post参数
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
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
        
        params.add(new BasicNameValuePair("item_no", strappid));
        params.add(new BasicNameValuePair("st_recno", "1"));
        params.add(new BasicNameValuePair("records", "300"));
        
        
        try
        {
            //3. 传入NameValuePair ,并使用正确的编码。
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            //4.发送请求并等待响应
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            
            
            //5. 若状态码为200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
            	SAXParserFactory spf=SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xmlCommentHandler mThdl = new xmlCommentHandler();                  
                xr.setContentHandler(mThdl);                 
                xr.parse(new InputSource(httpResponse.getEntity().getContent()));                   
                data = mThdl.getParsedData();
               
            }
        }
        catch(Exception e)
        {
            data = null;
        }

		
		
		return data;
	}
	
	/**
	 * Tells uninstall.php the item was removed, adding the current time as "date". Returns the
	 * status the handler parsed from a 200 reply, or an empty string for any other status or
	 * failure.
	 */
	private String ReportRemoveApp(String strpath, String strAppID)
	{
		String data = "";
        //1. 建构HttpPost对象
        HttpPost httpRequest =new HttpPost(strpath);
        //2. 使用NameValuePair来保存要传递的Post参数
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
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
        // Milliseconds here, unlike the seconds that comment dates are read as.
        long currentTimestamp = System.currentTimeMillis();
        String strdate = String.valueOf(currentTimestamp);
        params.add(new BasicNameValuePair("date", strdate));     
        try
        {
            //3. 传入NameValuePair ,并使用正确的编码。
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            //4.发送请求并等待响应
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            
            
            //5. 若状态码为200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
            	SAXParserFactory spf=SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xmlAppDetailHandler mThdl = new xmlAppDetailHandler();                  
                xr.setContentHandler(mThdl);                 
                xr.parse(new InputSource(httpResponse.getEntity().getContent()));                   
                data = mThdl.getStatus();
               
            }
        }
        catch(Exception e)
        {
        }
		
		
		return data;
	}
	
	/**
	 * Parses the local file with xmlAppListHandler; a missing file or parse error leaves the empty
	 * list, so callers never get null.
	 */
	private List<xmlAppList> getLocalRemovedXML(String path)
	{
		List<xmlAppList> data = new ArrayList<xmlAppList>();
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
			
		}
		return data;		
	}
	
	
	/**
	 * Replaces the file with the whole current mlt_xmlAppList_removed list, one itemlist element
	 * per entry; returns true only when the write completed.
	 */
	private boolean WriteRemovedXMLToFile(String strFileName)
	{
		boolean bCreate = false;
		
		
		File f = new File(strFileName);
		// Deleting first means the FileWriter starts an empty file, so none of the old content
		// survives even if the write below fails.
		if (f.exists())
		{
			f.delete();
		}
		  
		  
		  File fxml = new File(strFileName);
		  try
		  {
					  FileWriter fwxml = new FileWriter(fxml);
					  String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + " \n";
					  strxml = strxml + "<removed>" + " \n";
						  
						int icount = mlt_xmlAppList_removed.size();
						for (int i = 0; i < icount; i++)
						{
							xmlAppList xml_itemApp = mlt_xmlAppList_removed.get(i);
							strxml = strxml + "<itemlist>" + " \n";
							// htmlEncode escapes markup characters such as < and &, so item values
							// cannot break the element structure when the file is parsed again.
							strxml = strxml + "<item_no>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_no())+ "</item_no>" + " \n";
							strxml = strxml + "<item_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_name()) + "</item_name>" + " \n";
							strxml = strxml + "<item_ver>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver()) + "</item_ver>" + " \n";
							strxml = strxml + "<img_s>" + TextUtils.htmlEncode(xml_itemApp.get_xml_img_s()) + "</img_s>" + " \n";     
							strxml = strxml + "<downloads>" + TextUtils.htmlEncode(xml_itemApp.get_xml_downloads()) + "</downloads>" + " \n";
							strxml = strxml + "<score>" + TextUtils.htmlEncode(xml_itemApp.get_xml_score()) + "</score>" + " \n";       
							strxml = strxml + "<author>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author()) + "</author>" + " \n";        
							strxml = strxml + "<author_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author_name()) + "</author_name>" + " \n";
							strxml = strxml + "<pay_soft>" + TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft()) + "</pay_soft>" + " \n";
							strxml = strxml + "<price_cht>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht()) + "</price_cht>" + " \n";  
							strxml = strxml + "<price_chs>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs()) + "</price_chs>" + " \n";
							strxml = strxml + "<price_eng>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng()) + "</price_eng>" + " \n";                                                   
							strxml = strxml + "</itemlist>" + " \n"; 
						}
						strxml = strxml + "</removed>" + " \n";
    
						fwxml.write(strxml);
						fwxml.close();
						bCreate = true;					 
					} 
				catch (Exception e) 
				{
					
				}
		  return bCreate;
	}
	
	/**
	 * Showing stores the new dialog in mProgsDlg; hiding dismisses and clears it, so each hide
	 * must follow a show or dismiss() is called on null.
	 */
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody)
	{		
		if (bshow)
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
	 * Posts the user fields and item_no to download.php and, on a 200 reply, streams the body into
	 * a temp file in strLocalDataFolde, then opens it with the installer. Any failure, including a
	 * non-200 status, is swallowed and nothing is opened. fileNa and fileEx must be set before the
	 * call.
	 */
	private void getApkDataSourceHttpPost(String strpath, String str_itemno)
	{
        //1. 建构HttpPost对象
        HttpPost httpRequest =new HttpPost(strpath);
        //2. 使用NameValuePair来保存要传递的Post参数
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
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
        
        
        params.add(new BasicNameValuePair("item_no", str_itemno));
        
        try
        {
            //3. 传入NameValuePair ,并使用正确的编码。
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            //4.发送请求并等待响应
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            //5. 若状态码为200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
            	 HttpEntity entity = httpResponse.getEntity();
            	 InputStream is = entity.getContent();
            	 
            	 if (is == null) 
            	 {
                     throw new RuntimeException("stream is null");
                 }
            	 
            	 
            	 // Creates the download folder if needed; the result is not checked, so a missing
            	 // folder surfaces as an exception from createTempFile.
            	 bIfExistFolder(strLocalDataFolde);
            	 
            	 File file_dir = new File(strLocalDataFolde);
            	 // The "temp" prefix keeps the prefix at least three characters long, which
            	 // createTempFile requires even when fileNa is short or empty.
            	 File apkTempFile = File.createTempFile("temp" + fileNa, "." + fileEx, file_dir);
            	 
            	 
            	 // Marks the file for deletion when the VM exits; the installer is launched well
            	 // before that.
            	 apkTempFile.deleteOnExit();
            	 FileOutputStream fos = new FileOutputStream(apkTempFile);
            	 
            	 byte[] buf = new byte[128];
            	 int numread = 0;
            	 while (true) 
            	 {
                     numread = is.read(buf);
                     // read returns -1 at end of stream; copying stops there, moving 128 bytes at
                     // a time.
                     if (numread <= 0)
                     {
                           break;
                     }
                     fos.write(buf, 0, numread);
                }                           
                fos.close();
            	

                // The output stream is closed before the install intent is sent, so the installer
                // sees the complete file.
                openApkFile(apkTempFile);                
                   
                try 
                {
                    is.close();
                } 
                catch (Exception ex)
                {
                }

            }
        }
        catch(Exception e)
        {
        }		
		
	}
	/**
	 * Returns true when the folder already exists or mkdirs created it, false only when creation
	 * failed.
	 */
	private boolean bIfExistFolder(String strFolder)
	{
		boolean bReturn = false;

		File f = new File(strFolder);
		if (!f.exists())
		{//若資料夾不存在則創建
			if (f.mkdirs()) 
			{
				bReturn = true;
			}
		}
		else
		{
			bReturn = true;
		}
		return bReturn;
	}
	/**
	 * Opens the file with ACTION_VIEW and its MIME type; request code 1 makes onActivityResult
	 * treat the return as an install.
	 */
	private void openApkFile(File f)
	{
        Intent intent = new Intent();
        //设置intent的Action属性
           
        intent.setAction(Intent.ACTION_VIEW);
        //获取文件file的MIME类型
        String type = getMIMEType(f);
        //设置intent的data和Type属性。
        intent.setDataAndType(Uri.fromFile(f), type);
        //跳转
        startActivityForResult(intent, 1);
   }
	
	private String getMIMEType(File f) 
	 { 
	     String type="";
	     String fName=f.getName();
	     //获取后缀名前的分隔符"."在fName中的位置。
	     String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();
	     
	     /* 依扩展名的类型决定MimeType */
	     if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
	     		end.equals("xmf")||end.equals("ogg")||end.equals("wav")){ 
	         type = "audio"; 
	     }
	     else if(end.equals("3gp")||end.equals("mp4")){ 
	         type = "video"; 
	     }
	     else if(end.equals("jpg")||end.equals("gif")||end.equals("png") ||
	     		end.equals("jpeg")||end.equals("bmp")){ 
	         type = "image"; 
	     }
	     else if(end.equals("apk")){ 
	         type = "application/vnd.android.package-archive"; 
	     }
	     else{
	         type="*";
	     }
	     //如果无法直接打开，就跳出软件列表给用户选择 
	     if ( !end.equals("apk"))
	     {
	       type += "/*";	
	     }

	     return type; 
	 	}
	
	/**
	 * Same request as ReportRemoveApp, sent to install.php after onActivityResult finds the
	 * package installed; returns the parsed status or an empty string.
	 */
	private String ReportInstall(String strpath, String strAppID)
	{
		String data = "";
        //1. 建构HttpPost对象
        HttpPost httpRequest =new HttpPost(strpath);
        //2. 使用NameValuePair来保存要传递的Post参数
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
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
        long currentTimestamp = System.currentTimeMillis();
        String strdate = String.valueOf(currentTimestamp);
        params.add(new BasicNameValuePair("date", strdate));     
        try
        {
            //3. 传入NameValuePair ,并使用正确的编码。
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            //4.发送请求并等待响应
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            
            
            //5. 若状态码为200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
            	SAXParserFactory spf=SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xmlAppDetailHandler mThdl = new xmlAppDetailHandler();                  
                xr.setContentHandler(mThdl);                 
                xr.parse(new InputSource(httpResponse.getEntity().getContent()));                   
                data = mThdl.getStatus();
               
            }
        }
        catch(Exception e)
        {
        }
		
		
		return data;
	}
	

}
