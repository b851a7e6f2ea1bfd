/*
 * Runs as a background Android service for an app catalogue client. On creation it loads the
 * stored account, builds a device profile, logs in on a worker thread and arms three repeating
 * checks on main-thread Handlers. Each check posts form data to the configured server and parses
 * the XML reply with SAX handlers; the result becomes status-bar notifications, a self-update
 * download or a refreshed marquee string in Engine. Broadcasts from the app's own screens ask it
 * to download an APK and hand it to an install screen, to open the review screen, or to re-run the
 * checks at once. State is shared through static Engine fields and static fields here, and two XML
 * files under the app's files directory keep lists between runs.
 */
package com.ralrevio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import org.xml.sax.XMLReader;

/**
 * Setup in onCreate happens only when Engine.bservicerun is false, so a second creation while the
 * flag is still set registers no receivers and schedules nothing; onDestroy clears the flag for
 * the next start.
 */
public class RalrevioService extends Service {

	private Engine	mEngine;

	/**
	 * The three Handlers are built while the service object is constructed, which happens on the
	 * main thread, so their Runnables run there; each Runnable therefore only starts a worker
	 * thread for the network work and reschedules itself.
	 */
	private Handler handler_update = new Handler();
	private Handler	handler_webInstall = new Handler();
	private Handler	handler_3MMarketupdate = new Handler();

	/**
	 * Base URL from resources; every endpoint is formed by appending a script name such as
	 * "detail.php" to it, so the resource value must end with a path separator.
	 */
	private String	mstrServerPath = "";			// RalrevioServer URL
	/**
	 * Becomes true when a self-update download starts and keeps the download result afterwards, so
	 * after one successful self-update MarketUpdate starts no further download in this service
	 * instance, while a failed one is retried on the next run.
	 */
	private boolean	mbUpdate = false;				// Market Update
	private TelephonyManager telMgr = null;
	
	/**
	 * The install list file name; the full path is rebuilt in onCreate from the files directory,
	 * and the static fields keep it across service instances.
	 */
	private static String mstrXMLInstallFileName = "install.xml";
	private static String mstrXMLInstallFilePath = "";
	private static String mstrXMLInstallFullFileName = "";
	private SystemInstallReceiver mSysInstallReceiver;
	
	/**
	 * Profile whose fields fill every request; most work paths first replace it with
	 * Engine.g_xmlUserdata when that is set, so changes published there by other code are picked
	 * up.
	 */
	private xmlUser			m_xmlUser_device;
	/**
	 * Holds the user record parsed from the login reply.
	 */
	private xmlUser			m_xmlUser_web;
	private xmlAppDetail	mxml_appdetail;


	private boolean	runservice = false;
	private String 	mUID = "";
	private String	mPW = "";
	private SharedPreferences msp;

	private String	mstr_lang;
	private String	mstr_virtual_site = "";
	private String	mstr_resolution_w;
	private String	mstr_resolution_h;	
	
	private String mstrVer;										// Market SYS Version
	private String mstrAPKFeilFullName = "";
	/**
	 * Catalogue item number of this app itself, read from resources; MarketUpdate uses it to ask
	 * the server for its own latest version and download.
	 */
	private String mstrMarketAppID;
	/**
	 * Numeric app id of the install notification currently showing download progress; set by
	 * showInstallNotification and used by the download loop to update the same notification.
	 */
	int miappid;
	
	/**
	 * Install type taken from the last install broadcast and copied into the extras for
	 * SetInstallActivity; being static, concurrent requests share the latest value.
	 */
	private static int miInstallType = 0;
	/**
	 * Written by Login on worker threads and read by each timed check, so until a login succeeds
	 * the checks only retry the login.
	 */
	private static boolean blogin = false;
	
	/**
	 * Progress notification built by showInstallNotification and reused by
	 * getApkDataSourceHttpPost; while it is null the download loop reports no progress.
	 */
	private static Notification mnotif = null;
	private static NotificationManager m_nmdownload;
	
	
	/**
	 * Fixed repeat delays in milliseconds used after the first run when the server has not
	 * supplied a positive interval.
	 */
	private int miweb_installtime = 43200000; // 12 hour
	private int miapp_updatetime = 43200000; // 12 hour
	private int mi3mmarket_updatetime = 43200000; // 12 hour
	/**
	 * Interval in seconds taken from the already_item.php reply; when above 0 it replaces all
	 * three fixed delays, for example 600 gives 600000 ms between runs.
	 */
	private int miupdate_interval = 0;
	
	/**
	 * Items from the update-list reply that get a web-install notification; mlt_xmlAppList_all
	 * holds the installed list from the same reply or from install.xml.
	 */
	private List<xmlAppList> mlt_xmlAppList_ready;
	private List<xmlAppList> mlt_xmlAppList_all;
	/**
	 * In-memory copy of install.xml, loaded and extended by ReportInstallXML and written back by
	 * WriteInstallXMLToFile.
	 */
	private static List<xmlAppList> mlt_xmlAppList_Install;
	/**
	 * Marquee items after merging local and server lists with deleted entries removed;
	 * mlt_loccal_xmlMarquee is the merged list including deleted ones and is what gets saved.
	 */
	private List<xmlMarquee> mlt_xmlMarquee;
	private List<xmlMarquee> mlt_loccal_xmlMarquee;
	private List<xmlMarquee> mlt_web_xmlMarquee;

	/**
	 * Marquee file path, rebuilt on every CheckUserMsg call from the files directory.
	 */
	private String mstrXMLMarqueeFullFileName;
	private String mstrXMLMarqueeFileName = "flow_subtit.xml";
	private String mstrXMLMarqueeFilePath = "";
	
	private UpdateReceiver mreceiver;
	

	
	/**
	 * Returning null means no client can bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// UnUse
		return null;
	}

	/**
	 * Performs the one-time setup; nothing network-related starts unless a user id is stored.
	 */
	@Override
	public void onCreate() {
		mEngine = Engine.getInstance();
		Engine.setContex(RalrevioService.this);

		if (!Engine.bservicerun)
		{
			Engine.bservicerun = true;
			
			File file_dir = this.getFilesDir();
			// Recombines the parent and name of the files directory, so both XML files sit
			// directly inside it.
			mstrXMLInstallFilePath = file_dir.getParent() + File.separator + file_dir.getName();
			mstrXMLInstallFullFileName = mstrXMLInstallFilePath + "/" + mstrXMLInstallFileName;
			
			// For Update Broadcast
			mreceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ralrevio.service.install");
			filter.addAction("com.ralrevio.service.postreview");
			filter.addAction("com.ralrevio.service.allupdate");
			// Only senders holding the named permission can deliver these three actions to
			// mReceiver.
			registerReceiver(mreceiver, filter, "com.ralrevio.permission.BROADCAST", null);
			
			// For System Install
			mSysInstallReceiver = new SystemInstallReceiver();
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
	        intentFilter.addAction("android.intent.action.PACKAGE_INSTALL");   
	        // Package broadcasts carry a package: URI, so without the data scheme this filter
	        // would match none of them.
	        intentFilter.addDataScheme("package"); 
	        registerReceiver(mSysInstallReceiver, intentFilter); 
			

			mstrServerPath = getResources().getString(R.string.str_server_url);
			mstrMarketAppID = getResources().getString(R.string.str_marketid);
			Engine.g_str_ServerPath = mstrServerPath;
			
			// Must run before the user-id test below, since mUID is empty until the preferences
			// are read.
			getUserID();
			
			if (!mUID.equals(""))
			{
				// Builds m_xmlUser_device before Login, because Login reads every profile field
				// for its request.
				getUserDeviceData();
				
				// Login does HTTP I/O, which cannot run on the main thread, so it runs on its own
				// thread and stores the result in the static blogin.
				new Thread(){
					public void run(){
						blogin = Login();
					}
				}.start();
				
				// The first runs are staggered at 180000, 300000 and 480000 ms so the three checks
				// do not start together; later delays come from each Runnable.
				handler_webInstall.postDelayed(CheckWebInstall, 3 * 60 * 1000);
				handler_update.postDelayed(CheckAppUpdate, 5 * 60 * 1000);
				handler_3MMarketupdate.postDelayed(Check3MMarketUpdate, 8 * 60 * 1000);

				super.onCreate();
			}
		}
	}
	
