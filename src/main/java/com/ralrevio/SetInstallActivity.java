/*
 * Hands a downloaded package file to the system viewer and, when that activity returns, asks the
 * package manager whether the app is now installed. The app ID travels as the request code and is
 * mapped to a package name through the shared Engine.g_lt_AppId_PackageName list, whose entry is
 * then dropped. On install it broadcasts the result, records the app in a local install.xml
 * (seeded from the server if the file is absent) and posts a report on a background thread.
 * Otherwise it broadcasts failure or, in uninstall mode, posts an uninstall report. Every server
 * call is a UTF-8 form POST whose XML reply is read with SAX.
 */
package com.ralrevio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SetInstallActivity extends Activity {
	/**
	 * Cached install list shared by all instances; ReportInstallXML fills it from install.xml or
	 * from the server, and WriteInstallXMLToFile serializes it.
	 */
	private static List<xmlAppList> mlt_xmlAppList_Install;
	private static String mstrXMLInstallFileName = "install.xml";
	private static String mstrXMLInstallFilePath = "";
	/**
	 * Set in onActivityResult before ReportInstallXML runs, because ReportInstallXML tests this
	 * path for existence.
	 */
	private static String mstrXMLInstallFullFileName = "";
	/**
	 * Static, so the mode read in onCreate is still seen in onActivityResult; 1 selects uninstall
	 * reporting when the app is found missing.
	 */
	private static int miInstallType = 0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Refreshed here as well as in onCreate; the report and list methods read both fields.
		mEngine = Engine.getInstance();
		m_xmlUserdata = mEngine.g_xmlUserdata;
		// The request code is the app ID that openApkFile parsed to an int, so it comes back in
		// plain decimal form: an ID of "007" arrives here as "7".
		final String strAppID = String.valueOf(requestCode);
		
		// Must run before RemoveInstallItem, since the package name is looked up from the entry
		// that call deletes.
		boolean binstalled = CheckAppInstalled(strAppID);
		if(binstalled){
			Intent msgintent = new Intent();  
			msgintent.setAction("com.ralrevio.install.done");
			Bundle bud = new Bundle();
			bud.putString("AppID", strAppID);
			bud.putBoolean("Installed", true);
			msgintent.putExtras(bud);
			sendBroadcast(msgintent);
			//ReportInstall
			
			File file_dir = this.getFilesDir();
			// Parent plus name rebuilds the files directory path itself, so install.xml is placed
			// directly inside the app's files directory.
			mstrXMLInstallFilePath = file_dir.getParent() + File.separator + file_dir.getName();
			mstrXMLInstallFullFileName = mstrXMLInstallFilePath + "/" + mstrXMLInstallFileName;
			// Runs on this thread and may make up to two blocking server requests before the
			// background report is started.
			ReportInstallXML(mstrXMLInstallFullFileName, strAppID);
			
			final String strinstallURL = Engine.g_str_ServerPath + "install.php";
			// The report runs without being awaited: its status reply is discarded and finish()
			// does not wait for it.
			new Thread(){
				public void run(){
					ReportInstall(strinstallURL, strAppID);
				}
			}.start();
			RemoveInstallItem(strAppID);
		}else{
			// Not installed: the pending entry is dropped either way. With miInstallType 1 the
			// server is told of an uninstall and no broadcast is sent; otherwise listeners get
			// Installed=false.
			RemoveInstallItem(strAppID);
			if(miInstallType==1){
				final String strUninstallURL = Engine.g_str_ServerPath + "uninstall.php";
				new Thread(){
					public void run(){
						ReportUnInstall(strUninstallURL, strAppID);
					}
				}.start();
			}else{
				Intent msgintent = new Intent();  
				msgintent.setAction("com.ralrevio.install.done");
				Bundle bud = new Bundle();
				bud.putString("AppID", strAppID);
				bud.putBoolean("Installed", false);
				msgintent.putExtras(bud);
				sendBroadcast(msgintent);				
			}
		}

        // Closes this activity in every branch once the outcome has been handled.
        finish();
 
     }	

	private Engine mEngine;
	private xmlUser m_xmlUserdata;
	
	private String mstrServerPath="";
	/**
	 * Requires the extras AppID (a decimal string), APKFileName and APKFileFolder; InstallType
	 * defaults to 0 when absent. mstrServerPath comes from a string resource and is the base for
	 * the list and detail requests, while the reports use Engine.g_str_ServerPath.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		mEngine = Engine.getInstance();
		m_xmlUserdata = mEngine.g_xmlUserdata;
		
		mstrServerPath = this.getResources().getString(R.string.str_server_url);
		
		Bundle bud = getIntent().getExtras();
		String str_itemno = bud.getString("AppID");//AppID
	    String strfilename = bud.getString("APKFileName");
	    String strLocalDataFolder = bud.getString("APKFileFolder");
	    miInstallType = bud.getInt("InstallType",0); //0:Install, 1:Uninstall
	    
		File apkTempFile = new File(strLocalDataFolder,strfilename);
		openApkFile(apkTempFile, str_itemno);		
	}

	
	/**
	 * Starts the viewer for the file with the app ID as request code, so onActivityResult receives
	 * it back. Integer.valueOf throws NumberFormatException for a non-numeric ID, and only a code
	 * of 0 or more gets a result delivered.
	 */
	public void openApkFile(File f, String strappid){ 
		  Intent intent = new Intent();  
		  intent.setAction(android.content.Intent.ACTION_VIEW);  
		  String type  = getMIMEType(f); 
		  intent.setDataAndType(Uri.fromFile(f), type);
		  int iappid = Integer.valueOf(strappid);
		  startActivityForResult(intent, iappid);  
	} 

	private String getMIMEType(File f) {
		  String fName = f.getName();   //get the file extension  
		  String end=  fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();  
		  //recognize  the file type 
		  String type = "";   
		  //audio recordings   
		  if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")){ 
			  type = "audio";
		  }else if(end.equals("3gp")||end.equals("mp4")){
			  type = "video";
		  }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")){
			  type = "image";
		  }
		  else if(end.equals("apk")){
			  type = "application/vnd.android.package-archive"; 
		  } 
		  else{      
			  type = "*";
		  }   
		  //if is not Android APK files   
		  if(end.equals("apk")){    } 
		  else{     
		  type += "/*";   
		  }   
		  return type;
	} 	
	
	
	/**
	 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it
	 * along with any missing parents; returns false only when creation fails.
	 */
	private boolean bIfExistFolder(String strFolder){
		boolean bReturn;

		File f = new File(strFolder);
		if (!f.exists()) {
			if(f.mkdirs()) {
				bReturn = true;
			}
			else {
				bReturn = false;
			}
		}
		else {
			bReturn = true;
		}
		
		return bReturn;
		
	}
	
	/**
	 * Deletes every entry whose ID matches, not just the first one.
	 */
	private void RemoveInstallItem(String instrAPPID){
		int icount = Engine.g_lt_AppId_PackageName.size();
		AppId_PackageName item_AppId_PackageName;
		String strAppID;
		for(int i=0;i<icount;i++){
			item_AppId_PackageName = Engine.g_lt_AppId_PackageName.get(i);
			strAppID = item_AppId_PackageName.get_AppID();
			if(instrAPPID.equals(strAppID)){
				// Stepping i and icount back keeps the scan on the element that shifted into slot
				// i. For example, with IDs [A,B,B,C] and target B, index 1 is removed twice,
				// leaving [A,C].
				Engine.g_lt_AppId_PackageName.remove(i);
				i--;
				icount--;
			}
		}
	}
	
	/**
	 * Returns the package name of the last entry with the given ID, since the loop never stops
	 * early, or an empty string when no entry matches.
	 */
	private String GetInstallListPackageName(String instrAPPID){
		AppId_PackageName item_AppId_PackageName;
		String strPackageName = "";
		String strAppID;

		int icount = Engine.g_lt_AppId_PackageName.size();
		for(int i=0;i<icount;i++){
			item_AppId_PackageName = Engine.g_lt_AppId_PackageName.get(i);
			strAppID = item_AppId_PackageName.get_AppID();
			if(instrAPPID.equals(strAppID)){
				strPackageName = item_AppId_PackageName.get_AppPackageName();
				
			}
		}		
	return strPackageName;
	}
	
	/**
	 * An app counts as installed when getPackageInfo finds its package; only NameNotFoundException
	 * is caught, and it maps to false.
	 */
	private boolean CheckAppInstalled(String strAppID){
		String strpackagename = GetInstallListPackageName(strAppID);
		boolean bApp_installed = false;
		PackageManager  packageManager = getPackageManager();  
		try
		{  
			packageManager.getPackageInfo(strpackagename, PackageManager.GET_ACTIVITIES);  
			bApp_installed = true;  
		}
	    catch (NameNotFoundException e)  
		{  
			bApp_installed = false;  
		}
		return bApp_installed;
	}
	
	/**
	 * Posts the install to strpath and returns the status text parsed by xmlResultHandler. It
	 * returns an empty string on a non-200 reply or on any exception, which is swallowed.
	 */
	private String ReportInstall(String strpath,String strAppID){
		String data="";
		HttpPost httpRequest = new HttpPost(strpath); //CreateHttpRequest
		List <NameValuePair> params = new ArrayList <NameValuePair>(); //CreateParameter
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
   		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));
   		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
   		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
   		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
   		// Device and location fields are sent only while g_bgpschange is set, and the flag is
   		// cleared here. So only the first of ReportInstall, ReportUnInstall or getAppListXML to
   		// run after a change carries them.
   		if(mEngine.g_bgpschange){
   			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
	   		params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	   		params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	   		params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	   		params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	   		params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));   	
	   		params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	   		params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
	   		mEngine.g_bgpschange = false;
   		}
   		
   		params.add(new BasicNameValuePair("item_no",strAppID));
   		// Sent as the raw millisecond count since the epoch, not as a formatted date.
   		long currentTimestamp = System.currentTimeMillis();
   		String strdate = String.valueOf(currentTimestamp);
   		params.add(new BasicNameValuePair("date",strdate));
   		try{ 
   			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); //AddParameter
   			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
   			if(httpResponse.getStatusLine().getStatusCode() == 200){ 
   				SAXParserFactory spf = SAXParserFactory.newInstance(); 
   				SAXParser sp = spf.newSAXParser(); 
   				// Get the XMLReader of the SAXParser we created. 
   				XMLReader xr = sp.getXMLReader(); 
   				// Create a new ContentHandler and apply it to the XML-Reader 
   				xmlResultHandler mThdl = new xmlResultHandler(); 
   				xr.setContentHandler(mThdl); 
   				// Create the input source from the response body 
   				InputSource is = new InputSource(httpResponse.getEntity().getContent()); 
   				xr.parse(is); 
   				// Get the parsed data. 
   				data = mThdl.getStatus(); 
   			} 
   		} catch(Exception e){ 
   		}
		return data;
	}	
	
	
	/**
	 * Parses a local install.xml with xmlAppListHandler; any exception, including one from a
	 * missing file, returns the empty list created here.
	 */
	private List<xmlAppList> getLocalInstallXML(final String path){ 
   		List<xmlAppList> data = new ArrayList<xmlAppList>(); 
   		try{ 
   			 
   			// Get the XML file as a local file.
   			File fxml = new File(path);
   			SAXParserFactory spf = SAXParserFactory.newInstance(); 
   			SAXParser sp = spf.newSAXParser(); 
   			// Create a new ContentHandler and apply it to the XML-Reader 
   			xmlAppListHandler mVhdl = new xmlAppListHandler(); 
   			sp.parse(fxml, mVhdl); 
   			// Get the parsed data. 
   			data = mVhdl.getParsedData();   			
   		} catch(Exception e){ 
   		}
		return data; 
   	}	
	
	
	/**
	 * Adds the app to the local install record if it is not already listed. The list comes from
	 * the file when mstrXMLInstallFullFileName exists; otherwise it comes from the server and is
	 * written out at once, and a failed server fetch returns with nothing saved. A missing app is
	 * filled in from a detail request, stamped with today's date as yyyy/MM/dd, appended, and the
	 * whole file is rewritten. A failed detail request ends without adding anything.
	 */
	private void ReportInstallXML(String strLocalPath,String strAppID){

		boolean badditem=true;
		File f = new File(mstrXMLInstallFullFileName);
		if (f.exists()){
			mlt_xmlAppList_Install = getLocalInstallXML(strLocalPath);			
		}else{
			List<xmlAppList> mlt_xmlAppList_All = new ArrayList<xmlAppList>(); 
			String strpath = mstrServerPath + "already_item.php";
			mlt_xmlAppList_All = getAppListXML(strpath);
			if(mlt_xmlAppList_All == null){
				return;
			}
			mlt_xmlAppList_Install = mlt_xmlAppList_All;
			WriteInstallXMLToFile(mstrXMLInstallFullFileName);
		}
		
		int icount = mlt_xmlAppList_Install.size();
		xmlAppList xml_itemApp;
		for(int i=0;i<icount;i++){
			xml_itemApp = mlt_xmlAppList_Install.get(i);
			String StrAppID_XML = xml_itemApp.get_xml_item_no();
			// Any match marks the app as already recorded, so duplicates in the list change
			// nothing.
			boolean bin = strAppID.equals(StrAppID_XML);
			if(bin){
				badditem = false;
			}
		}


	    String Strdate=(String) DateFormat.format("yyyy/MM/dd", new Date().getTime());
		
		if(badditem){
			String strpath = mstrServerPath + "detail.php";
			xmlAppDetail xml_appdetail_install = getAppDetailXML(strpath,strAppID);
			if(xml_appdetail_install == null){
				return;
			}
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
			
			String strpackagename = xml_appdetail_install.get_xml_package_name();
			xml_item.set_xml_package_name(strpackagename);
			xml_item.set_xml_install_date(Strdate);
			mlt_xmlAppList_Install.add(xml_item);
			
			WriteInstallXMLToFile(strLocalPath);
		}
		
		
	}
	
	/**
	 * Requests one item's detail, always sending the full device field set without reading or
	 * clearing g_bgpschange. Returns null only when an exception is thrown. A non-200 reply
	 * returns the default-constructed xmlAppDetail, whose values ReportInstallXML then copies into
	 * the new entry.
	 */
	private xmlAppDetail getAppDetailXML(final String strpath,final String strAppID){ 
   		xmlAppDetail data = new xmlAppDetail(); 
   		HttpPost httpRequest = new HttpPost(strpath); //CreateHttpRequest
   		List <NameValuePair> params = new ArrayList <NameValuePair>(); //CreateParameter
   		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
   		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));
   		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
   		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
   		params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
   		params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
   		params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
   		params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
   		params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
   		params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));
   		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
   		params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
   		params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
   		params.add(new BasicNameValuePair("records","300"));
   		params.add(new BasicNameValuePair("st_recno","1"));
   		params.add(new BasicNameValuePair("item_no",strAppID));
   		try{ 
   			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); //AddParameter
   			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
   			if(httpResponse.getStatusLine().getStatusCode() == 200){ 
   				SAXParserFactory spf = SAXParserFactory.newInstance(); 
   				SAXParser sp = spf.newSAXParser(); 
   				// Get the XMLReader of the SAXParser we created. 
   				XMLReader xr = sp.getXMLReader(); 
   				// Create a new ContentHandler and apply it to the XML-Reader 
   				xmlAppDetailHandler mThdl = new xmlAppDetailHandler(); 
   				xr.setContentHandler(mThdl); 
   				// Create the input source from the response body 
   				InputSource is = new InputSource(httpResponse.getEntity().getContent()); 
   				xr.parse(is); 
   				// Get the parsed data. 
   				data = mThdl.getParsedData(); 
   			} 
   		} catch(Exception e){ 
   			data = null; 
   		} 
   		return data; 
   	} 	
	

	/**
	 * Fetches the server's list for this user with xmlAppListInstallHandler. Returns null when an
	 * exception is thrown, including for a non-numeric status. A non-200 reply returns the empty
	 * list, which ReportInstallXML treats as a successful fetch and writes to disk.
	 */
	private List<xmlAppList> getAppListXML(final String path){ 
   		List<xmlAppList> data = new ArrayList<xmlAppList>(); 
   		HttpPost httpRequest = new HttpPost(path); //CreateHttpRequest
   		
   		List <NameValuePair> params = new ArrayList <NameValuePair>(); //CreateParameter
   		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
   		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));
   		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
   		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
   		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
   		if(mEngine.g_bgpschange){
   			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
	   		params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	   		params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	   		params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	   		params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	   		params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));   	
	   		params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	   		params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
	   		mEngine.g_bgpschange = false;
   		}
   		params.add(new BasicNameValuePair("records","300"));
   		params.add(new BasicNameValuePair("st_recno","1"));
   		
   		try{ 
   			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); //AddParameter
   			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
   			if(httpResponse.getStatusLine().getStatusCode() == 200){ 
   				SAXParserFactory spf = SAXParserFactory.newInstance(); 
   				SAXParser sp = spf.newSAXParser(); 
   				// Get the XMLReader of the SAXParser we created. 
   				XMLReader xr = sp.getXMLReader(); 
   				xmlAppListInstallHandler mThdl = new xmlAppListInstallHandler(); 
   				xr.setContentHandler(mThdl); 
   				
   				InputSource is = new InputSource(httpResponse.getEntity().getContent()); 
   				xr.parse(is); 

   				// The list is taken before the status check but is replaced by null if that check
   				// throws.
   				data = mThdl.getImstalldData(); 
   				// throws if the status is not a number
   				Integer.valueOf(mThdl.getStatus()).intValue();
   				
   			} 
   		} catch(Exception e){ 
   			data = null; 
   		} 
   		return data; 
   	}	
	
	/**
	 * Rewrites the whole file from mlt_xmlAppList_Install. The old file is deleted, the full
	 * document is built as one string and written in a single call. Returns true only if writing
	 * and closing succeed; callers ignore the result.
	 */
	private boolean WriteInstallXMLToFile(String strFileName){
		File f = new File(strFileName);
		if (f.exists()){
			f.delete();
		}
		
		File fxml = new File(strFileName);
		boolean bwrite=false;
		try {
			FileWriter fwxml = new FileWriter(fxml);
			
			//Write install file
			String strxml="<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
			strxml+="<removed> \n";
			xmlAppList xml_itemApp;
			int icount = mlt_xmlAppList_Install.size();
			for(int i=0;i<icount;i++){
				xml_itemApp = mlt_xmlAppList_Install.get(i);
				strxml+="<itemlist> \n";
				// htmlEncode escapes markup characters such as & and <, so stored values cannot
				// break the element structure; one itemlist block is emitted per entry, in list
				// order.
				strxml+="<item_no>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_no()) + "</item_no> \n";
				strxml+="<item_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_name()) + "</item_name> \n";
				strxml+="<item_ver>" + TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver()) + "</item_ver> \n";
				strxml+="<img_s>" + TextUtils.htmlEncode(xml_itemApp.get_xml_img_s()) + "</img_s> \n";      
				strxml+="<downloads>" + TextUtils.htmlEncode(xml_itemApp.get_xml_downloads()) + "</downloads> \n"; 
				strxml+="<score>" + TextUtils.htmlEncode(xml_itemApp.get_xml_score()) + "</score> \n"; 	
				strxml+="<author>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author()) + "</author> \n";
				strxml+="<author_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author_name()) + "</author_name> \n";
				strxml+="<pay_soft>" + TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft()) + "</pay_soft> \n";
				strxml+="<price_cht>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht()) + "</price_cht> \n";
				strxml+="<price_chs>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs()) + "</price_chs> \n";
				strxml+="<price_eng>" + TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng()) + "</price_eng> \n";
				strxml+="<remove_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_remove_date()) + "</remove_date> \n";
				strxml+="<package_name>" + TextUtils.htmlEncode(xml_itemApp.get_xml_package_name()) + "</package_name> \n";
				strxml+="<install_date>" + TextUtils.htmlEncode(xml_itemApp.get_xml_install_date()) + "</install_date> \n";
				strxml+="</itemlist> \n";    
			}
			strxml+="</removed> \n";
			
			fwxml.write(strxml);
			fwxml.close();
			
			bwrite = true;
		} catch (Exception e) {
		}
		
		return bwrite;
		
	}	
	
	
	/**
	 * Sends the same request as ReportInstall, but to the uninstall endpoint; it also consumes the
	 * g_bgpschange flag and returns the parsed status or an empty string.
	 */
	private String ReportUnInstall(String strpath,String strAppID){
		String data="";
		HttpPost httpRequest = new HttpPost(strpath); //CreateHttpRequest
		List <NameValuePair> params = new ArrayList <NameValuePair>(); //CreateParameter
		params.add(new BasicNameValuePair("virtual_site",m_xmlUserdata.get_xml_virtual_site()));
   		params.add(new BasicNameValuePair("cust_id",m_xmlUserdata.get_xml_cust_id()));
   		params.add(new BasicNameValuePair("passwd",m_xmlUserdata.get_xml_passwd()));
   		params.add(new BasicNameValuePair("lang",m_xmlUserdata.get_xml_lang()));
   		params.add(new BasicNameValuePair("sno",m_xmlUserdata.get_xml_sno()));
   		if(mEngine.g_bgpschange){
   			params.add(new BasicNameValuePair("brand",m_xmlUserdata.get_xml_brand()));
	   		params.add(new BasicNameValuePair("model",m_xmlUserdata.get_xml_model()));
	   		params.add(new BasicNameValuePair("os_ver",m_xmlUserdata.get_xml_os_ver()));
	   		params.add(new BasicNameValuePair("resolution_w",m_xmlUserdata.get_xml_resolution_w()));
	   		params.add(new BasicNameValuePair("resolution_h",m_xmlUserdata.get_xml_resolution_h()));
	   		params.add(new BasicNameValuePair("carriers",m_xmlUserdata.get_xml_carriers()));   	
	   		params.add(new BasicNameValuePair("pnum",m_xmlUserdata.get_xml_pnum()));
	   		params.add(new BasicNameValuePair("gps",m_xmlUserdata.get_xml_gps()));
	   		mEngine.g_bgpschange = false;
   		}
   		
   		params.add(new BasicNameValuePair("item_no",strAppID));
   		long currentTimestamp = System.currentTimeMillis();
   		String strdate = String.valueOf(currentTimestamp);
   		params.add(new BasicNameValuePair("date",strdate));
   		try{ 
   			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); //AddParameter
   			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
   			if(httpResponse.getStatusLine().getStatusCode() == 200){ 
   				SAXParserFactory spf = SAXParserFactory.newInstance(); 
   				SAXParser sp = spf.newSAXParser(); 
   				// Get the XMLReader of the SAXParser we created. 
   				XMLReader xr = sp.getXMLReader(); 
   				// Create a new ContentHandler and apply it to the XML-Reader 
   				xmlResultHandler mThdl = new xmlResultHandler(); 
   				xr.setContentHandler(mThdl); 
   				// Create the input source from the response body 
   				InputSource is = new InputSource(httpResponse.getEntity().getContent()); 
   				xr.parse(is); 
   				// Get the parsed data. 
   				data = mThdl.getStatus(); 
   			} 
   		} catch(Exception e){ 
   		}
		return data;
	}		
	
}
