/*
 * Shows the apps the user has removed, kept in a local uninstall.xml, and keeps that list in line
 * with what the device has installed and what the server has been told. On create, a worker thread
 * posts to already_item.php for an app list and checks each package with PackageManager. Each
 * missing package is added to the local file and reported to uninstall.php. Entries that are
 * installed again are then pruned, and the file is reloaded. UI_Handler then builds the list and
 * two gallery adapters, which read the activity's fields directly. Navigation taps return a
 * ReturnFunction code and finish; list taps open AppDetailsActivity.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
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
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fields below are filled in two phases: views in SetObjict on the main thread, data lists by the
 * worker thread started in onCreate; adapters are created only after the worker posts
 * MSG_UPDATE_CREATE, so they never see the lists before assignment.
 */
public class AppRmovedActivity extends Activity {
	// 定義物件
	private GalleryCategoryAdapter m_adapter_category;
	/**
	 * Created in UI_Handler; reads mstr_ary_menu, so it must not be built before the worker thread
	 * has copied that array from the Engine object.
	 */
	private GalleryMenuAdapter m_adapter_menu;
	/**
	 * Created in UI_Handler once mlt_xmlAppList_RemovedApp holds the parsed local file.
	 */
	private AppAdapterList_RemovedApp m_adapterlist_RemovedApp;
	/**
	 * Rows shown in the list, parsed from uninstall.xml after pruning; list clicks index into it
	 * by row position, so it must match what the adapter displays.
	 */
	private List<xmlAppList> mlt_xmlAppList_RemovedApp;
	/**
	 * Copied from mEngine.g_lt_xmlCategory by the worker thread; may be null, which the category
	 * adapter treats as zero items.
	 */
	private List<xmlCategory> mlt_xmlCategory;
	/**
	 * Credentials and device fields sent with every server request; taken from
	 * mEngine.g_xmlUserdata in onCreate, so every request method depends on onCreate having run
	 * first.
	 */
	private xmlUser m_xmlUserdata;

	/**
	 * Menu labels copied from mEngine.g_str_ary_menu; GalleryMenuAdapter.getCount dereferences it
	 * without a null check.
	 */
	private String[] mstr_ary_menu;
	private String mstrMarquee = "";
	/**
	 * Holds the dialog shown by ShowProgressDlg; set to null again on dismissal, so each show must
	 * be paired with one hide.
	 */
	public ProgressDialog mProgsDlg = null;
	/**
	 * Base URL from the str_server_url resource; endpoint names such as already_item.php and
	 * relative icon paths are appended to it.
	 */
	private String mstrServerPath = "";

	private Gallery mGaly_Category;
	private Gallery mGaly_Menu;
	private ImageButton miBtnHome;
	private ImageButton miBtnSearch;
	private ImageButton miBtnLeft_t;
	private ImageButton miBtnRight_t;
	private ImageButton miBtnLeft_b;
	private ImageButton miBtnRight_b;
	private TextView mTxtvMessage;
	private ListView mlistv_RemovedApp;

	// 設定UI狀態
	private int m_idmw, m_idmh;
	/**
	 * Gallery positions passed in by the caller through the "MenuPos" and "CatePos" extras,
	 * restored when the galleries are filled.
	 */
	private int mipos_menu = 0;
	private int mipos_cate = 0;

	// 移除軟體設定
	protected static final int MSG_UPDATE_CREATE = 0x0100;
	/**
	 * what codes for UI_Handler; the two values only need to differ from each other.
	 */
	protected static final int MSG_SHOW_CONNECT_ERROR = 0x0109;
	/**
	 * App list from already_item.php, assigned only on an HTTP 200 reply; stays null otherwise,
	 * which makes onCreate skip CheckInstalled.
	 */
	private List<xmlAppList> mlt_xmlAppList_all;
	private String mstrXMLRemovedFileName = "uninstall.xml";
	/**
	 * Filled in onCreate and again inside CheckInstalled from getFilesDir, so uninstall.xml lives
	 * in the app's private files directory.
	 */
	private String mstrXMLRemovedFilePath = "";
	private String mstrXMLRemovedFullFileName;

	/**
	 * Working copy of the removed list that ReportLocalRemovedXML and
	 * CheckAllRemovedXMLAppInstalled re-read from disk, edit and pass to WriteRemovedXMLToFile,
	 * which serialises exactly this field.
	 */
	private List<xmlAppList> mlt_xmlAppList_removed;
	/**
	 * Set to true when any fetched app is found not installed.
	 */
	private boolean bhasRemove = false;
	private Engine mEngine;
	/**
	 * Language code parsed from the user data; 2 selects the chs price, 3 the eng price, any other
	 * value the cht price.
	 */
	private int milang = 0;

