package com.ralrevio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One screenshot full screen (extra AppImage, as the app page lists it: a url containing "http" is
 * taken as is, anything else is relative to the server path).
 */
public class ScreenShotFSActivity extends Activity {
	protected static final int MSG_UPDATE_IMAGE = 0x0800;

	private ImageView mimgvAppImage;
	private Button mBtnBack;
	private String mstrImgURL;
	private int miTimeoutMillis = 30 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screenshot_fs);
		SetObjict();

		String str_img = getIntent().getExtras().getString("AppImage");
		if (str_img == null)
			str_img = "";
		if (str_img.indexOf("http") == -1)
			mstrImgURL = getResources().getString(R.string.str_server_url) + str_img;
		else
			mstrImgURL = str_img;

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mimgvAppImage.setImageResource(R.drawable.app_default);
		Thread mthread = new Thread() {
			@Override
			public void run() {
				Bitmap bm = getHttpBitmap(mstrImgURL);
				if (bm != null) {
					Message message = new Message();
					message.what = MSG_UPDATE_IMAGE;
					message.obj = bm;
					UI_Handler.sendMessage(message);
				}
			}
		};
		mthread.start();
	}

	Handler UI_Handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_IMAGE)
				mimgvAppImage.setImageBitmap((Bitmap) msg.obj);
			super.handleMessage(msg);
		}
	};

	private void SetObjict() {
		mimgvAppImage = (ImageView) findViewById(R.id.id_imgv_appimage);
		mBtnBack = (Button) findViewById(R.id.id_btn_back);
	}

	private Bitmap getHttpBitmap(String imgurl) {
		Bitmap imgbitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imgurl).openConnection();
			conn.setConnectTimeout(miTimeoutMillis);
			conn.setReadTimeout(miTimeoutMillis);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			imgbitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgbitmap;
	}
}
