/*
 * Reads AppID, AppName, PackageName and NotificationStyle from the intent. It shows a question
 * built from two string resources around the app name. On OK it broadcasts
 * com.ralrevio.service.install with the same app data and closes; Cancel closes without sending
 * anything.
 */
package com.ralrevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Opened from the service's "install this app?" notifications. NotificationStyle 1 is an app the
 * user queued on the web, 0 any other. OK hands the app to the service the way the app page's
 * Download button does.
 */
public class NotificationViewActivity extends Activity {
	private TextView mtxtvMsg;
	private Button mBtnOK;
	private Button mBtnCancel;

	private String mstrAppID;
	private String mstrAppName;
	private String mstrPackageName;
	/**
	 * Stays 0 when the extra is missing, which picks the non-web wording.
	 */
	private int miNotificationStyle = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_view);
		setTitle(R.string.notifyview_str_title);
		SetObjict();

		Bundle bud = getIntent().getExtras();
		if (bud != null) {
			mstrAppID = bud.getString("AppID");
			mstrAppName = bud.getString("AppName");
			mstrPackageName = bud.getString("PackageName");
			miNotificationStyle = bud.getInt("NotificationStyle", 0);
		}
		// A missing name shows as empty text between the two parts of the message.
		if (mstrAppName == null)
			mstrAppName = "";
		// style 0 notifications carry no package name; the install list compares it with equals
		if (mstrPackageName == null)
			mstrPackageName = "";

		String strmsg;
		if (miNotificationStyle == 1)
			strmsg = getString(R.string.notifyview_webmsg1) + mstrAppName + getString(R.string.notifyview_webmsg2);
		else
			strmsg = getString(R.string.notifyview_msg1) + mstrAppName + getString(R.string.notifyview_msg2);
		mtxtvMsg.setText(strmsg);

		mBtnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without an AppID nothing is broadcast, and OK only closes the screen.
				if (mstrAppID != null) {
					Intent intent = new Intent();
					intent.setAction("com.ralrevio.service.install");
					Bundle bud = new Bundle();
					bud.putString("AppID", mstrAppID);
					bud.putString("AppName", mstrAppName);
					bud.putString("PackageName", mstrPackageName);
					// InstallType is always 0 from this screen, whatever the notification style.
					bud.putInt("InstallType", 0);
					intent.putExtras(bud);
					sendBroadcast(intent);
				}
				finish();
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void SetObjict() {
		mtxtvMsg = (TextView) findViewById(R.id.id_txtv_msg);
		mBtnOK = (Button) findViewById(R.id.id_btn_ok);
		mBtnCancel = (Button) findViewById(R.id.id_btn_cancel);
	}
}
