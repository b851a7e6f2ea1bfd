/*
 * Keeps the state that the screens and the service share as static fields: the signed-in user, the
 * current app and package, category lists, menu, marquee, the install queue and the last location.
 * setContex must run before getGPS can do anything. getGPS keeps g_strGPS and the user's gps field
 * in step and raises g_bgpschange; the request builders read that flag to add the device block
 * once and then clear it. downloadDir is worked out once, when the class loads.
 */
package com.ralrevio;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state shared by the screens and the service. Everything is static; getInstance only
 * hands out the one object for the callers that keep an mEngine.
 */
public class Engine {

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static Engine mInstance = new Engine();
	private static Context mContext = null;

	// signed-in user and device data, set by LoginActivity and the service; null until then
	public static xmlUser g_xmlUserdata = null;
	public static xmlAppDetail g_xml_appdetail = null;
	public static String g_str_ServerPath = "";
	public static String g_str_AppID = "";
	public static String g_str_PackageName = "";
	// null tells MainPhoneActivity to fetch catelist.php
	public static List<xmlCategory> g_lt_xmlAllCategory = null;
	public static List<xmlCategory> g_lt_xmlCategory = new ArrayList<xmlCategory>();
	public static long g_gotCategoryTime = 0;
	public static String[] g_str_ary_menu = new String[0];
	public static String g_strMarquee = "";
	// apps handed to the service for download and install
	public static List<AppId_PackageName> g_lt_AppId_PackageName = new ArrayList<AppId_PackageName>();
	public static List<String> g_ltstr_installingID = new ArrayList<String>();
	public static String g_strGPS = "";
	/**
	 * Raised by getGPS on a new location and cleared by the first request that sends the device
	 * block.
	 */
	public static boolean g_bgpschange = false;
	public static boolean bservicerun = false;
	public static String downloadDir = getDownloadDir();

	public static Engine getInstance() {
		return mInstance;
	}

	public static void setContex(Context context) {
		// The application context is kept rather than the caller's, so the static field does not
		// hold on to one screen. The passed context is kept only when it has no application
		// context.
		Context appContext = context.getApplicationContext();
		mContext = (appContext != null) ? appContext : context;
	}

	/**
	 * Reads the last known location into g_strGPS as "lat,lng" and raises g_bgpschange when it
	 * differs from the value before. Without a context or a location g_strGPS is left as it is.
	 */
	public static void getGPS() {
		if (mContext == null)
			return;
		try {
			LocationManager locMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// A GPS fix is preferred, and the network fix is used only when there is no GPS fix.
			Location loc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
				loc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null)
				return;
			// Example: latitude 1.5 and longitude -2.25 give "1.5,-2.25". The same fix read again
			// compares equal and raises nothing.
			String strGPS = loc.getLatitude() + "," + loc.getLongitude();
			if (!strGPS.equals(g_strGPS)) {
				g_strGPS = strGPS;
				// the device block sends the user's gps, so keep it current
				if (g_xmlUserdata != null)
					g_xmlUserdata.set_xml_gps(strGPS);
				g_bgpschange = true;
			}
		} catch (Exception e) {
			// no location permission or no provider
			e.printStackTrace();
		}
	}

	private static String getDownloadDir() {
		// This fixed path is returned if reading the external storage directory throws. If mkdirs
		// fails it only returns false, and the computed path is still returned.
		String strDir = "/sdcard/download/";
		try {
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/";
			new File(strDir).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDir;
	}
}
