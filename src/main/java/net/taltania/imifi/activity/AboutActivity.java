/*
 * Shows the about screen with a title bar, whose back button closes the screen and whose right
 * button is hidden, plus a protocol text that opens ProtocalActivity. Views are looked up in
 * initview before initData sets text and listeners, so that order in onCreate matters. Both the
 * back button and the hardware back key leave through myfinish.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout actionbarLayout =null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	private TextView protocolText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_layout);
		initview();
		initData();
	}

	private void initData() {
		titleText.setText(getString(R.string.about_us));
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		
		protocolText.setOnClickListener(this);
	}

	private void initview() {
		actionbarLayout = (RelativeLayout)findViewById(R.id.imifi_about_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		protocolText = (TextView) findViewById(R.id.imifi_about_protocol);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shared exit path: drops the title-bar view references, finishes, and plays the
	 * slide-to-right animation, the reverse of the one used when opening the protocol screen.
	 */
	private void myfinish(){
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	public void onClick(View v) { 	
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_about_protocol:
			Intent intent = new Intent(AboutActivity.this,ProtocalActivity.class);
			intent.putExtra("title", "用户协议");
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so that the exit animation in myfinish replaces the default
		// finish; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 

	
}
