/*
 * Shows the text passed in the UserMessage extra on a screen without a title bar.
 */
package com.ralrevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class UserMessageContentActivity extends Activity{
	private TextView mtxtvmsg;
	private String mstrmsg;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_msg_content);
		
		// Runs after setContentView so that findViewById can find the text view in the inflated
		// layout.
		SetObjict();

		Bundle bud = this.getIntent().getExtras();
		mstrmsg = bud.getString("UserMessage");
		
		mtxtvmsg.setText(mstrmsg);
	}
	
	private void SetObjict(){
		mtxtvmsg = (TextView) findViewById(R.id.id_txtv_msg_content);
	}

}
