/*
 * Works out the screenshot url from the AppImage extra and passes it, with the tagged image view,
 * to ImageLoader. Back closes the screen.
 */
package com.ralrevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

/**
 * One screenshot full screen (extra AppImage, as the app page lists it: a url containing "http" is
 * taken as is, anything else is relative to the server path).
 */
public class ScreenShotFSActivity extends Activity {
	private ImageView mimgvAppImage;
	private Button mBtnBack;
	private String mstrImgURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screenshot_fs);
		SetObjict();

		String str_img = getIntent().getExtras().getString("AppImage");
		// A missing extra becomes empty, which makes the url just the server path.
		if (str_img == null)
			str_img = "";
		// Example: "shots/1.png" becomes the server url followed by "shots/1.png". Any string that
		// contains "http" anywhere is used unchanged.
		if (str_img.indexOf("http") == -1)
			mstrImgURL = getResources().getString(R.string.str_server_url) + str_img;
		else
			mstrImgURL = str_img;

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// loaded off the UI thread; app_default until it arrives
		mimgvAppImage.setTag(mstrImgURL);
		// DisplayImage's post-back sets the bitmap only while the view's tag equals this url,
		// which is why the tag is set first.
		new ImageLoader(getApplicationContext()).DisplayImage(mstrImgURL, this, mimgvAppImage);
	}

	private void SetObjict() {
		mimgvAppImage = (ImageView) findViewById(R.id.id_imgv_appimage);
		mBtnBack = (Button) findViewById(R.id.id_btn_back);
	}
}