	/**
	 * Wires the screen, reads the caller's extras and starts the loading thread. Preconditions:
	 * the intent must carry extras, since getExtras() is dereferenced, and the user data's
	 * language must be a numeric string or Integer.valueOf throws. Missing MenuPos or CatePos keys
	 * read as 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_removed);

		// Must come before m_xmlUserdata is read below, since that value comes from this object.
		mEngine = Engine.getInstance();

		// Views must be looked up before any listener below is attached, or the setOnClickListener
		// calls would hit null fields.
		SetObjict();

		// 接收主程式的類別及位置
		Bundle bud = getIntent().getExtras();
		mipos_menu = bud.getInt("MenuPos");
		mipos_cate = bud.getInt("CatePos");

		this.mstrServerPath = this.getResources().getString(
				R.string.str_server_url);
		m_xmlUserdata = mEngine.g_xmlUserdata;
		// Example: a lang of "3" gives milang 3, so list rows show the eng price.
		milang = Integer.valueOf(this.m_xmlUserdata.get_xml_lang());

		// 計算手機螢幕大小
		DisplayMetrics dm = new DisplayMetrics();
		// Screen size stored in m_idmw and m_idmh.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_idmw = dm.widthPixels;
		m_idmh = dm.heightPixels;

		File file_dir = getFilesDir();
		// Rebuilds the files directory path from its parent and its own name, which yields that
		// same directory; uninstall.xml is then appended with "/".
		mstrXMLRemovedFilePath = file_dir.getParent() + File.separator
				+ file_dir.getName();
		this.mstrXMLRemovedFullFileName = mstrXMLRemovedFilePath + "/"
				+ this.mstrXMLRemovedFileName;

		// The dialog is shown before the thread starts and hidden in the thread's finally block,
		// so it closes whether loading succeeds or throws.
		ShowProgressDlg(true, this.getResources().getString(
				R.string.str_progressdlg_title), this.getResources().getString(
				R.string.str_progressdlg_content));
		// Network and disk work run here, off the main thread. The order matters: new removals are
		// recorded before the pruning pass, and the file is parsed for display only after both
		// have rewritten it. The UI is touched only by posting MSG_UPDATE_CREATE to UI_Handler.
		Thread mthread = new Thread() {
			public void run() {
				try{
					// 取得已安裝軟體資料
					AppRmovedActivity.this.getAppListXML(mstrServerPath + "already_item.php");
					// Null when the fetch failed or returned a non-200 status, in which case no
					// new removals are recorded this run.
					if (mlt_xmlAppList_all != null)
						CheckInstalled();
					CheckAllRemovedXMLAppInstalled(mstrXMLRemovedFullFileName);
					mlt_xmlAppList_RemovedApp = getLocalRemovedXML(mstrXMLRemovedFullFileName);
					// 將資料設成可以共用的變數
					mlt_xmlCategory = mEngine.g_lt_xmlCategory;
					mstr_ary_menu = mEngine.g_str_ary_menu;
					mstrMarquee = mEngine.g_strMarquee;

					// Sent only if every step above finished without throwing; on an exception the
					// list and galleries are never filled, and only the dialog is hidden.
					Message message = new Message();
					message.what = MSG_UPDATE_CREATE;
					UI_Handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 設定Progressbar消失
					ShowProgressDlg(false, "", "");
				}
			}
		};
		mthread.start();

		// 點選首頁
		miBtnHome.setOnClickListener(new OnClickListener() {
			// Each navigation tap builds a result intent with a ReturnFunction code (0 home, 1
			// search, 2 category gallery, 3 menu gallery), sets RESULT_OK and finishes, leaving
			// the caller to act on the code. setClass only labels the result intent; nothing is
			// launched from here.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AppRmovedActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 0);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// 點選搜尋
		miBtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AppRmovedActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 1);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// 點選列表(上)
		mGaly_Category.setOnItemClickListener(new OnItemClickListener() {
			// Returns the tapped category index as "Position" alongside ReturnFunction 2.
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(AppRmovedActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 2);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// 點選列表(下)
		mGaly_Menu.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(AppRmovedActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 3);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// 點選Gallery 往左
		miBtnLeft_t.setOnClickListener(new OnClickListener() {
			// Moves the category selection to the next index and stops at the last one; e.g. with
			// 5 items and index 4 selected, nothing happens.
			public void onClick(View v) {
				int icount = mGaly_Category.getCount();
				int isel = mGaly_Category.getSelectedItemPosition();
				if (isel < icount - 1) {
					mGaly_Category.setSelection(isel + 1);
				}
			}
		});
		// 點選Gallery 往右
		miBtnRight_t.setOnClickListener(new OnClickListener() {
			// Moves the category selection to the previous index and stops at 0.
			public void onClick(View v) {
				int isel = mGaly_Category.getSelectedItemPosition();
				if (isel > 0) {
					mGaly_Category.setSelection(isel - 1);
				}
			}
		});
		// 點選Menu 往左
		miBtnLeft_b.setOnClickListener(new OnClickListener() {
			// Same stepping as the category arrows, applied to the menu gallery.
			public void onClick(View v) {
				int icount = mGaly_Menu.getCount();
				int isel = mGaly_Menu.getSelectedItemPosition();
				if (isel < icount - 1) {
					mGaly_Menu.setSelection(isel + 1);
				}
			}
		});
		// 點選Menu 往右
		miBtnRight_b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int isel = mGaly_Menu.getSelectedItemPosition();
				if (isel > 0) {
					mGaly_Menu.setSelection(isel - 1);
				}
			}
		});

		// 點選已移除軟體列表
		mlistv_RemovedApp.setOnItemClickListener(new OnItemClickListener() {
			// Opens AppDetailsActivity for the tapped row, passing that row's item number as
			// "AppID"; the position indexes mlt_xmlAppList_RemovedApp, which the adapter also
			// renders in order.
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				final int ipos = position;
				// 設定Progressbar
				ShowProgressDlg(true, AppRmovedActivity.this.getResources()
						.getString(R.string.str_progressdlg_title),
						AppRmovedActivity.this.getResources().getString(
								R.string.str_progressdlg_content));
				Thread mthread = new Thread() {
					public void run() {
						try {
							// 點選後將APPID傳送到APP細節
							Intent intent = new Intent();
							Bundle bud = new Bundle();
							bud.putString("AppID",
									mlt_xmlAppList_RemovedApp.get(ipos)
											.get_xml_item_no());
							intent.setClass(AppRmovedActivity.this,
									AppDetailsActivity.class);
							intent.putExtras(bud);
							// Request code 0; onActivityResult has an empty body, so whatever the
							// details screen returns is not acted on.
							startActivityForResult(intent, 0);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// 設定Progressbar消失
							ShowProgressDlg(false, "", "");
						}
					}
				};
				mthread.start();
			}
		});
	}

	// 定義按鈕、標籤、List...
	private void SetObjict() {
		// Binds the view fields from the app_removed layout; called once from onCreate before any
		// listener is set.
		miBtnHome = (ImageButton) findViewById(R.id.id_ibtn_home);
		miBtnSearch = (ImageButton) findViewById(R.id.id_ibtn_search);
		mGaly_Category = (Gallery) findViewById(R.id.id_galy_category2);
		mGaly_Menu = (Gallery) findViewById(R.id.id_galy_menu);

		mTxtvMessage = (TextView) findViewById(R.id.id_txtv_message);

		miBtnLeft_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_l);
		miBtnRight_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_r);
		miBtnLeft_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_l);
		miBtnRight_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_r);
		mlistv_RemovedApp = (ListView) findViewById(R.id.id_listv_removedapp);
	}

	// 設定progressbar的顯示,內容,標題
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody) {
		// With bshow true, creates and shows a new dialog and keeps it in mProgsDlg. With false,
		// dismisses the current one and clears the field, so a hide must follow a show.
		if (bshow) {
			mProgsDlg = ProgressDialog.show(AppRmovedActivity.this, strTitle,
					StrBody, true);
			mProgsDlg.setIndeterminate(false);
		} else {
			mProgsDlg.dismiss();
			mProgsDlg = null;
		}
	}

	/*****************************************************************************************
	 * A2.app 連線程式
	 *****************************************************************************************/
	// 取得遠端Bitmap (圖形檔)
	public Bitmap getHttpBitmap(String imgurl) {
		// Downloads an image and decodes it with BitmapFactory. It returns null for a malformed
		// URL, for an IOException, or when the stream cannot be decoded.
		URL ImgFileUrl = null;
		Bitmap imgbitmap = null;
		try {
			ImgFileUrl = new URL(imgurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) ImgFileUrl
					.openConnection();
			// A connect timeout of 0 means HttpURLConnection waits without limit.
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
	 * Receives the result of AppDetailsActivity, started with request code 0; the body is empty,
	 * so nothing changes on return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/********************************************************************************************************************************
	 * 解析 xml 檔
	 ********************************************************************************************************************************/
	// 解析本地已移除軟體清單
	private List<xmlAppList> getLocalRemovedXML(String path) {
		// Parses the local removed-app XML with xmlAppListHandler. Any exception, such as the file
		// not existing yet on first use, leaves the empty list created here as the result.
		List<xmlAppList> data = new ArrayList<xmlAppList>();
		try {
			File fxml = new File(path);
			// 解析xml
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			xmlAppListHandler mVhdl = new xmlAppListHandler();
			sp.parse(fxml, mVhdl);
			data = mVhdl.getParsedData();
		} catch (Exception e) {
		}
		return data;
	}

	/********************************************************************************************************************************
	 * 尋找及寫入已移除軟體
	 ********************************************************************************************************************************/
	// 尋找已安裝軟體是否存在
	private void CheckInstalled() {
		// For each app in mlt_xmlAppList_all whose package is not installed, adds it to
		// uninstall.xml and reports it to uninstall.php. ReportLocalRemovedXML skips item numbers
		// already in the file. ReportRemoveApp has no such check, so each removed app is reported
		// again on every run where it is still absent. Precondition: mlt_xmlAppList_all is
		// non-null.
		String strpackagename;
		String strAPPID;
		int icount = mlt_xmlAppList_all.size();
		xmlAppList item_xmlAppList;
		String strURL = mstrServerPath + "uninstall.php";
		for (int i = 0; i < icount; i++) {
			// 取得所有軟體資料
			item_xmlAppList = mlt_xmlAppList_all.get(i);
			strpackagename = item_xmlAppList.get_xml_package_name();
			strAPPID = item_xmlAppList.get_xml_item_no();
			boolean bres = CheckAppInstalled(strpackagename);
			if (bres == false) {
				bhasRemove = true;
				// 取得本地存放路徑
				File file_dir = getFilesDir();
				mstrXMLRemovedFilePath = file_dir.getParent() + File.separator
						+ file_dir.getName();
				mstrXMLRemovedFullFileName = mstrXMLRemovedFilePath + "/"
						+ mstrXMLRemovedFileName;
				// 新增至本地uninstall.xml
				ReportLocalRemovedXML(mstrXMLRemovedFullFileName, strAPPID);
				// 將資料上傳至後端uninstall.php
				ReportRemoveApp(strURL, strAPPID);
			}
		}
	}

	// 從APP_ID重新比對及寫入檔案(檢查REMOVE檔是否已安裝)
	private void CheckAllRemovedXMLAppInstalled(String strLocalPath) {
		xmlAppList xml_itemApp;
		xmlAppDetail xml_appdetail_removed;
		String strpackagename;
		mlt_xmlAppList_removed = getLocalRemovedXML(strLocalPath);
		int icount = mlt_xmlAppList_removed.size();
		boolean brewrite = false;
		// Walks from the end so that remove(i) only shifts entries already visited; iterating
		// forward would skip the element after each removal.
		for (int i = icount - 1; i > -1; i--) {
			// 從列表取得軟體項目
			xml_itemApp = mlt_xmlAppList_removed.get(i);
			strpackagename = xml_itemApp.get_xml_package_name();
			// Entries written by ReportLocalRemovedXML have no package name copied in, so the name
			// is looked up via detail.php by item number and stored on the entry, and it reaches
			// disk on the next rewrite.
			if (strpackagename.equals("")) {
				// 從APP_ID抓APPPackagename
				xml_appdetail_removed = getAppDetailXML(mstrServerPath
						+ "detail.php", xml_itemApp.get_xml_item_no());
				// If the lookup threw, the detail is null and the package name keeps its previous
				// value.
				if (xml_appdetail_removed != null)
					strpackagename = xml_appdetail_removed.get_xml_package_name();
				xml_itemApp.set_xml_package_name(strpackagename);
			}
			boolean bres = CheckAppInstalled(strpackagename);
			// 檢查軟體是否為安裝狀態
			if (bres == true) {
				mlt_xmlAppList_removed.remove(i);
				brewrite = true;
			}
		}
		// 有項目移除時重新寫入檔案
		if (brewrite) {
			WriteRemovedXMLToFile(strLocalPath);
		}
	}

	// 若APP_ID找不到則重新比對及寫入檔案(將未安裝移入REMOVE檔)
	private void ReportLocalRemovedXML(String strLocalPath, String strAppID) {
		// Re-reads uninstall.xml, appends an entry for strAppID unless that item number is already
		// present, then rewrites the whole file. The new entry's fields are copied from
		// detail.php, and its remove date is today's date.
		mlt_xmlAppList_removed = getLocalRemovedXML(strLocalPath);
		int icount = mlt_xmlAppList_removed.size();
		boolean badditem = true;
		xmlAppList xml_itemApp;
		for (int i = 0; i < icount; i++) {
			xml_itemApp = mlt_xmlAppList_removed.get(i);
			String StrAppID_XML = xml_itemApp.get_xml_item_no();
			boolean bin = strAppID.equals(StrAppID_XML);
			if (bin)
				badditem = false;
		}
		// Formats today's date as yyyy/MM/dd; e.g. the 5th of March of a year gives the year
		// followed by "/03/05".
		String Strdate = (String) DateFormat.format("yyyy/MM/dd", new Date()
				.getTime());
		// Requested even when the item is already in the file; the result matters only when
		// badditem is true.
		xmlAppDetail xml_appdetail_removed = getAppDetailXML(mstrServerPath
				+ "detail.php", strAppID);
		// 將未安裝項目寫入一筆資料
		if (badditem && xml_appdetail_removed != null) {
			xmlAppList xml_item = new xmlAppList();
			xml_item.set_xml_author(xml_appdetail_removed.get_xml_author());
			xml_item.set_xml_author_name(xml_appdetail_removed
					.get_xml_author_name());
			xml_item.set_xml_downloads(xml_appdetail_removed
					.get_xml_downloads());
			xml_item.set_xml_img_s(xml_appdetail_removed.get_xml_img_s());
			xml_item.set_xml_item_name(xml_appdetail_removed.get_xml_item_name());
			xml_item.set_xml_item_no(xml_appdetail_removed.get_xml_item_no());
			xml_item.set_xml_item_ver(xml_appdetail_removed.get_xml_item_ver());
			xml_item.set_xml_pay_soft(xml_appdetail_removed.get_xml_pay_soft());
			xml_item.set_xml_price_chs(xml_appdetail_removed
					.get_xml_price_chs());
			xml_item.set_xml_price_eng(xml_appdetail_removed
					.get_xml_price_eng());
			xml_item.set_xml_price_cht(xml_appdetail_removed
					.get_xml_price_cht());
			xml_item.set_xml_score(xml_appdetail_removed.get_xml_score());
			xml_item.set_xml_remove_date(Strdate);
			mlt_xmlAppList_removed.add(xml_item);
			WriteRemovedXMLToFile(strLocalPath);
		}
	}

	// 寫入移除軟體檔案到本地XML
	private boolean WriteRemovedXMLToFile(String strFileName) {
		// Replaces uninstall.xml with the full contents of mlt_xmlAppList_removed. The document is
		// built in memory as one string, with each field passed through TextUtils.htmlEncode so
		// markup characters in names stay parseable. It returns true after a successful write and
		// false on any exception.
		File f = new File(strFileName);
		if (f.exists()) {
			f.delete();
		}
		File fxml = new File(strFileName);
		try {
			FileWriter fwxml = new FileWriter(fxml);
			String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
			strxml = strxml + "<removed> \n";
			int icount = mlt_xmlAppList_removed.size();
			xmlAppList xml_itemApp;
			// Element names here must match what xmlAppListHandler reads back in
			// getLocalRemovedXML, or saved fields would be lost on the next load.
			for (int i = 0; i < icount; i++) {
				xml_itemApp = mlt_xmlAppList_removed.get(i);
				strxml = strxml + "<itemlist> \n";
				strxml = strxml + "<item_no>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_item_no()) + "</item_no> \n";
				strxml = strxml + "<item_name>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_item_name()) + "</item_name> \n";
				strxml = strxml + "<item_ver>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_item_ver()) + "</item_ver> \n";
				strxml = strxml + "<img_s>" + TextUtils.htmlEncode(xml_itemApp.get_xml_img_s())
						+ "</img_s> \n";
				strxml = strxml + "<downloads>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_downloads()) + "</downloads> \n";
				strxml = strxml + "<score>" + TextUtils.htmlEncode(xml_itemApp.get_xml_score())
						+ "</score> \n";
				strxml = strxml + "<author>" + TextUtils.htmlEncode(xml_itemApp.get_xml_author())
						+ "</author> \n";
				strxml = strxml + "<author_name>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_author_name()) + "</author_name> \n";
				strxml = strxml + "<pay_soft>" + TextUtils.htmlEncode(xml_itemApp.get_xml_pay_soft())
						+ "</pay_soft> \n";
				strxml = strxml + "<price_cht>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_price_cht()) + "</price_cht> \n";
				strxml = strxml + "<price_chs>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_price_chs()) + "</price_chs> \n";
				strxml = strxml + "<price_eng>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_price_eng()) + "</price_eng> \n";
				strxml = strxml + "<remove_date>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_remove_date()) + "</remove_date> \n";
				strxml = strxml + "<package_name>"
						+ TextUtils.htmlEncode(xml_itemApp.get_xml_package_name())
						+ "</package_name> \n";
				strxml = strxml + "</itemlist> \n";
			}
			strxml = strxml + "</removed> \n";
			fwxml.write(strxml);
			fwxml.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	// 回報已經移除軟體資料回後端(uninstall.php)
	private String ReportRemoveApp(String strpath, String strAppID) {
		// Posts the user's credentials plus strAppID to uninstall.php. On HTTP 200 it returns the
		// status parsed by xmlAppDetailHandler. Any other status gives an empty string, and an
		// exception also posts a connection-error toast.
		String data = "";
		HttpPost httpRequest = new HttpPost(strpath);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata
				.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata
				.get_xml_cust_id()));
		params.add(new BasicNameValuePair("passwd", m_xmlUserdata
				.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));

		// Device fields are sent only while g_bgpschange is set, and clearing it here means only
		// the first request after a change carries them. This flag lives on the Engine object, so
		// it is shared with the other request methods in this file and with other code holding
		// that object.
		if (mEngine.g_bgpschange) {
			params.add(new BasicNameValuePair("brand", m_xmlUserdata
					.get_xml_brand()));
			params.add(new BasicNameValuePair("model", m_xmlUserdata
					.get_xml_model()));
			params.add(new BasicNameValuePair("os_ver", m_xmlUserdata
					.get_xml_os_ver()));
			params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata
					.get_xml_resolution_w()));
			params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata
					.get_xml_resolution_h()));
			params.add(new BasicNameValuePair("carriers", m_xmlUserdata
					.get_xml_carriers()));
			params.add(new BasicNameValuePair("pnum", m_xmlUserdata
					.get_xml_pnum()));
			params.add(new BasicNameValuePair("gps", m_xmlUserdata
					.get_xml_gps()));
			mEngine.g_bgpschange = false;
		}
		params.add(new BasicNameValuePair("records", "300"));
		params.add(new BasicNameValuePair("st_recno", "1"));
		params.add(new BasicNameValuePair("item_no", strAppID));
		// Sends the current time in milliseconds since the epoch as a decimal string.
		long currentTimestamp = System.currentTimeMillis();
		String strdate = String.valueOf(currentTimestamp);
		params.add(new BasicNameValuePair("date", strdate));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 觀掣xml handler
				xmlAppDetailHandler mThdl = new xmlAppDetailHandler();
				xr.setContentHandler(mThdl);
				// 讀取到的資料
				xr.parse(new InputSource(httpResponse.getEntity().getContent()));
				data = mThdl.getStatus();
			}
		} catch (Exception e) {
			Message message = new Message();
			message.what = MSG_SHOW_CONNECT_ERROR;
			UI_Handler.sendMessage(message);
			data = "";
		}
		return data;
	}

	// 檢查是否有安裝該程式
	private boolean CheckAppInstalled(String strpackagename) {
		// Returns true when PackageManager has info for the package. getPackageInfo throws
		// NameNotFoundException for a package that is not installed, which leaves the result
		// false.
		PackageManager packageManager = this.getPackageManager();
		boolean bApp_installed = false;
		try {
			packageManager.getPackageInfo(strpackagename,
					PackageManager.GET_ACTIVITIES);
			bApp_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return bApp_installed;
	}

	// 取得APPPackageName
	private xmlAppDetail getAppDetailXML(String strpath, String strAppID) {
		// Fetches one app's details from detail.php by item number. It returns the parsed
		// xmlAppDetail on HTTP 200 and the freshly constructed empty object on any other status.
		// On an exception it returns null and posts a connection-error toast, so callers checking
		// for null catch only failures that threw.
		xmlAppDetail data = new xmlAppDetail();
		HttpPost httpRequest = new HttpPost(strpath);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata
				.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata
				.get_xml_cust_id()));
		params.add(new BasicNameValuePair("passwd", m_xmlUserdata
				.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
		if (mEngine.g_bgpschange) {
			params.add(new BasicNameValuePair("brand", m_xmlUserdata
					.get_xml_brand()));
			params.add(new BasicNameValuePair("model", m_xmlUserdata
					.get_xml_model()));
			params.add(new BasicNameValuePair("os_ver", m_xmlUserdata
					.get_xml_os_ver()));
			params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata
					.get_xml_resolution_w()));
			params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata
					.get_xml_resolution_h()));
			params.add(new BasicNameValuePair("carriers", m_xmlUserdata
					.get_xml_carriers()));
			params.add(new BasicNameValuePair("pnum", m_xmlUserdata
					.get_xml_pnum()));
			params.add(new BasicNameValuePair("gps", m_xmlUserdata
					.get_xml_gps()));
			mEngine.g_bgpschange = false;
		}
		params.add(new BasicNameValuePair("records", "300"));
		params.add(new BasicNameValuePair("st_recno", "1"));
		params.add(new BasicNameValuePair("item_no", strAppID));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 觀掣xml handler
				xmlAppDetailHandler mThdl = new xmlAppDetailHandler();
				xr.setContentHandler(mThdl);
				// 讀取到的資料
				xr.parse(new InputSource(httpResponse.getEntity().getContent()));
				data = mThdl.getParsedData();
			}
		} catch (Exception e) {
			Message message = new Message();
			message.what = MSG_SHOW_CONNECT_ERROR;
			UI_Handler.sendMessage(message);
			data = null;
		}
		return data;
	}

	/********************************************************************************************************************************
	 * 主程式基本連線拉資料
	 ********************************************************************************************************************************/
	// 取得已安裝軟體資料
	private int getAppListXML(String path) {
		// Posts the user's credentials to already_item.php. On HTTP 200 it stores the parsed app
		// list in mlt_xmlAppList_all and returns the handler's status as an int. It returns 0 on
		// any other status or on an exception, and an exception also posts a connection-error
		// toast.
		int iStatus = 0;
		HttpPost httpRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata
				.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata
				.get_xml_cust_id()));
		params.add(new BasicNameValuePair("passwd", m_xmlUserdata
				.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
		if (mEngine.g_bgpschange) {
			params.add(new BasicNameValuePair("brand", m_xmlUserdata
					.get_xml_brand()));
			params.add(new BasicNameValuePair("model", m_xmlUserdata
					.get_xml_model()));
			params.add(new BasicNameValuePair("os_ver", m_xmlUserdata
					.get_xml_os_ver()));
			params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata
					.get_xml_resolution_w()));
			params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata
					.get_xml_resolution_h()));
			params.add(new BasicNameValuePair("carriers", m_xmlUserdata
					.get_xml_carriers()));
			params.add(new BasicNameValuePair("pnum", m_xmlUserdata
					.get_xml_pnum()));
			params.add(new BasicNameValuePair("gps", m_xmlUserdata
					.get_xml_gps()));
			mEngine.g_bgpschange = false;
		}
		params.add(new BasicNameValuePair("records", "300"));
		params.add(new BasicNameValuePair("st_recno", "1"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xmlAppListInstallHandler mThdl = new xmlAppListInstallHandler();
				xr.setContentHandler(mThdl);
				xr.parse(new InputSource(httpResponse.getEntity().getContent()));
				mlt_xmlAppList_all = mThdl.getImstalldData();
				// Integer.valueOf throws on a non-numeric status; the catch then returns 0, but
				// mlt_xmlAppList_all has already been assigned.
				iStatus = Integer.valueOf(mThdl.getStatus());
			}
		} catch (Exception e) {
			iStatus = 0;
			Message message = new Message();
			message.what = MSG_SHOW_CONNECT_ERROR;
			UI_Handler.sendMessage(message);
		}
		return iStatus;
	}

	/********************************************************************************************************************************
	 * 顯示訊息
	 ********************************************************************************************************************************/
	private void ShowConnectErrorMessage() {
		// Shows the connection-failure text as a long toast; reached only through UI_Handler, so
		// worker threads never build the toast themselves.
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, R.string.str_error_msg_connect_fail,
				duration);
		toast.show();
	}

	/********************************************************************************************************************************
	 * 訊息處理執行緒，更新使用者介面
	 ********************************************************************************************************************************/
	Handler UI_Handler = new Handler() {
		// Created as a field initializer while the activity is constructed on the main thread, so
		// this Handler is bound to the main looper and its messages run there. MSG_UPDATE_CREATE
		// builds all three adapters, restores the gallery selections passed in through the intent
		// extras and sets the marquee text. MSG_SHOW_CONNECT_ERROR shows the toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CREATE:
				m_adapterlist_RemovedApp = new AppAdapterList_RemovedApp(
						AppRmovedActivity.this);
				mlistv_RemovedApp.setAdapter(m_adapterlist_RemovedApp);
				// 設定Category的Gallery
				m_adapter_category = new GalleryCategoryAdapter(
						AppRmovedActivity.this);
				mGaly_Category.setAdapter(m_adapter_category);
				// 設定gallery Category位置
				mGaly_Category.setSelection(mipos_cate);
				// 設定Menu的Gallery
				m_adapter_menu = new GalleryMenuAdapter(AppRmovedActivity.this);
				mGaly_Menu.setAdapter(m_adapter_menu);
				// 設定gallery Menu位置
				mGaly_Menu.setSelection(mipos_menu);
				// 設定跑馬燈內容
				mTxtvMessage.setText(mstrMarquee);

				// 資料Invalidate
				mTxtvMessage.invalidate();
				break;
			case MSG_SHOW_CONNECT_ERROR:
				ShowConnectErrorMessage();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/********************************************************************************************************************************
	 * 移除軟體列表
	 ********************************************************************************************************************************/
	public class AppAdapterList_RemovedApp extends BaseAdapter {
		/**
		 * Renders rows from the outer mlt_xmlAppList_RemovedApp field; the list is read on each
		 * call, not copied.
		 */
		private Activity activity;
		public ImageLoader imageLoader;

		public AppAdapterList_RemovedApp(Activity activity) {
			this.activity = activity;
			// The loader is built on the application context rather than the activity.
			this.imageLoader = new ImageLoader(this.activity.getApplicationContext());
		}

		/**
		 * Shows at most 15 rows: 0 for a null or empty list, otherwise min(size, 15); e.g. 20
		 * entries give 15 and 4 give 4.
		 */
		@Override
		public int getCount() {
			int i = 15;
			if (mlt_xmlAppList_RemovedApp != null && mlt_xmlAppList_RemovedApp.size() > 0) {
				if (mlt_xmlAppList_RemovedApp.size() < 15)
					i = mlt_xmlAppList_RemovedApp.size();
			} else
				i = 0;
			return i;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills one row from the entry at position. Any exception inside the try is swallowed. If
		 * it happens before inflation, the passed-in convertView is returned; if it happens after,
		 * a partly filled row is returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				xmlAppList item_xmlAppList = mlt_xmlAppList_RemovedApp.get(position);
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_remove_app, null);
				// Even positions get the darker gray, odd ones the lighter, giving striped rows.
				if (position % 2 == 0) {
					v.setBackgroundColor(0xffdcdddd); // Light gray
				} else {
					v.setBackgroundColor(0xffefefef); // Lighter gray
				}
				// 指定ID
				ImageView imgvAppIcon = (ImageView) v.findViewById(R.id.id_imgv_appicon);
				TextView txtvappname = (TextView) v.findViewById(R.id.id_txtv_appname);
				TextView txtvappcompany = (TextView) v.findViewById(R.id.id_txtv_company);
				TextView txtvappprice = (TextView) v.findViewById(R.id.id_txtv_price);
				TextView txtvremovedate = (TextView)v.findViewById(R.id.id_txtv_remove_date);
				RatingBar ratingbar_app = (RatingBar) v.findViewById(R.id.id_ratingBar_apprating);
				// 圖示
				String str_imgs = item_xmlAppList.get_xml_img_s();
				String strImgURL = "";
      // An icon value without "http" in it is treated as relative to the server URL; e.g.
      // "img/a.png" becomes mstrServerPath + "img/a.png".
      if(str_imgs.indexOf("http") == -1) {
     	 strImgURL = mstrServerPath + str_imgs;
      }else{
     	 strImgURL = str_imgs;
      }
				imgvAppIcon.setTag(strImgURL);
	   imageLoader.DisplayImage(strImgURL, activity, imgvAppIcon);
				// 軟體名稱
				String str_xml_appname = item_xmlAppList.get_xml_item_name();
				String str_appname;
				// Names longer than 18 characters are cut to their first 15 plus "..."; e.g. a
				// 20-character name shows as 18 characters, while an 18-character name is shown
				// whole.
				if (str_xml_appname.length() > 18) {
					str_appname = str_xml_appname.substring(0, 15) + "...";
				} else
					str_appname = str_xml_appname;
				txtvappname.setText(str_appname);
				// 公司名稱
				String str_xml_companyname = item_xmlAppList.get_xml_author_name();
				String str_companyname;
				if (str_xml_companyname.length() > 18) {
					str_companyname = str_xml_companyname.substring(0, 15) + "...";
				} else str_companyname = str_xml_companyname;
				txtvappcompany.setText(str_companyname);
				// 價格
				String str_xml_price;
				// Picks the price column by language code: 2 gives chs, 3 gives eng, anything else
				// cht.
				if (milang == 2) {
					str_xml_price = item_xmlAppList.get_xml_price_chs();
				} else if (milang == 3) {
					str_xml_price = item_xmlAppList.get_xml_price_eng();
				} else {
					str_xml_price = item_xmlAppList.get_xml_price_cht();
				}
				// A price of exactly "0" shows the free label; any other value is shown after the
				// price label unchanged.
				if (str_xml_price.equals("0")) {
					txtvappprice.setText(getResources().getString(R.string.str_free));
				} else {
					txtvappprice.setText(getResources().getString(R.string.str_price) + str_xml_price);
				}

				// 評價
				String str_xml_rating = item_xmlAppList.get_xml_score();
				// A score that is not a valid float throws here, and the catch leaves the rating
				// and remove-date text unset for this row.
				float fRating = Float.parseFloat(str_xml_rating);
				ratingbar_app.setRating(fRating);
				// date
				txtvremovedate.setText(AppRmovedActivity.this.getResources().getString(R.string.str_remove_date) + " " + item_xmlAppList.get_xml_remove_date());
			} catch (Exception exception) {
			}
			return v;
		}
	}

	/********************************************************************************************************************************
	 * Category List
	 ********************************************************************************************************************************/
	public class GalleryCategoryAdapter extends BaseAdapter {
		/**
		 * Lists the names in mlt_xmlCategory, and getCount reports 0 when that list is null or
		 * empty. The stored context is kept, but rows are inflated through the outer activity's
		 * getSystemService.
		 */
		private Context myContext;

		// 透過建構方法進行設定
		public GalleryCategoryAdapter(Context context) {
			myContext = context;
		}

		public int getCount() {
			return mlt_xmlCategory != null && mlt_xmlCategory.size() > 0 ? mlt_xmlCategory.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_category, null);
				TextView txtvcategory = (TextView) v.findViewById(R.id.id_txtv_category);
				xmlCategory item_xmlCategory = mlt_xmlCategory.get(position);
				txtvcategory.setText(item_xmlCategory.get_xml_cate_name());
			} catch (Exception e) {
			}
			return v;
		}

		// Calculate conversion to realize dynamic zoom effect
		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}

	/********************************************************************************************************************************
	 * Menu List
	 ********************************************************************************************************************************/
	public class GalleryMenuAdapter extends BaseAdapter {
		/**
		 * Lists mstr_ary_menu with the row_category layout, restyled with black 16-size text.
		 */
		private Context myContext;

		// 透過建構方法進行設定
		public GalleryMenuAdapter(Context context) {
			myContext = context;
		}

		/**
		 * Dereferences mstr_ary_menu without a null check; the adapter is created only after the
		 * worker thread has copied the array, so UI_Handler is the only place to build it.
		 */
		public int getCount() {
			return mstr_ary_menu.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_category, null);
				TextView txtvmenu = (TextView) v.findViewById(R.id.id_txtv_category);
				txtvmenu.setText(mstr_ary_menu[position]);
				txtvmenu.setTextColor(Color.BLACK);
				txtvmenu.setTextSize(16);
			} catch (Exception e) {
			}
			return v;
		}

		// Calculate conversion to realize dynamic zoom effect
		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}
}
