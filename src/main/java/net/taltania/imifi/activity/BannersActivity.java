/*
 * Shows a web page in MyWebView at a fixed base address plus the URL extra, with the title extra
 * in the action bar, and registers the activity with MyApplication.addActivity. The back button
 * and back key both go through myfinish, which clears the web cache, drops view references and
 * finishes with a slide transition.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.view.MyWebView;

/**
 * 简易浏览器
 */

public class BannersActivity extends BaseActivity implements OnClickListener {

	private MyWebView webview = null;

	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_layout);
		initview();
		MyApplication.addActivity(this);
		// The extra is appended as is; when missing, Java string concatenation yields the base
		// followed by "null".
		webview.loadUrl("http://www.vendor.example/"
				+ getIntent().getStringExtra("URL"));
		titleText.setText(getIntent().getStringExtra("title"));
	}

	private void initview() {
		webview = (MyWebView) findViewById(R.id.imifi_help_web_view);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_help_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		titleText.setText(getIntent().getStringExtra("title"));
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skips the cache clear after myfinish, which has already cleared it and nulled webview.
		if (webview != null) {
			webview.clearCache(true);
			webview = null;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so only myfinish's transition runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void myfinish() {
		if (webview != null) {
			webview.clearCache(true);
		}
		webview = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
