/*
 * Shows a list of related messages fetched from a server, two horizontally scrolling galleries of
 * categories and menu entries, and a marquee text line. onCreate binds the views, reads the
 * starting gallery positions from the intent extras, shows a progress dialog and starts a worker
 * thread. That thread posts form data to related.php, parses the XML reply, and copies category,
 * menu and marquee data from Engine's static fields. It then sends MSG_UPDATE_CREATE to
 * UI_Handler, which builds the three adapters on the main thread and restores the selections. The
 * adapters read the activity's list fields directly, so those fields must be filled before that
 * message is handled. Home, search and gallery taps return a result intent carrying a
 * ReturnFunction code and finish; list taps open the item's link in another app.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LatestMessageActivity extends Activity {

	// UI handler message codes
	protected static final int MSG_UPDATE_CREATE = 0x00000100;
	/**
	 * UI_Handler tells the two cases apart only by these values, so they just have to differ from
	 * each other.
	 */
	protected static final int MSG_SHOW_CONNECT_ERROR = 0x00000109;

	// Object cast from activity
	private Engine mEngine;
	private ListView mListViewMsg;
	private Gallery mGaly_Category;
	private Gallery mGaly_Menu;
	private ImageButton miBtnHome;
	private ImageButton miBtnSearch;
	private ImageButton miBtnLeft_t;
	private ImageButton miBtnRight_t;
	private ImageButton miBtnLeft_b;
	private ImageButton miBtnRight_b;
	private TextView mTxtvMessage;

	// user data from xml
	private xmlUser m_xmlUserdata;

	// more message (list content) XML
	private List<xmlMoreMsg> mlt_xmlMoreMsg;
	/**
	 * The worker thread fills this field and the two below it from Engine's shared static fields.
	 * The gallery adapters read them only after MSG_UPDATE_CREATE arrives, which the thread sends
	 * after the assignments.
	 */
	private List<xmlCategory> mlt_xmlCategory;
	private String[] mstr_ary_menu;
	private String mstrMarquee = "";

	public ProgressDialog mProgsDlg = null;

	// Adapter of gallery and listview
	private LatestMessageAdapterList m_adapterlist_Msg;
	private GalleryCategoryAdapter m_adapter_category;
	private GalleryMenuAdapter m_adapter_menu;
	/**
	 * Base server URL loaded from resources in onCreate. It is prefixed to "related.php" for the
	 * fetch and to image paths that contain no "http".
	 */
	private String mstrServerPath = "";

	// main UI Handler
	Handler UI_Handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that creates it. That is the
		// main thread, since the field is set when the activity is constructed, so view work done
		// here is on the UI thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CREATE:

				// Each update builds new adapters. Their getCount and getView read the activity
				// fields at draw time, so they see whatever the worker thread assigned.
				m_adapterlist_Msg = new LatestMessageAdapterList(
						LatestMessageActivity.this);
				mListViewMsg.setAdapter(m_adapterlist_Msg);
				mListViewMsg.setSelected(true);

				m_adapter_category = new GalleryCategoryAdapter(
						LatestMessageActivity.this);
				mGaly_Category.setAdapter(m_adapter_category);
				// mipos_cate and mipos_menu come from the launching intent. They are applied only
				// now, because setSelection needs a populated adapter.
				mGaly_Category.setSelection(mipos_cate);

				m_adapter_menu = new GalleryMenuAdapter(
						LatestMessageActivity.this);
				mGaly_Menu.setAdapter(m_adapter_menu);
				mGaly_Menu.setSelection(mipos_menu);

				mTxtvMessage.setText(mstrMarquee);
				mTxtvMessage.invalidate();

				break;

			case MSG_SHOW_CONNECT_ERROR:

				ShowConnectErrorMessage();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Both default to 0 and are overwritten in onCreate from the "MenuPos" and "CatePos" extras.
	 * Bundle.getInt returns 0 for a missing key.
	 */
	private int mipos_menu = 0;
	private int mipos_cate = 0;

	// UIHandler define end

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide Title Bar

		setContentView(R.layout.latest_msg_act);

		mEngine = Engine.getInstance();
		// This must run after setContentView, because findViewById searches the layout inflated
		// there.
		SetObjict();

		mstrServerPath = getResources().getString(R.string.str_server_url);

		// The user record is read from Engine's static field. getMoreMsgXML later reads its
		// credentials and device fields on the worker thread.
		m_xmlUserdata = Engine.g_xmlUserdata;

		// get menu pos and cate pos
		Bundle bud = this.getIntent().getExtras();
		mipos_menu = bud.getInt("MenuPos");
		mipos_cate = bud.getInt("CatePos");

		// -- ProgessDialog begin
		ShowProgressDlg(true, getResources().getString(
				R.string.str_progressdlg_title), getResources().getString(
				R.string.str_progressdlg_content));

		// setup thread to read xml
		Thread mthread = new Thread() {

			public void run() {
				try {
					// On any exception getMoreMsgXML queues the connect-error message and returns
					// null. The list adapter's getCount then reports 0 rows.
					mlt_xmlMoreMsg = getMoreMsgXML(mstrServerPath
							+ "related.php");
					mlt_xmlCategory = Engine.g_lt_xmlCategory;
					mstr_ary_menu = Engine.g_str_ary_menu;
					mstrMarquee = Engine.g_strMarquee;

					// This message is sent even when the fetch returned null or an empty list. The
					// galleries and marquee are still filled from Engine's data.
					Message message = new Message();
					message.what = MSG_UPDATE_CREATE;
					UI_Handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Placed in finally so the dialog opened in onCreate is dismissed whether the
					// fetch succeeded or threw.
					ShowProgressDlg(false, "", "");
				}
			}
		};

		mthread.start();

		// set clicks
		mListViewMsg.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// The list adapter maps each row position to the same index of mlt_xmlMoreMsg, so
				// the tapped position picks that row's record.
				xmlMoreMsg item_xmlmoremsg = mlt_xmlMoreMsg.get(position);
				String strLink = item_xmlmoremsg.get_xml_lnk();
				OpenURL(strLink);

			}
		});

		// The four navigation handlers differ only in the ReturnFunction code: 0 for home, 1 for
		// search, 2 for a category tap and 3 for a menu tap. The two gallery codes also carry the
		// tapped Position.
		miBtnHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LatestMessageActivity.this,
						MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 0);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		miBtnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LatestMessageActivity.this,
						MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 1);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mGaly_Category.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(LatestMessageActivity.this,
						MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 2);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mGaly_Menu.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(LatestMessageActivity.this,
						MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 3);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		miBtnLeft_t.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "left" arrow moves the selection one index forward and stops at the last
				// item. For example, with 5 items and selection 4, nothing changes.
				int icount = mGaly_Category.getCount();
				int isel = mGaly_Category.getSelectedItemPosition();
				if (isel < icount - 1) {
					mGaly_Category.setSelection(isel + 1);
				}
			}
		});

		miBtnRight_t.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "right" arrow moves one index back and stops at 0.
				int isel = mGaly_Category.getSelectedItemPosition();
				if (isel > 0) {
					mGaly_Category.setSelection(isel - 1);
				}
			}
		});

		miBtnLeft_b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int icount = mGaly_Menu.getCount();
				int isel = mGaly_Menu.getSelectedItemPosition();
				if (isel < icount - 1) {
					mGaly_Menu.setSelection(isel + 1);
				}
			}
		});

		miBtnRight_b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int isel = mGaly_Menu.getSelectedItemPosition();
				if (isel > 0) {
					mGaly_Menu.setSelection(isel - 1);
				}
			}
		});

	}

	/** Adapter of Gallery Category */
	public class GalleryCategoryAdapter extends BaseAdapter {
		private Context myContext;

		public GalleryCategoryAdapter(Context c) {
			myContext = c;
		}

		public int getCount() {
			// A null or empty category list both give 0 items, so the gallery shows nothing
			// instead of failing.
			return (mlt_xmlCategory != null && mlt_xmlCategory.size() > 0) ? mlt_xmlCategory
					.size() : 0;
		}

		/**
		 * Returns the position, not the category record. Callers look up data in mlt_xmlCategory
		 * by index themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call and convertView is not reused. Any exception is
		 * swallowed: v then holds either convertView or the partly filled new row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_category, null);
				TextView txtvcategory = (TextView) v
						.findViewById(R.id.id_txtv_category);
				xmlCategory item_xmlCategory = mlt_xmlCategory.get(position);
				txtvcategory.setText(item_xmlCategory.get_xml_cate_name());

			} catch (Exception e) {

			}
			return v;
		}

		/**
		 * The result is 1/2^|offset|. An offset of 0 gives 1, ±1 gives 0.5 and ±3 gives 0.125, so
		 * the result always lies between 0 and 1.
		 */
		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}

	/** Adapter of Gallery Menu */
	public class GalleryMenuAdapter extends BaseAdapter {
		private Context myContext;

		public GalleryMenuAdapter(Context c) {
			myContext = c;
		}

		public int getCount() {
			// The count is taken straight from the array. The adapter is created only in the
			// handler, after the worker thread has assigned mstr_ary_menu.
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
			try {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_category, null);
				TextView txtvmenu = (TextView) v
						.findViewById(R.id.id_txtv_category);
				// Menu rows reuse the row_category layout. The black 16-size text set below is
				// what makes them look different from category rows.
				txtvmenu.setText(mstr_ary_menu[position]);
				txtvmenu.setTextColor(Color.BLACK);
				txtvmenu.setTextSize(16);

			} catch (Exception e) {

			}
			return v;
		}

		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}

	/** Adapter of List */
	public class LatestMessageAdapterList extends BaseAdapter {
		private Context myContext;

		public LatestMessageAdapterList(Context c) {
			myContext = c;
		}

		public int getCount() {
			return (mlt_xmlMoreMsg != null && mlt_xmlMoreMsg.size() > 0) ? mlt_xmlMoreMsg
					.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_latestmsg, null);

				// Rows alternate backgrounds by position: 0, 2, 4 and so on get the tinted color,
				// odd rows get white.
				if (position % 2 == 0) {
					v.setBackgroundColor(0xffcbe4b9);
				} else {
					v.setBackgroundColor(Color.WHITE);
				}

				ImageView imgvMsg = (ImageView) v.findViewById(R.id.id_imgv_msg);
				TextView txtvtitle = (TextView) v
						.findViewById(R.id.id_txtv_msgtitle);

				String strImgURL = "";
				xmlMoreMsg item_xmlmoremsg = mlt_xmlMoreMsg.get(position);
				String str_imgs = item_xmlmoremsg.get_xml_img();
				String strTitle = item_xmlmoremsg.get_xml_title();

				// A path with no "http" anywhere in it is treated as relative. For example,
				// "img/a.jpg" becomes mstrServerPath + "img/a.jpg", while a path containing "http"
				// is used as it is.
				if (str_imgs.indexOf("http") == -1) {
					strImgURL = mstrServerPath + str_imgs;
				} else {
					strImgURL = str_imgs;
				}

				// Every call inflates a new row; the convertView passed in is not reused. The
				// image is loaded off the UI thread by ImageLoader.
				imgvMsg.setTag(strImgURL);
				// A new ImageLoader is created for each row, with the URL stored as the view's tag
				// just before the call.
				new ImageLoader(getApplicationContext()).DisplayImage(strImgURL, LatestMessageActivity.this, imgvMsg);
				txtvtitle.setText(strTitle);

			} catch (Exception e) {

			}
			return v;
		}

		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}

	// private method begin... ================================================
	private void SetObjict() {
		miBtnHome = (ImageButton) findViewById(R.id.id_ibtn_home);
		miBtnSearch = (ImageButton) findViewById(R.id.id_ibtn_search);
		mGaly_Category = (Gallery) findViewById(R.id.id_galy_category2);
		mGaly_Menu = (Gallery) findViewById(R.id.id_galy_menu);

		mTxtvMessage = (TextView) findViewById(R.id.id_txtv_message);
		miBtnLeft_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_l);
		miBtnRight_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_r);
		miBtnLeft_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_l);
		miBtnRight_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_r);

		mListViewMsg = (ListView) findViewById(R.id.id_lstv_msglist);
	}

	/**
	 * Posts the user's form fields to path as UTF-8, with 30-second timeouts. It parses the body
	 * with xmlMoreMsgHandler only on status 200. Any other status returns the initial empty list,
	 * and any exception returns null after queuing the connect-error message.
	 */
	private List<xmlMoreMsg> getMoreMsgXML(String path) {
		List<xmlMoreMsg> data = new ArrayList<xmlMoreMsg>();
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

		// The device and location fields are sent only while Engine.g_bgpschange is true. Clearing
		// the flag means later requests omit them until it is set true again.
		if (Engine.g_bgpschange) {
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
			params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));

			Engine.g_bgpschange = false;
		}

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Both timeouts are in milliseconds: 30000 means 30 seconds to connect and 30 seconds
			// between reads.
			HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpRequest.getParams(), 30000);
			// 取得HTTP response
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			// 若狀態碼為200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// setup xml handler
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xmlMoreMsgHandler mThdl = new xmlMoreMsgHandler();
				xr.setContentHandler(mThdl);
				xr.parse(new InputSource(httpResponse.getEntity().getContent()));
				// The empty list from the start of the method is replaced only in this branch, so
				// a non-200 reply yields no rows rather than null.
				data = mThdl.getParsedData();
			}
		} catch (Exception e) {
			// The error is sent to UI_Handler so that the toast is created on the main thread, not
			// on the worker thread running this method.
			Message message = new Message();
			message.what = MSG_SHOW_CONNECT_ERROR;
			UI_Handler.sendMessage(message);

			return null;
		}
		return data;
	}

	// 连接网络
	public static Bitmap getHttpBitmap(String imgurl) {
		URL ImgFileUrl = null;
		Bitmap imgbitmap = null;
		try {
			ImgFileUrl = new URL(imgurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return imgbitmap;
		}
		// 因为是连接网络图片
		try {
			HttpURLConnection conn = (HttpURLConnection) ImgFileUrl
					.openConnection();
			// Without these timeouts HttpURLConnection would wait indefinitely for a slow or
			// unreachable host.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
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
	 * Hands the link to whichever installed app handles ACTION_VIEW for that URI; a link that no
	 * app handles (an empty one, say) is ignored.
	 */
	private void OpenURL(String strURL) {
		Uri uri = Uri.parse(strURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The false branch dismisses the dialog stored by an earlier true call and then clears the
	 * field, so the two calls are meant to be used in pairs.
	 */
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody) {
		if (bshow) {
			mProgsDlg = ProgressDialog.show(LatestMessageActivity.this,
					strTitle, StrBody, true);
			mProgsDlg.setIndeterminate(false);

		} else {
			mProgsDlg.dismiss();
			mProgsDlg = null;
		}
	}

	private void ShowConnectErrorMessage() {
		// Shows the connect-failure string as a long toast. It is reached only through
		// MSG_SHOW_CONNECT_ERROR on UI_Handler.
		Toast.makeText(LatestMessageActivity.this,
				R.string.str_error_msg_connect_fail, Toast.LENGTH_LONG).show();
	}

}
