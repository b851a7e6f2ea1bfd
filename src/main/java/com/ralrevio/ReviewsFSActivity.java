/*
 * Fetches up to 300 reviews of one app from comment.php on a worker thread and lists them.
 * onCreate shows a progress dialog and starts the thread. The thread sends either MSG_UPDATE_ALL
 * with the parsed list or MSG_SHOW_CONNECT_ERROR. UI_Handler stores the list and sets a new
 * adapter, or shows a toast, and in both cases closes the dialog. The adapter reads mlt_xmlComment
 * directly. The intent must carry extras, and Engine.g_xmlUserdata must be set before the screen
 * opens.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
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
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * All reviews of one app (extra AppID), opened from the app page's "more reviews".
 */
public class ReviewsFSActivity extends Activity {
	/**
	 * The first message carries the review list in obj; the second carries nothing.
	 */
	protected static final int MSG_UPDATE_ALL = 0x0800;
	protected static final int MSG_SHOW_CONNECT_ERROR = 0x0803;

	private xmlUser m_xmlUserdata;
	private String mstrAppID;
	private String mstrServerPath = "";
	/**
	 * Null until UI_Handler sets it; until then the adapter counts 0 rows.
	 */
	private List<xmlComment> mlt_xmlComment;
	private int miTimeoutMillis = 30 * 1000;

	private ListView mListViewReviews;
	private Button mBtnBack;
	private ReviewsAdapterList mReviewsAdapter;
	public ProgressDialog mProgsDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reviews_fs);
		m_xmlUserdata = Engine.g_xmlUserdata;
		mstrServerPath = getResources().getString(R.string.str_server_url);
		mstrAppID = getIntent().getExtras().getString("AppID");
		SetObjict();

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The dialog stays up until UI_Handler handles either message.
		ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
		Thread mthread = new Thread() {
			@Override
			public void run() {
				List<xmlComment> lt_xmlComment = getCommentXML(mstrServerPath + "comment.php", mstrAppID);
				Message message = new Message();
				// Only a thrown error gives null here. A non-200 reply gives an empty list, so the
				// screen is empty and shows no error toast.
				if (lt_xmlComment == null) {
					message.what = MSG_SHOW_CONNECT_ERROR;
				} else {
					message.what = MSG_UPDATE_ALL;
					message.obj = lt_xmlComment;
				}
				UI_Handler.sendMessage(message);
			}
		};
		mthread.start();
	}

	/**
	 * Created on the UI thread together with the activity, so its messages are handled there.
	 */
	Handler UI_Handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_ALL:
				mlt_xmlComment = (List<xmlComment>) msg.obj;
				// The adapter is only set once the list has arrived, so the list view has no
				// adapter before the first load.
				mReviewsAdapter = new ReviewsAdapterList(ReviewsFSActivity.this);
				mListViewReviews.setAdapter(mReviewsAdapter);
				break;
			case MSG_SHOW_CONNECT_ERROR:
				Toast.makeText(ReviewsFSActivity.this, R.string.str_error_msg_connect_fail, Toast.LENGTH_LONG).show();
				break;
			}
			// Runs for both messages, so the dialog closes on success and on failure.
			ShowProgressDlg(false, "", "");
			super.handleMessage(msg);
		}
	};

	private void SetObjict() {
		mListViewReviews = (ListView) findViewById(R.id.id_lstv_reviewslist);
		mBtnBack = (Button) findViewById(R.id.id_btn_back);
	}

	/**
	 * Returns the parsed reviews, an empty list when the status is not 200, or null when building,
	 * sending or parsing throws. The account fields go with every call. The device block goes only
	 * once per location change, and then the shared flag is cleared, as in
	 * ContactUsActivity.PostMessage.
	 */
	private List<xmlComment> getCommentXML(String path, String strappid) {
		List<xmlComment> data = new ArrayList<xmlComment>();
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams connectparams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(connectparams, miTimeoutMillis);
		HttpConnectionParams.setSoTimeout(connectparams, miTimeoutMillis);
		HttpPost httpRequest = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site()));
		params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
		params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
		params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
		params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));

		if (Engine.g_bgpschange) {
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
		// Asks for records starting at record 1 and at most 300 of them, so reviews past the 300th
		// are never fetched.
		params.add(new BasicNameValuePair("item_no", strappid));
		params.add(new BasicNameValuePair("st_recno", "1"));
		params.add(new BasicNameValuePair("records", "300"));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// do not resolve external entities in the server response
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xmlCommentHandler mThdl = new xmlCommentHandler();
				xr.setContentHandler(mThdl);
				xr.parse(new InputSource(httpResponse.getEntity().getContent()));
				data = mThdl.getParsedData();
			}
		} catch (Exception e) {
			// null tells the caller the request failed
			data = null;
		}
		return data;
	}

	public class ReviewsAdapterList extends BaseAdapter {

		private Context myContext;

		public ReviewsAdapterList(Context c) {
			myContext = c;
		}

		public int getCount() {
			// Gives 0 before the reviews arrive.
			return (mlt_xmlComment != null) ? mlt_xmlComment.size() : 0;
		}

		/**
		 * Returns the position itself rather than the review.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = ((LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_reviews, null);
			try {
				// Even and odd rows get different background colours, so neighbouring rows
				// alternate.
				if (position % 2 == 0)
					v.setBackgroundColor(0xffe5edf8);
				else
					v.setBackgroundColor(0xffffffff);

				TextView txtvusername = (TextView) v.findViewById(R.id.id_txtv_username);
				TextView txtvcomment = (TextView) v.findViewById(R.id.id_txtv_reviews_title);
				TextView txtvdate = (TextView) v.findViewById(R.id.id_txtv_date);
				RatingBar mratingbar_app_review = (RatingBar) v.findViewById(R.id.id_ratingBar_comment);

				xmlComment item_comment = mlt_xmlComment.get(position);
				txtvusername.setText(item_comment.get_xml_name());
				txtvcomment.setText(item_comment.get_xml_comment());

				// date is in epoch seconds
				long ltime = Long.valueOf(item_comment.get_xml_date()) * 1000l;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				txtvdate.setText(df.format(new Timestamp(ltime)));

				// A score such as "3.5" fills three and a half stars. A non-numeric date or score
				// throws and is caught below, and the row keeps whatever was set before the throw.
				float fRating = Float.parseFloat(item_comment.get_xml_score());
				mratingbar_app_review.setRating(fRating);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * Shows or dismisses the one dialog in mProgsDlg. Clearing the field makes a second dismiss do
	 * nothing.
	 */
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody) {
		if (bshow) {
			mProgsDlg = ProgressDialog.show(ReviewsFSActivity.this, strTitle, StrBody, true);
			mProgsDlg.setIndeterminate(false);
		} else if (mProgsDlg != null) {
			mProgsDlg.dismiss();
			mProgsDlg = null;
		}
	}
}
