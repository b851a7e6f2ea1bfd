/*
 * Shows the signed-in user's name and the current time, then posts a title and a message as a form
 * to contactus.php. The Post button checks the message, shows a progress dialog and runs
 * PostMessage on a new thread. That thread stores the parsed status in mires_upload and sends
 * MSG_EXIT to UI_Handler. UI_Handler closes the dialog; on status 1 it toasts success and
 * finishes, otherwise it toasts failure and leaves the screen open. Engine.g_xmlUserdata must be
 * set before this screen opens, because onCreate reads it at once.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * "Contact us" of the main screen's function menu: a title and a message sent to contactus.php.
 */
public class ContactUsActivity extends Activity {
	protected static final int MSG_EXIT = 0x101;

	private xmlUser m_xmlUserdata;
	private String mstrServerPath = "";
	/**
	 * Used for both the connect timeout and the socket read timeout: 30 * 1000 gives 30000 ms for
	 * each wait.
	 */
	private int miTimeoutMillis = 30 * 1000;
	/**
	 * Written by the worker thread before it sends MSG_EXIT and read by UI_Handler afterwards; 1
	 * is the only value treated as success.
	 */
	private int mires_upload = 0;

	private TextView mtxtvUserName;
	private TextView mtxtvTime;
	private EditText meditTitle;
	private EditText meditMessage;
	private Button mBtnPost;
	private Button mBtnCancel;
	public ProgressDialog mProgsDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contactus);
		m_xmlUserdata = Engine.g_xmlUserdata;
		mstrServerPath = getResources().getString(R.string.str_server_url);
		SetObjict();

		// Falls back to the customer id when the name is null or empty.
		String strname = m_xmlUserdata.get_xml_name();
		if (strname == null || strname.length() == 0)
			strname = m_xmlUserdata.get_xml_cust_id();
		mtxtvUserName.setText(strname);
		mtxtvTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));

		mBtnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String strSubject = meditTitle.getText().toString();
				final String strContent = meditMessage.getText().toString();
				// Only the message is checked, so the title may be empty. A message of only spaces
				// trims to length 0, gets the alert, and no request is sent.
				if (strContent.trim().length() <= 0) {
					AlertDialog.Builder altbuilder = new AlertDialog.Builder(ContactUsActivity.this);
					altbuilder.setTitle(R.string.alert_str_title);
					altbuilder.setMessage(R.string.alert_str_content_empty);
					altbuilder.setPositiveButton(R.string.alert_str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					altbuilder.create().show();
					return;
				}
				ShowProgressDlg(true, getResources().getString(R.string.str_progressdlg_title), getResources().getString(R.string.str_progressdlg_content));
				// The request runs off the UI thread. Its result comes back only through
				// mires_upload and the MSG_EXIT message.
				Thread mthread = new Thread() {
					public void run() {
						mires_upload = PostMessage(mstrServerPath + "contactus.php", strSubject, strContent);
						Message m = new Message();
						m.what = MSG_EXIT;
						UI_Handler.sendMessage(m);
					}
				};
				mthread.start();
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so handleMessage runs there
	 * and may touch toasts and the dialog.
	 */
	Handler UI_Handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_EXIT) {
				ShowProgressDlg(false, "", "");
				if (mires_upload == 1) {
					Toast.makeText(getApplicationContext(), R.string.str_upload_success, Toast.LENGTH_LONG).show();
					// On failure the screen stays open with the typed text still in place, so the
					// user can post again.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.str_upload_fail, Toast.LENGTH_LONG).show();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void SetObjict() {
		mtxtvUserName = (TextView) findViewById(R.id.id_txtv_username);
		mtxtvTime = (TextView) findViewById(R.id.id_txtv_time);
		meditTitle = (EditText) findViewById(R.id.id_edit_title);
		meditMessage = (EditText) findViewById(R.id.id_edit_message);
		mBtnPost = (Button) findViewById(R.id.id_btn_post);
		mBtnCancel = (Button) findViewById(R.id.id_btn_cancel);
	}

	/**
	 * Returns the server's status. The starting value 4 is returned when the reply is not HTTP 200
	 * or when any step throws. A 200 reply without a status element gives 0 from xmlResultHandler.
	 * For example, a reply with status 1 returns 1, which UI_Handler takes as success.
	 */
	private int PostMessage(String path, String strSubject, String strContent) {
		int iStatus = 4;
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

		// The device block is sent only when Engine.getGPS has raised the flag. The flag is then
		// cleared, so the next request from any screen leaves the block out until the location
		// changes again.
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

		params.add(new BasicNameValuePair("subject", strSubject));
		params.add(new BasicNameValuePair("content", strContent));

		try {
			// Form values are encoded as UTF-8, so non-ASCII titles and messages keep their
			// characters.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// do not resolve external entities in the server response
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xmlResultHandler mThdl = new xmlResultHandler();
				xr.setContentHandler(mThdl);
				xr.parse(new InputSource(httpResponse.getEntity().getContent()));
				// Integer.valueOf throws on a non-numeric status, and the catch below turns that
				// into 4.
				iStatus = Integer.valueOf(mThdl.getStatus());
			}
		} catch (Exception e) {
			iStatus = 4;
		}
		return iStatus;
	}

	/**
	 * Shows or dismisses the one dialog kept in mProgsDlg. Clearing the field after dismiss makes
	 * a second dismiss do nothing.
	 */
	private void ShowProgressDlg(boolean bshow, String strTitle, String StrBody) {
		if (bshow) {
			mProgsDlg = ProgressDialog.show(ContactUsActivity.this, strTitle, StrBody, true);
			mProgsDlg.setIndeterminate(false);
		} else if (mProgsDlg != null) {
			mProgsDlg.dismiss();
			mProgsDlg = null;
		}
	}
}