	/**
	 * No per-start work; all setup is in onCreate, so repeated start requests change nothing.
	 */
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
	}
	
	/**
	 * Reads the stored id and password from private preferences; both default to "", which
	 * onCreate treats as no signed-in user, and a failure leaves the previous values.
	 */
	private void getUserID()
	{
		try
		{
	        msp = getSharedPreferences("magnatemarket", MODE_PRIVATE);
	        mUID = msp.getString("uid", "");
	        mPW = msp.getString("pw", "");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Collects device and locale data into a fresh xmlUser and publishes it to Engine; any
	 * exception is printed and leaves Engine.g_xmlUserdata unchanged.
	 */
	public void getUserDeviceData()
	{

		try
		{
			mstrServerPath = getResources().getString(R.string.str_server_url);
			m_xmlUser_device = new xmlUser();
			mstr_virtual_site = getResources().getString(R.string.str_virtual_site);
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			
			String strLang = conf.locale.getLanguage();
			// Maps the locale to a server language code: Chinese with country CN gives 2, any
			// other Chinese gives 1, English gives 3, everything else 1; for example zh_TW yields
			// "1".
			int ilang = 1;
			if (strLang.equals(Locale.CHINESE.getLanguage()))
			{
				if ( conf.locale.getCountry().equals(Locale.CHINA.getCountry()))
					ilang = 2;
				else
					ilang = 1;
			} 
			else
			{
				if ( strLang.equals(Locale.ENGLISH.getLanguage()))
					ilang = 3;
				else
					ilang = 1;
			}
			mstr_lang = String.valueOf(ilang);
			
			WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			window.getDefaultDisplay().getMetrics(dm);

			int idmw = dm.widthPixels;
			int idmh = dm.heightPixels;

			// Stores the longer side as the width so the value does not depend on orientation; a
			// portrait 480x800 screen is sent as w "800", h "480".
			if (idmw > idmh)
			{
				mstr_resolution_w = String.valueOf(idmw);
				mstr_resolution_h = String.valueOf(idmh);				
			}
			else
			{
				mstr_resolution_w = String.valueOf(idmh);
				mstr_resolution_h = String.valueOf(idmw);				
			}
		
		    telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		    String networkOperator = telMgr.getNetworkOperator();
		    telMgr.getLine1Number();
		    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		    
			m_xmlUser_device.set_xml_brand(Build.BRAND);
			m_xmlUser_device.set_xml_model(Build.MODEL);
			m_xmlUser_device.set_xml_os_ver(Build.VERSION.RELEASE);
			
			// A null operator string is sent as "" so the request parameter is never null.
			if (networkOperator != null)
			{
				m_xmlUser_device.set_xml_carriers(networkOperator);
			}
			else
				m_xmlUser_device.set_xml_carriers("");
			
			m_xmlUser_device.set_xml_sno(android_id);
			m_xmlUser_device.set_xml_pnum(telMgr.getLine1Number());
			
			m_xmlUser_device.set_xml_resolution_w(mstr_resolution_w);
			m_xmlUser_device.set_xml_resolution_h(mstr_resolution_h);
			m_xmlUser_device.set_xml_virtual_site(mstr_virtual_site);
			m_xmlUser_device.set_xml_lang(mstr_lang);			
			m_xmlUser_device.set_xml_cust_id(mUID);
			m_xmlUser_device.set_xml_passwd(mPW);
			
			// The GPS change flag is cleared here because Login always sends the full profile,
			// including gps, so the next short requests need not repeat it.
			Engine.getGPS();
			m_xmlUser_device.set_xml_gps(Engine.g_strGPS);
			Engine.g_bgpschange = false;

			// Later requests and other screens read this shared profile, and the timed checks copy
			// it back into m_xmlUser_device.
			Engine.g_xmlUserdata = m_xmlUser_device;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops scheduling and unregisters receivers; worker threads already started are not stopped
	 * and finish on their own.
	 */
	@Override
	public void onDestroy() {
		try
		{	
			// Cleared first so a later onCreate performs full setup again.
			Engine.bservicerun = false;
			
			// Removes pending posts so no Runnable reschedules itself after the service is gone.
			handler_update.removeCallbacks(CheckAppUpdate);
			handler_webInstall.removeCallbacks(CheckWebInstall);
			handler_3MMarketupdate.removeCallbacks(Check3MMarketUpdate);
			
			// The receivers are null when onCreate skipped setup, so unregistering is only
			// attempted for ones that were registered.
			if ( mreceiver !=  null )
			{
				unregisterReceiver(mreceiver);
				mreceiver = null;
			}
			if ( mSysInstallReceiver != null )
			{
				unregisterReceiver(mSysInstallReceiver);
				mSysInstallReceiver = null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		super.onDestroy();
	}	
	
	/**
	 * Fetches the server's install list and shows one notification per ready item; items with the
	 * same item number replace their earlier notification because the id is derived from it.
	 */
	private void WebInstallUpdate()
	{
		try
		{
			if (Engine.g_xmlUserdata != null)
			{
				m_xmlUser_device = Engine.g_xmlUserdata;
			}
			int ires = getAppUpdateListXML(mstrServerPath + "already_item.php");
			// A non-zero status from the reply means the ready list was parsed; 0 covers non-200
			// replies, exceptions and a zero status.
			if (ires != 0)
			{
				int icount = mlt_xmlAppList_ready.size();
				for ( int i = 0; i < icount; i++ )
				{
					xmlAppList item_xmlAppList = mlt_xmlAppList_ready.get(i);
					
					String strapp_id = item_xmlAppList.get_xml_item_no();
					showWebNotification(strapp_id, item_xmlAppList.get_xml_item_name(), item_xmlAppList.get_xml_package_name());
				}
		
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posts the short profile plus item number and current time in epoch milliseconds, and returns
	 * the parsed status string, or "" when the reply is not 200 or anything throws.
	 */
	private String ReportUnInstall(String strpath, String strAppID)
	{
		String data = "";
		HttpPost httpRequest =new HttpPost(strpath);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        
        // Engine.getGPS runs before the flag test so a fresh position can set g_bgpschange; only
        // then is the full device profile attached.
        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        // Clearing the flag makes later requests send only the short form until the next
	        // change.
	        Engine.g_bgpschange = false;
		}
		
        params.add(new BasicNameValuePair("item_no", strAppID));
        
		long currentTimestamp = System.currentTimeMillis();
		String strdate = String.valueOf(currentTimestamp);
        params.add(new BasicNameValuePair("date", strdate));
        
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlResultHandler mThdl = new xmlResultHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());
					xr.parse(is); //解析XML
					data = mThdl.getStatus(); //取得解析完的XML資料
            } //end if
        }catch (Exception e)
        { //若發生錯誤，則執行Catch後的動作
        } //end try
		
        return data;
	}

	/**
	 * Counts installed items whose version differs from install.xml and shows one summary
	 * notification when the count is above 0.
	 */
	private void GetAppUpdate()
	{
		try
		{
			int iUnUpdateCount = getUnUpdateCount();
			if (iUnUpdateCount > 0)
				showUnUpdateNotification(iUnUpdateCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares this app's versionCode with the catalogue version and downloads the package when
	 * they differ; returns 1 once the comparison ran, and 0 when the detail request failed or a
	 * value could not be parsed.
	 */
	private int MarketUpdate()
	{
		int ires = 0;
		if (Engine.g_xmlUserdata != null)
		{
			m_xmlUser_device = Engine.g_xmlUserdata;
		}
		mxml_appdetail = getAppDetailXML(mstrServerPath + "detail.php", mstrMarketAppID);
		if ( mxml_appdetail != null )
		{
			mstrVer = mxml_appdetail.get_xml_item_ver();
			try
			{
				PackageInfo market_packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				int market_versionCode = market_packageInfo.versionCode;
				// Any difference triggers a download, not only a higher server version; for
				// example local 12 and server "11" still downloads. A non-numeric item_ver throws
				// here and leaves ires at 0.
				if ( market_versionCode != Integer.valueOf(mstrVer))
				{
					if (!mbUpdate)
					{
						mbUpdate = true;
						String strURL = mstrServerPath + "download.php";
						if ( Engine.g_xmlUserdata != null )
							m_xmlUser_device = Engine.g_xmlUserdata;
						// The download result decides whether later runs may try again: false
						// re-enables the attempt, true blocks it.
						mbUpdate = getApkDataSourceHttpPost(strURL, mstrMarketAppID);
					}
				}
				ires = 1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return ires;
	}
	
    /**
     * Main-thread tick for the web-install check; network work runs on a new thread and the next
     * tick is scheduled right away, independent of whether that thread has finished.
     */
    private Runnable CheckWebInstall = new Runnable(){
        public void run(){
			new Thread(){
				public void run(){
				try
				{
					// Before a successful login a tick only retries Login, so the real check waits
					// for the next tick.
					if ( blogin )
						WebInstallUpdate();
					else
						blogin = Login();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					runservice = false;
					return;
				}
				finally
				{
					runservice = false;
				}
				}
			}.start();
			// The server interval is in seconds and converted here; without one the 12-hour
			// default applies.
			if ( miupdate_interval > 0 )
				handler_webInstall.postDelayed(this, miupdate_interval * 1000); 
			else
				handler_webInstall.postDelayed(this, miweb_installtime); 
        }
    };

    /**
     * Same pattern as CheckWebInstall for the self-update check through MarketUpdate.
     */
    private Runnable Check3MMarketUpdate = new Runnable(){
        public void run(){
			new Thread(){
				public void run(){
				try
				{
					if ( blogin )
						MarketUpdate();
					else
						blogin = Login();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					runservice = false;
				}
				}
			}.start();
			
			if ( miupdate_interval > 0 )
				handler_3MMarketupdate.postDelayed(this, miupdate_interval * 1000);
			else
				handler_3MMarketupdate.postDelayed(this, mi3mmarket_updatetime); 
        }
    };

    /**
     * Same pattern for counting installed apps whose version differs from the saved list.
     */
    private Runnable CheckAppUpdate = new Runnable(){
        public void run(){
			new Thread(){
				public void run(){
				try
				{
					if ( blogin )
						GetAppUpdate();
					else
						blogin = Login();					
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					runservice = false;
				}
				}
			}.start();

			if ( miupdate_interval > 0 )
				handler_update.postDelayed(this, miupdate_interval * 1000);
			else
				handler_update.postDelayed(this, miapp_updatetime); 
        }
    };
    
	/**
	 * Shows a per-app notification that opens NotificationViewActivity with style 0; a non-numeric
	 * strAppID makes Integer.valueOf throw and the catch skips the notification.
	 */
	protected void showNotification(String strAppID, String strAppName) {
		try
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			CharSequence str_from = getString(R.string.notify_str_from);
			CharSequence str_message = getString(R.string.notifyview_msg1) +  strAppName;
			
	        Intent intent = new Intent();
	        intent.setAction("strAppID");

	        Bundle bud = new Bundle();
	        bud.putString("AppID", strAppID);
	        bud.putString("AppName", strAppName);
	        bud.putInt("NotificationStyle", 0);
	        intent.putExtras(bud);			
	        
			intent.setClass(this, NotificationViewActivity.class);
			
			// The notification id is R.string.app_name plus the app number, so each app has its
			// own slot and a second notification for the same app replaces the first.
			int iappid = Integer.valueOf(strAppID);
			// Using the notification id as request code keeps one PendingIntent per app, since
			// extras alone do not distinguish PendingIntents; FLAG_UPDATE_CURRENT refreshes the
			// extras of an existing one.
			PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name + iappid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String tickerText = getString(R.string.str_user_msg_txtv_msg_title);				
			Notification notif = new Notification(R.drawable.market, tickerText, System.currentTimeMillis());
			notif.setLatestEventInfo(this, str_from, str_message, contentIntent);
			// No vibration and no default sound or light, so the notification is silent.
			notif.vibrate = null;
			notif.defaults = 0;
			nm.notify(R.string.app_name + iappid, notif);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Like showNotification but with style 1 and the package name; it uses the same id formula, so
	 * it replaces any other notification for the same app.
	 */
	protected void showWebNotification(String strAppID, String strAppName, String strPackageName) {
		try
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			CharSequence str_from = getString(R.string.notify_str_from);
			CharSequence str_message = getString(R.string.notifyview_webmsg1) +  strAppName;
			
	        Intent intent = new Intent();
	        intent.setAction("strAppID");

	        Bundle bud = new Bundle();
	        bud.putString("AppID", strAppID);
	        bud.putString("AppName", strAppName);
	        bud.putString("PackageName", strPackageName);	        
	        bud.putInt("NotificationStyle", 1);
	        intent.putExtras(bud);			
	        
			intent.setClass(this, NotificationViewActivity.class);
			
			int iappid = Integer.valueOf(strAppID);
			PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name + iappid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String tickerText = getString(R.string.str_user_msg_txtv_msg_title);				
			Notification notif = new Notification(R.drawable.market, tickerText, System.currentTimeMillis());
			notif.setLatestEventInfo(this, str_from, str_message, contentIntent);
			notif.vibrate = null;
			notif.defaults = 0;
			nm.notify(R.string.app_name + iappid, notif);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Summary notification that opens MainPhoneActivity with NotifyType 1; the id and request code
	 * are fixed, so a newer summary always replaces the older one.
	 */
	protected void showUnUpdateNotification(int icount) {
		try
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			CharSequence str_from = getString(R.string.notify_str_from);
			CharSequence str_message = getString(R.string.notify_str_unupdate_msg1) +  String.valueOf(icount) + getString(R.string.notify_str_unupdate_msg2);
			
	        Intent intent = new Intent();
	        intent.setAction("UpdateNotification");

	        Bundle bud = new Bundle();
	        bud.putInt("NotificationID", R.string.app_name);
	        bud.putString("AppID", "");
	        bud.putInt("NotifyType", 1);
	        intent.putExtras(bud);			
	        
			intent.setClass(this, MainPhoneActivity.class);
	        // NEW_TASK is needed to start an activity from the service context; SINGLE_TOP reuses
	        // an existing top instance instead of stacking another.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 is shared with the other summary and install notifications; their
			// PendingIntents stay separate because the intent actions differ.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String tickerText = getString(R.string.str_user_msg_txtv_msg_title);				
			Notification notif = new Notification(R.drawable.market, tickerText, System.currentTimeMillis());
			notif.setLatestEventInfo(this, str_from, str_message, contentIntent);
			notif.vibrate = null;
			notif.defaults = 0;
			// Auto-cancel removes the summary when tapped, unlike the per-app notifications.
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			// Same id as showNewUserMsgNotification, so only the latest of the two summaries is
			// visible.
			nm.notify(R.string.app_name, notif);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Summary for new marquee messages with NotifyType 3, sharing the slot of the update summary.
	 */
	protected void showNewUserMsgNotification(int icount) {
		try
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			CharSequence str_from = getString(R.string.notify_str_from);
			CharSequence str_message = getString(R.string.notify_str_newuser_msg1) +  String.valueOf(icount) + getString(R.string.notify_str_newuser_msg2);
			
	        Intent intent = new Intent();
	        intent.setAction("NewUserMsgNotification");

	        Bundle bud = new Bundle();
	        bud.putInt("NotificationID", R.string.app_name);
	        bud.putString("AppID", "");
	        bud.putInt("NotifyType", 3);
	        intent.putExtras(bud);			
	        
			intent.setClass(this, MainPhoneActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String tickerText = getString(R.string.str_user_msg_txtv_msg_title);				
			Notification notif = new Notification(R.drawable.market, tickerText, System.currentTimeMillis());
			notif.setLatestEventInfo(this, str_from, str_message, contentIntent);
			notif.vibrate = null;
			notif.defaults = 0;
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			nm.notify(R.string.app_name, notif);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the download-progress notification for one app and stores it in the static fields so
	 * getApkDataSourceHttpPost can update it; must run before the download starts.
	 */
	protected void showInstallNotification(String strAppName, String strAppID) {
		try
		{
			m_nmdownload = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			CharSequence str_from = getString(R.string.notify_str_from);
			CharSequence str_message = getString(R.string.notifyview_msg3) +  strAppName + " ... ";
			
	        Intent intent = new Intent();
	        // Setting the action to the app id makes each app's intent distinct, so request code 0
	        // still gives one PendingIntent per app.
	        intent.setAction(strAppID);

	        Bundle bud = new Bundle();
	        // Stored in the field because the download loop needs the same id to update this
	        // notification.
	        miappid = Integer.valueOf(strAppID);
	        bud.putInt("NotificationID", R.string.app_name + miappid);
	        bud.putString("AppID", strAppID);
	        bud.putInt("NotifyType", 2);
	        intent.putExtras(bud);			
	        
			intent.setClass(this, MainPhoneActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String tickerText = getString(R.string.str_user_msg_txtv_msg_title);	
			mnotif = new Notification(R.drawable.market, tickerText, System.currentTimeMillis());
			// A custom layout is used so the bar and percentage text can change while the download
			// runs; it starts at 0 of 100.
			mnotif.contentView = new RemoteViews(getPackageName(), R.layout.notification_bar);
			mnotif.contentView.setProgressBar(R.id.id_pb_download, 100, 0, false);
			mnotif.contentView.setTextViewText(R.id.id_txtv_bar_msg, str_message);
			mnotif.contentIntent = contentIntent;
			mnotif.vibrate = null;
			mnotif.defaults = 0;
			m_nmdownload.notify(R.string.app_name + miappid, mnotif);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches one item's detail record; returns an empty xmlAppDetail when the reply is not 200
	 * and null when the request or parsing throws, so callers must handle both.
	 */
	private xmlAppDetail getAppDetailXML(String strpath, String strAppID)
	{
		xmlAppDetail data = new xmlAppDetail();

		HttpPost httpRequest =new HttpPost(strpath);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        
        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        Engine.g_bgpschange = false;
		}
        
        // Paging values sent as a record count and a start record number.
        params.add(new BasicNameValuePair("records", "300"));
        params.add(new BasicNameValuePair("st_recno", "1"));
        params.add(new BasicNameValuePair("item_no", strAppID));
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlAppDetailHandler mThdl = new xmlAppDetailHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());
					xr.parse(is); //解析XML
					data = mThdl.getParsedData(); //取得解析完的XML資料
            } //end if
        }catch (Exception e)
        {        	
        	data = null; //若發生錯誤回null
        } //end try
		return data;
	}
	
	/**
	 * Downloads item str_itemno as "<item>.apk" into Engine.downloadDir, updates the progress
	 * notification, then starts SetInstallActivity; returns true only when all of that completed.
	 */
	private boolean getApkDataSourceHttpPost(String strpath, String str_itemno)
	{
		boolean bres = false;
		HttpPost httpRequest =new HttpPost(strpath);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));        

        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        Engine.g_bgpschange = false;
		}
        
        params.add(new BasicNameValuePair("item_no", str_itemno));
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
                // The reported length is -1 when the server sends none; percentages then stay 0
                // and no progress updates are shown.
                int iTotal = (int)httpResponse.getEntity().getContentLength();
                
                HttpEntity entity = httpResponse.getEntity();

                InputStream is = entity.getContent();
                if(is==null)
                    throw new RuntimeException("stream is null");
                
                String strLocalDataFolde = Engine.downloadDir;
                // Creates the download directory when missing so the file creation below has a
                // parent.
                boolean bExist = bIfExistFolder( strLocalDataFolde);

                String strfilename = str_itemno + ".apk";
                // This string joins the parts without a separator, so it is a full path only when
                // downloadDir ends with one; the File used for writing joins them itself.
                mstrAPKFeilFullName = strLocalDataFolde + strfilename;
                // Removes an earlier download of the same item so the new file starts empty.
                delFile( mstrAPKFeilFullName );

                File apkTempFile = new File(strLocalDataFolde, strfilename);
                apkTempFile.createNewFile();                
                FileOutputStream fos = new FileOutputStream(apkTempFile);														

                byte[] buf =new byte[128];
				int idownload = 0;
				int ioldpercent = 0;
				// Copies in 128-byte reads until read reports no more data.
				while(true) {
				        int numread = is.read(buf);
				        if(numread<=0) {
				                break;
				        } else {
				                fos.write(buf, 0, numread);
				                idownload += numread; //累加剛剛讀取的資料大小
				    			
								int ipercent = 0;
								if (iTotal > 0)
									ipercent = (int) ((long) idownload * 100 / iTotal);
								
								if (mnotif != null)
					    			if (ipercent > ioldpercent)
					    			{
										String strpercent = String.valueOf(ipercent) + " %";		    							    						
										mnotif.contentView.setTextViewText(R.id.id_txtv_percentage, strpercent);
										mnotif.contentView.setProgressBar(R.id.id_pb_download, 100, ipercent, false);
										
					    				m_nmdownload.notify(R.string.app_name + miappid, mnotif);
					    			}
								ioldpercent = ipercent;
				        }
				}
				//收尾動作
				fos.flush();
				fos.close();
				
				// The file must be flushed and closed before the install screen receives its name
				// and folder.
				Intent intent2 = new Intent();
				// 設定class 
				intent2.setClass(this, SetInstallActivity.class);
				//建立新的task 
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
                Bundle bud = new Bundle();
                bud.putString("AppID", str_itemno);
                bud.putString("APKFileName", strfilename);
                bud.putString("APKFileFolder", strLocalDataFolde);
                bud.putInt("InstallType", miInstallType);
                intent2.putExtras(bud);
                // 開始要新的activity
                startActivity(intent2);
                bres = true;
                
                // The input stream is closed only after success; a failure earlier goes to the
                // outer catch, which returns false.
                try{
                     is.close();
                }catch (Exception e) {
                }                        		
            } //end if
        }catch (Exception e)
        { //若發生錯誤，則執行Catch後的動作
        } //end try
        return bres;
	}
	
	/**
	 * Fetches the list reply from already_item.php and stores the ready and installed lists and
	 * the server interval in fields; returns the reply status, or 0 when the reply is not 200 or
	 * anything throws.
	 */
	private int getAppUpdateListXML(String path){

		int iStatus = 0;
        HttpPost httpRequest =new HttpPost(path);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        
        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        Engine.g_bgpschange = false;
		}
        
        params.add(new BasicNameValuePair("records", "300"));
        params.add(new BasicNameValuePair("st_recno", "1"));
        
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlAppListInstallHandler mThdl = new xmlAppListInstallHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());
					xr.parse(is); //解析XML
					// Fields are assigned in order, so a non-numeric interval or status throws
					// after the lists were already replaced and the method still returns 0.
					mlt_xmlAppList_ready = mThdl.getReadyData(); //取得解析完的XML資料
					mlt_xmlAppList_all = mThdl.getImstalldData();
					miupdate_interval = Integer.valueOf(mThdl.getIntervals());	
					iStatus = Integer.valueOf(mThdl.getStatus());
            } //end if
        }catch (Exception e)
        { //若發生錯誤，則執行Catch後的動作
        } //end try
		
        return iStatus;
	}

	/**
	 * Reloads install.xml into mlt_xmlAppList_all and counts packages for which CheckUpdate
	 * reports a version difference; a missing or unreadable file gives an empty list and a count
	 * of 0.
	 */
	private int getUnUpdateCount()
	{
		int iunUpdateCount = 0;
		try
		{
			mlt_xmlAppList_all = getLocalInstallXML( mstrXMLInstallFullFileName);
			int icount = mlt_xmlAppList_all.size();
			for ( int i = 0; i < icount; i++ )
			{
				xmlAppList item_xmlAppList = mlt_xmlAppList_all.get(i);
				String strpackageName = item_xmlAppList.get_xml_package_name();
				String strversionCode = item_xmlAppList.get_xml_item_ver();
				boolean bupdated = CheckUpdate(strpackageName, strversionCode);
				if (bupdated)
					iunUpdateCount++;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return iunUpdateCount;
	}
	
	/**
	 * Returns true when the package is installed and its versionCode text differs from
	 * str_verioncode, for example installed 5 against "6"; a package that is not installed returns
	 * false.
	 */
	private boolean CheckUpdate(String str_packagename, String str_verioncode)
	{
		boolean bApp_updated = false;
		String strlocal_versioncode;
		PackageInfo apk_packageInfo = null;
		PackageManager pm = getPackageManager();
		
		try
		{
			apk_packageInfo = pm.getPackageInfo(str_packagename,PackageManager.GET_ACTIVITIES);     
			strlocal_versioncode = String.valueOf(apk_packageInfo.versionCode);
			if (str_verioncode.equals(strlocal_versioncode))
				bApp_updated = false;
			else
				bApp_updated = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			bApp_updated = false;
			e.printStackTrace();
		}
		catch(Exception e)
		{
			bApp_updated = false;
			e.printStackTrace();
		}
		
		return bApp_updated;
	}
	
	/**
	 * Returns true when the folder already exists or mkdirs created it, false when creation failed
	 * or threw.
	 */
	private boolean bIfExistFolder( String strFolder )
	{
		boolean bReturn = false;
		try
		{
			File f = new File(strFolder);
			if (!f.exists())
			{
				if (f.mkdirs()) // 建立檔案夾
					bReturn = true;
				else
					bReturn = false;
			}
			else
				bReturn = true; // Exist Folde
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bReturn;
	}
	
	/**
	 * Asks the system to open the file with an activity chosen by its MIME type; NEW_TASK is
	 * needed when starting from a service.
	 */
	private void openApkFile(File f, String strappid) 
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setAction(android.content.Intent.ACTION_VIEW);

	    String type = getMIMEType(f);

	    intent.setDataAndType(Uri.fromFile(f), type);
	    startActivity(intent);

	}
	
	private String getMIMEType(File f) 
	{ 
	    String type=""; 
	    String fName=f.getName(); 
	    /* 取得扩展名 */ 
	    String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();  
	    
	    /* 依扩展名的类型决定MimeType */ 
	    if(end.equals("m4a") || end.equals("mp3") || end.equals("mid") || 
	      end.equals("xmf") || end.equals("ogg") || end.equals("wav")){ 
	      type = "audio"; //音频文件 
	    } 
	    else if(end.equals("3gp") || end.equals("mp4")){ 
	      type = "video"; //视频文件 
	    }
	    else if(end.equals("jpg") || end.equals("gif") || end.equals("png") || 
	      end.equals("jpeg") || end.equals("bmp")){ 
	      type = "image"; //图像文件 
	    }
	    else if(end.equals("apk")){ 
	      type = "application/vnd.android.package-archive"; 
	    }
	    else{ 
			type = "*"; //如果无法直接打开，就跳出软件列表给用户选择
	    }
	    
    	if(!end.equals("apk"))
    		type += "/*";
	    
	    return type; 
	} 
	
	/**
	 * Deletes the file when present; the delete result is not checked, so a file that cannot be
	 * removed stays.
	 */
	private void delFile(String strFileName){ 
		try{
			File myFile=new File(strFileName); 
			if(myFile.exists()){ 
				myFile.delete(); 
			}
		}catch(Exception e){
			e.printStackTrace(); 
		}
	} 
	
	/**
	 * Returns true when the AppID is already in the shared install queue, which lets the install
	 * broadcast ignore a request for an app still being handled.
	 */
	private boolean CheckOnInstallList(String instrAPPID)
	{
		boolean bres = false;
		try
		{
			int icount = Engine.g_lt_AppId_PackageName.size();
			for (int i = 0; i < icount; i++)
			{
				AppId_PackageName item_AppId_PackageName = Engine.g_lt_AppId_PackageName.get(i);
				String strAppID = item_AppId_PackageName.get_AppID();
				if ( instrAPPID.equals(strAppID))
				{
					bres = true;
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return bres;
	}
	
	/**
	 * Marks the queued entry for the AppID as downloaded and moves it to the end of the queue.
	 */
	private void setdownload( String instrAPPID )
	{
		try
		{
			int icount = Engine.g_lt_AppId_PackageName.size();
			for (int i = 0; i < icount; i++)
			{
				AppId_PackageName item_AppId_PackageName = Engine.g_lt_AppId_PackageName.get(i);
				String strAppID = item_AppId_PackageName.get_AppID();
				if ( instrAPPID.equals(strAppID))
				{
					item_AppId_PackageName.set_Downloaded(true);
					// Removing and re-adding changes the list size, so the break is what keeps the
					// loop from reading past the moved entry.
					Engine.g_lt_AppId_PackageName.remove(i);
					Engine.g_lt_AppId_PackageName.add(item_AppId_PackageName);
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same request and reply handling as ReportUnInstall; the caller-supplied endpoint decides
	 * what the server records.
	 */
	private String ReportInstall(String strpath, String strAppID)
	{
		String data = "";
		HttpPost httpRequest =new HttpPost(strpath);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        
        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        Engine.g_bgpschange = false;
		}
		
        params.add(new BasicNameValuePair("item_no", strAppID));
        
		long currentTimestamp = System.currentTimeMillis();
		String strdate = String.valueOf(currentTimestamp);
        params.add(new BasicNameValuePair("date", strdate));
        
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlResultHandler mThdl = new xmlResultHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());
					xr.parse(is); //解析XML
					data = mThdl.getStatus(); //取得解析完的XML資料
            } //end if
        }catch (Exception e)
        { //若發生錯誤，則執行Catch後的動作
        } //end try
		
        return data;
	}

	/**
	 * Succeeds only when the checkuser.php reply carries status 1; any other status, a failed
	 * request (-1) or a parse error is a failed login.
	 */
	private boolean Login()
	{
		boolean bloginok = false;
		int ires = getUserXML(mstrServerPath + "checkuser.php");
		if ( ires == 1 )
			bloginok = true;
		return bloginok;
	}
	
	/**
	 * The only request here with connect and read timeouts of 30000 ms each, and the only one that
	 * always sends the full device profile; returns the reply status or -1.
	 */
	private int getUserXML(String path){

		int ires = -1;
        int miTimeoutMillis = 1000 * 30;
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams connectparams = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(connectparams, miTimeoutMillis);
        HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis);
        HttpPost httpRequest =new HttpPost(path);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));

        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            //取得HTTP response 
            HttpResponse httpResponse=httpclient.execute(httpRequest);

            if(httpResponse.getStatusLine().getStatusCode() == 200){
            		SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlUserHandler mThdl = new xmlUserHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());
					xr.parse(is); //解析XML
					m_xmlUser_web = mThdl.getParsedData(); //取得解析完的XML資料
					// A non-numeric status throws and is caught, leaving -1 even though
					// m_xmlUser_web was already set.
					ires = Integer.valueOf(mThdl.getStatus());
            } //end if
        }catch (Exception e) {
        	
        } //end try
        return ires;
	}
	
	/**
	 * Parses a saved install list file; a missing or malformed file is swallowed and yields an
	 * empty list, never null.
	 */
	private List<xmlAppList> getLocalInstallXML(String path)
	{
		List<xmlAppList> data = new ArrayList<xmlAppList>();
		try{
			File fxml = new File(path);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			xmlAppListHandler mVhdl = new xmlAppListHandler();
			sp.parse(fxml,mVhdl);
			data = mVhdl.getParsedData(); //取得解析完的XML資料
		}
		catch(Exception e){

		} 
		
		return data;
	}
	
	/**
	 * Makes sure the app strAppID is listed in the saved install list: loads it from disk, or on
	 * first use from the server, and appends the app's details with today's date when absent.
	 */
	private void ReportInstallXML(String strLocalPath, String strAppID)
	{
		try
		{
			if (Engine.g_xmlUserdata != null)
			{
				m_xmlUser_device = Engine.g_xmlUserdata;
			}
			// Existence is checked on the service's own install.xml path, while reading and the
			// later write use strLocalPath.
			File f = new File(mstrXMLInstallFullFileName);   
			if (f.exists())
				mlt_xmlAppList_Install = getLocalInstallXML(strLocalPath);
			else
			{
				// The first list comes from the server and is written out at once, so later calls
				// read it from disk.
				mlt_xmlAppList_Install = getAppListXML(mstrServerPath + "already_item.php");
				WriteInstallXMLToFile(mstrXMLInstallFullFileName);
			}
			
			int icount = mlt_xmlAppList_Install.size();
			// Linear search by item number; an existing entry means nothing is added or written.
			boolean badditem = true;
			for ( int i = 0; i < icount; i++ )
			{
				xmlAppList xml_itemApp = mlt_xmlAppList_Install.get(i);
				String StrAppID_XML = xml_itemApp.get_xml_item_no();
				boolean bin = strAppID.equals(StrAppID_XML);
				if (bin)
				{
					badditem = false;
					break;
				}
			}
			
			// Dates added here use the yyyy/MM/dd form and are written as they are.
			String Strdate = (String) DateFormat.format("yyyy/MM/dd",
					new Date().getTime());
			if (badditem)
			{
				// A null detail from a failed request throws on the first getter and the catch
				// skips the addition.
				xmlAppDetail xml_appdetail_install = getAppDetailXML(mstrServerPath + "detail.php", strAppID);
				xmlAppList xml_item = new xmlAppList();
				xml_item.set_xml_author(xml_appdetail_install.get_xml_author());
				xml_item.set_xml_author_name(xml_appdetail_install.get_xml_author_name());
				xml_item.set_xml_downloads(xml_appdetail_install.get_xml_downloads());
				xml_item.set_xml_img_s(xml_appdetail_install.get_xml_img_s());
				xml_item.set_xml_item_name(xml_appdetail_install.get_xml_item_name());
				xml_item.set_xml_item_no(xml_appdetail_install.get_xml_item_no());
				xml_item.set_xml_item_ver(xml_appdetail_install.get_xml_item_ver());
				xml_item.set_xml_pay_soft(xml_appdetail_install.get_xml_pay_soft());				
				xml_item.set_xml_price_chs(xml_appdetail_install.get_xml_price_chs());
				xml_item.set_xml_price_eng(xml_appdetail_install.get_xml_price_eng());
				xml_item.set_xml_price_cht(xml_appdetail_install.get_xml_price_cht());
				xml_item.set_xml_score(xml_appdetail_install.get_xml_score());
				xml_item.set_xml_package_name(xml_appdetail_install.get_xml_package_name());
				xml_item.set_xml_install_date(Strdate);
				mlt_xmlAppList_Install.add(xml_item);

				WriteInstallXMLToFile(strLocalPath);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Rewrites the whole install list file from mlt_xmlAppList_Install; returns false when writing
	 * throws, leaving the deleted file missing or partial.
	 */
	private boolean WriteInstallXMLToFile(String strFileName)
	{
		boolean bres = false;
		// The old file is removed first so the writer starts from an empty file.
		File f = new File(strFileName);   
		if (f.exists())
			f.delete();
		
		File fxml = new File(strFileName);   
		
		try
		{
			FileWriter fwxml = new FileWriter(fxml);
			String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
			strxml += "<removed> \n";
			int icount = mlt_xmlAppList_Install.size();
			for ( int i = 0; i < icount; i++ )
			{
				xmlAppList xml_itemApp = mlt_xmlAppList_Install.get(i);
				strxml += "<itemlist> \n";
				// Each value is HTML-escaped so characters such as & and < in names keep the XML
				// parseable.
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
				
				strxml += "<package_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_package_name()) + "</package_name> \n";
				
				// An empty install date is filled from the install time, which is taken as
				// seconds: "60" becomes 60000 ms and is formatted as yyyy-MM-dd in the device time
				// zone.
				if ( xml_itemApp.get_xml_install_date().equals(""))
				{
					String strtime = xml_itemApp.get_xml_Install_tm();
					if (!strtime.equals(""))
					{
						long ltime = Long.valueOf(strtime) * 1000;
						Timestamp time_post = new Timestamp(ltime);
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // set the format to sql date time
						String strdate = df.format(time_post);				
						
						strxml += "<install_date>" + strdate + "</install_date> \n";
					}
					else
						strxml += "<install_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_install_date()) + "</install_date> \n";
				}
				else
					strxml += "<install_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_install_date()) + "</install_date> \n";
				
				strxml += "</itemlist> \n";
			}
			
			strxml += "</removed> \n";
			// The document is built in memory and written in one call.
			fwxml.write( strxml );
			fwxml.close();
			bres = true;
		}
		catch(Exception e)
		{
		}
		return bres;
	}
	
	/**
	 * Fetches only the installed list from already_item.php; the result is empty when the reply is
	 * not 200 or anything throws.
	 */
	private List<xmlAppList> getAppListXML(String path){
        HttpPost httpRequest =new HttpPost(path);
		List<xmlAppList> data = new ArrayList<xmlAppList>();
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        
        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        Engine.g_bgpschange = false;
		}

        params.add(new BasicNameValuePair("records", "300"));
        params.add(new BasicNameValuePair("st_recno", "1"));
        
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlAppListInstallHandler mThdl = new xmlAppListInstallHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());
					xr.parse(is); //解析XML
					data = mThdl.getImstalldData(); //取得解析完的XML資料
					int istatus = Integer.valueOf(mThdl.getStatus());
            } //end if
        }catch (Exception e)
        { //若發生錯誤，則執行Catch後的動作
        } //end try
		
        return data;
	}

	/**
	 * Merges server marquee messages into the saved list, saves it, notifies about new ones and
	 * publishes the unread subjects to Engine.g_strMarquee.
	 */
	private void CheckUserMsg()
	{
		try
		{
			if (Engine.g_xmlUserdata != null)
			{
				m_xmlUser_device = Engine.g_xmlUserdata;
			}
	        File file_dir = this.getFilesDir();
	        // Path is rebuilt on each call from the files directory, the same way as the install
	        // file.
	        mstrXMLMarqueeFilePath = file_dir.getParent() + File.separator + file_dir.getName();
	        mstrXMLMarqueeFullFileName = mstrXMLMarqueeFilePath + "/" + mstrXMLMarqueeFileName;
			
			mlt_loccal_xmlMarquee = getLocalMarqueeXML(mstrXMLMarqueeFullFileName);
			mlt_web_xmlMarquee = getMarqueeXML(mstrServerPath + "flow_subtit.php", "000000");
			int inewMsg = IntegrateXML();
			// Saving before notifying keeps new messages from being counted again on the next run.
			WriteUserMarqueeXMLToFile(mstrXMLMarqueeFullFileName);
			if (inewMsg > 0)
				showNewUserMsgNotification(inewMsg);
			
			String strMarquee = UpdateMarqueeString( mlt_xmlMarquee );
			Engine.g_strMarquee = strMarquee;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the marquee text from mlt_xmlMarquee, so IntegrateXML must have set that list first;
	 * read items are skipped.
	 */
	private String UpdateMarqueeString(List<xmlMarquee> lt_xmlMarquee)
	{
		int idataSize = mlt_xmlMarquee.size();
		String str_msg = "";
		for ( int j = 0; j < idataSize;j++ )
		{
			xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(j);
			
			if ( !item_xmlMsg.get_xml_isread() ) // Not read yet
			{
				String str_tmp;
				// Each unread subject is left-aligned and padded with spaces to 140 characters
				// when the stored width exceeds 801, else to 70; "Sale" becomes "Sale" plus 136
				// spaces. Longer subjects are not cut.
				if (Integer.valueOf( m_xmlUser_device.get_xml_resolution_w() ) > 801)
				{
					str_tmp = String.format("%1$-140s", item_xmlMsg.get_xml_subject() );
				}
				else
					str_tmp = String.format("%1$-70s", item_xmlMsg.get_xml_subject() );
				
				str_msg += str_tmp;
			}
		}
		
		return str_msg;
	}
	
	/**
	 * Reads the saved marquee file; a missing file or parse failure yields an empty list.
	 */
	private List<xmlMarquee> getLocalMarqueeXML(String path) {
		List<xmlMarquee> data = new ArrayList<xmlMarquee>();
		File f = new File(path);   
		if ( f.exists() )
		{
			try{
				File fxml = new File(path);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				xmlMarqueeHandler mVhdl = new xmlMarqueeHandler();
				sp.parse(fxml,mVhdl);
				data = mVhdl.getParsedData(); //取得解析完的XML資料
			}
			catch(Exception e){
			} 
		}
		return data;
	}
	
	/**
	 * Fetches marquee messages, sending strtm as the tm parameter; returns an empty list on a
	 * non-200 reply and null when the request or parsing throws.
	 */
	private List<xmlMarquee> getMarqueeXML(String path, String strtm){

		List<xmlMarquee> data = new ArrayList<xmlMarquee>();
        HttpPost httpRequest =new HttpPost(path);
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("virtual_site", m_xmlUser_device.get_xml_virtual_site()));
        params.add(new BasicNameValuePair("cust_id", m_xmlUser_device.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUser_device.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUser_device.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUser_device.get_xml_sno()));
        
        Engine.getGPS();
		if ( Engine.g_bgpschange )
		{
	        params.add(new BasicNameValuePair("brand", m_xmlUser_device.get_xml_brand()));
	        params.add(new BasicNameValuePair("model", m_xmlUser_device.get_xml_model()));
	        params.add(new BasicNameValuePair("os_ver", m_xmlUser_device.get_xml_os_ver()));
	        params.add(new BasicNameValuePair("resolution_w", m_xmlUser_device.get_xml_resolution_w()));
	        params.add(new BasicNameValuePair("resolution_h", m_xmlUser_device.get_xml_resolution_h()));
	        params.add(new BasicNameValuePair("carriers", m_xmlUser_device.get_xml_carriers()));
	        params.add(new BasicNameValuePair("pnum", m_xmlUser_device.get_xml_pnum()));
	        params.add(new BasicNameValuePair("gps", m_xmlUser_device.get_xml_gps()));
			
	        Engine.g_bgpschange = false;
		}
		
        params.add(new BasicNameValuePair("tm", strtm));
        
        try{
            //發出HTTP request 
        	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	
            //取得HTTP response 
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == 200){
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xmlMarqueeHandler mThdl = new xmlMarqueeHandler();
					xr.setContentHandler(mThdl);
					
					//串接及解析XML傳源
					InputSource is = new InputSource(httpResponse.getEntity().getContent());	// for web xml
					xr.parse(is); //解析XML
					data = mThdl.getParsedData(); //取得解析完的XML資料
            } //end if
        }catch (Exception e)
        { //若發生錯誤，則執行Catch後的動作
        	data = null; //若發生錯誤回null
        } //end try
		
        return data;
	}
	
	/**
	 * Appends server messages whose id is not in the local list, counts them, and rebuilds
	 * mlt_xmlMarquee from the local list without deleted entries; returns the count of new
	 * messages.
	 */
	private int IntegrateXML()
	{
		//if Exist, then compare id
		int inew = 0;
		String str_local_id;
		String str_web_id;
		
		try
		{
			List<xmlMarquee> data = new ArrayList<xmlMarquee>();
			// A null server list throws at its size call; the catch returns 0 and leaves
			// mlt_xmlMarquee as it was.
			int ilocalcount = mlt_loccal_xmlMarquee.size();
			int iwebcount = mlt_web_xmlMarquee.size();
			
			for (int i = 0; i < iwebcount; i++)
			{
				xmlMarquee item_web_xmlMsg = mlt_web_xmlMarquee.get(i);
				str_web_id = item_web_xmlMsg.get_xml_id();
				boolean bnewitem = true;
				for (int j = 0; j < ilocalcount; j++ )
				{
					xmlMarquee item_local_xmlMsg = mlt_loccal_xmlMarquee.get(j);
					str_local_id = item_local_xmlMsg.get_xml_id();
					if (str_web_id.equals(str_local_id))
					{
						bnewitem = false;
						break;
					}
				}
				if (bnewitem)
				{
					// With local ids 1 and 2 and server ids 2 and 3, only 3 is appended and the
					// result is 1; appended items become local, so later runs do not count them
					// again.
					mlt_loccal_xmlMarquee.add( item_web_xmlMsg );
					inew++;
				}
			}
			
			ilocalcount = mlt_loccal_xmlMarquee.size();
			for (int i = 0; i < ilocalcount; i++)
			{
				xmlMarquee item_local_xmlMsg = mlt_loccal_xmlMarquee.get(i);
				// Deleted items stay in the local list so they are saved and not re-added, but
				// they are left out of the displayed list.
				if (!item_local_xmlMsg.get_xml_delete() )
				{
					data.add( item_local_xmlMsg );
				}
			}
			
			mlt_xmlMarquee = data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return inew;
	}
	
	/**
	 * Rewrites the marquee file from the merged local list, including deleted entries, and returns
	 * false when writing throws.
	 */
	private boolean WriteUserMarqueeXMLToFile(String strFileName)
	{
		boolean bres = false;
		File f = new File(strFileName);   
		if (f.exists())
			f.delete();
		
		File fxml = new File(strFileName);   
		try
		{
			FileWriter fwxml = new FileWriter(fxml);
			
			String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
			strxml += "<removed> \n";
			int icount = mlt_loccal_xmlMarquee.size();
			for ( int i = 0; i < icount; i++ )
			{	
				xmlMarquee item_Marquee = mlt_loccal_xmlMarquee.get(i);
				strxml += "<flow_subtitles> \n";	
				strxml += "<date>" + TextUtils.htmlEncode(item_Marquee.get_xml_date()) + "</date> \n";					
				strxml += "<content>" + TextUtils.htmlEncode(item_Marquee.get_xml_content()) + "</content> \n";					
				strxml += "<id>" + TextUtils.htmlEncode(item_Marquee.get_xml_id()) + "</id> \n";					
				strxml += "<subject>" + TextUtils.htmlEncode(item_Marquee.get_xml_subject()) + "</subject> \n";					
				strxml += "<report>" + TextUtils.htmlEncode(item_Marquee.get_xml_report()) + "</report> \n";					
				strxml += "<status>" + TextUtils.htmlEncode(item_Marquee.get_xml_status()) + "</status> \n";					
				// The delete and read flags are stored as 1 or 0 so they survive the next load.
				if ( item_Marquee.get_xml_delete() )
					strxml += "<delete>1</delete> \n";					
				else
					strxml += "<delete>0</delete> \n";					
				
				if ( item_Marquee.get_xml_isread() )
					strxml += "<read>1</read> \n";					
				else
					strxml += "<read>0</read> \n";					
				strxml += "</flow_subtitles> \n";
			}
			
			strxml += "</removed> \n";
			fwxml.write( strxml );
			fwxml.close();
			bres = true;
		}
		catch(Exception e)
		{
		}
		return bres;
	}
	
	/**
	 * Receives package added or install broadcasts; an added package currently leads to no action.
	 */
	public class SystemInstallReceiver extends BroadcastReceiver{
		 @Override 
		 public void onReceive(Context context, Intent intent) {
		   if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
		   }
		 } 
	}
	
	/**
	 * Handles the app's own broadcasts; onReceive runs on the main thread, so the install branch
	 * moves its network work to a thread.
	 */
	public class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Final copies let the thread below read the intent after onReceive returns.
			final Intent fintent = intent;
			final String straction = intent.getAction();
			if ("com.ralrevio.service.install".equals(straction)) {
				Thread mthread = new Thread()
				{
					public void run()
					{
						try
						{
							if (Engine.g_xmlUserdata != null)
							{
								m_xmlUser_device = Engine.g_xmlUserdata;
							}
							
							Bundle bud = fintent.getExtras();
					        String strAppID = bud.getString("AppID");	
					        String strAppName = bud.getString("AppName");
					        String strPackageName = bud.getString("PackageName");
					        // Stored in the static field that getApkDataSourceHttpPost copies into
					        // the extras for the install screen.
					        miInstallType = bud.getInt("InstallType", 0);
	
							// Re-reads the same extras directly from the intent; these values are
							// the ones used below.
							strAppID = fintent.getStringExtra("AppID");
							strAppName = fintent.getStringExtra("AppName");
							strPackageName = fintent.getStringExtra("PackageName");
							
							// A request for an app already queued is ignored, so repeated taps do
							// not start parallel downloads.
							boolean bInstalled = CheckOnInstallList(strAppID);
							
							if (!bInstalled)
							{
								AppId_PackageName item_AppId_PackageName = new AppId_PackageName();
								item_AppId_PackageName.set_AppID(strAppID);
								item_AppId_PackageName.set_AppPackageName(strPackageName);
								// Queued before the download starts so duplicate requests are
								// rejected while it runs.
								Engine.g_lt_AppId_PackageName.add( item_AppId_PackageName );

								String strURL = mstrServerPath + "download.php";
								
								// Must run first: it sets mnotif and miappid, which the download
								// loop uses to update the progress bar.
								showInstallNotification(strAppName, strAppID);
								// Download
								if (getApkDataSourceHttpPost(strURL, strAppID))
									setdownload( strAppID );
								else
								{
									// not downloaded: dropped as an install that did not happen, and the app page shows Download again
									Engine.g_lt_AppId_PackageName.remove(item_AppId_PackageName);
									// Listeners can match the failure to the screen by the AppID
									// extra.
									Intent msgintent = new Intent("com.ralrevio.install.done");
									msgintent.putExtra("AppID", strAppID);
									msgintent.putExtra("Installed", false);
									sendBroadcast(msgintent);
								}
	
								int iappid = Integer.valueOf(strAppID);
								NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								// The progress notification is removed after both success and
								// failure, using the same id formula as showInstallNotification.
								nm.cancel(R.string.app_name + iappid);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				};
				mthread.start();
			}
			else if ("com.ralrevio.service.postreview".equals(intent.getAction())) {
				try
				{
					// The review screen is started directly from the receiver because it only
					// builds an intent and needs no network.
					String strAppID = fintent.getStringExtra("AppID");
					
					Intent intent2 = new Intent();
					intent2.setAction("POST_REVIEW");
					intent2.setClass(context, MainPhoneActivity.class);
					// Passes the current device profile to the activity so it can post the review
					// with the same account data.
					intent2.putExtra("UserData", m_xmlUser_device);
					Bundle bud = new Bundle();
					bud.putString("ReviewAppID", strAppID);
					bud.putString("BAppID", "");
					intent2.putExtras(bud);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if ("com.ralrevio.service.allupdate".equals(intent.getAction())) {
				try {
					// Web Install Check
					new Thread(){
						public void run(){
							// WebInstallUpdate does network I/O, so it gets its own thread.
							WebInstallUpdate();
						}
					}.start();
					// User Message Check, on this thread: the main screen that sends this
					// broadcast shows the marquee it refreshes when its first list arrives
					CheckUserMsg();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}


}
