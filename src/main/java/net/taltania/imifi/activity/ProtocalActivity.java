/*
 * Shows a fixed, styled HTML text page in a web view under an action bar whose title comes from
 * the launching intent's "title" extra. onCreate inflates the layout, wires the views in initview,
 * registers the activity with MyApplication and then loads the inline HTML. The on-screen back
 * button and the hardware back key both go through myfinish. myfinish clears the web view cache,
 * drops the view references, finishes with a slide-out animation and requests garbage collection.
 * onDestroy clears the cache again only if myfinish has not already nulled the web view.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.view.MyWebView;

public class ProtocalActivity extends BaseActivity implements View.OnClickListener {
 
	private MyWebView webview = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	
	/**
	 * Right-hand action bar button, which this page hides in initview.
	 */
	private Button saveBtn = null;
	private TextView titleText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_layout);
		// initview must run before the HTML load below, since it is what assigns webview.
		initview();
		MyApplication.addActivity(this);
		
		// Inline page markup: paragraphs with the title class are bold dark headings, and those
		// with the content class are grey body text.
		String data = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
				+ "<html>"
				+ "<head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\" />"
				+ "<style type=\"text/css\">"
				+ ".title{font-family : 宋体;font-size : 1em;color : #2d2d2d;font-weight:bold}"
				+ ".content{font-family : 宋体;font-size : 1em;line-height: :200%;color :#5A5A5A;}"
				+ "</style>"
				+ "</head>"
				+ "<body>"
				+"<p class=\"content\">我们保证不会出售或者分享您的个人信息给第三方。我们可能将在向您提供服务的过程之中所收集的信息用作下列用途：</p>"
				+"<p class=\"title\">向您提供服务；</p>"
				+"<p class=\"content\">在我们提供服务时，用于身份验证、客户服务、安全防范、诈骗监测、存档和备份用途，确保我们向您提供的产品和服务的安全性；</p>"
				+"<p class=\"title\">帮助我们设计新服务，改善我们现有服务；</p>"
				+"<p class=\"content\">使我们更加了解您如何接入和使用我们的服务，从而针对性地回应您的个性化需求，例如语言设定、位置设定、个性化的帮助服务和指示，或对您和其他用户作出其他方面的回应；</p>"
				+"<p class=\"title\">向您提供与您更加相关的广告以替代普遍投放的广告；</p>"
				+"<p class=\"content\">评估我们服务中的广告和其他促销及推广活动的效果，并加以改善；    软件认证或管理软件升级；  让您参与有关我们产品和服务的调查。</p>"
	+"<p class=\"content\">您可以查询自己的流量历史和使用状况</p>"
	+"<p class=\"title\">我的预订</p>"
		+"<p class=\"content\">为了让您有更好的体验、改善我们的服务或您同意的其他用途，在符合相关法律法规的前提下，我们可能将通过某一项服务所收集的信息，以汇集信息或者个性化的方式，用于我们的其他服务。例如，在您使用我们的一项服务时所收集的信息，可能在另一服务中用于向您提供特定内容，或向您展示与您相关的、非普遍推送的信息。如果我们在相关服务中提供了相应选项，您也可以授权我们将该服务所提供和储存的信息用于我们的其他服务。</p>"

		+"</body>"
	  +"</html>"; 
		
		// Loads the in-memory string directly rather than fetching a URL; the base URL and history
		// URL are left null.
		webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null); 
		
	}

	/**
	 * 初始化界面
	 * @return void
	 */		
	private void initview() {

		webview = (MyWebView) findViewById(R.id.imifi_help_web_view);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_help_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		// The title is supplied by the caller; a missing "title" extra makes getStringExtra return
		// null.
		titleText.setText(getIntent().getStringExtra("title"));
		
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(this);
		
	}

	/**
	 * Activity销毁时需要的一些资源回收
	 * @return void
	 */		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when myfinish has already run, because myfinish clears the cache itself before
		// nulling the field.
		if(webview != null){
			webview.clearCache(true);
			webview = null;
		}
		
	}

	/**
	 * 带resource id的控件的点击事件的监听回调
	 * @param v 控件
	 * @return void
	 */		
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
	
	/**
	 * 控制用户点击返回按钮事件
	 * @param keyCode
	 * @param event 
	 * @return boolean
	 */	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Returning true consumes the back key so the default handling does not also finish the
		// activity; myfinish finishes it with its own transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * 释放成员变量并关闭页面
	 */
	private void myfinish() {

		if(webview != null){
			webview.clearCache(true);
		}
		webview = null;
		actionbarLayout = null;
		backBtn = null;
		
		saveBtn = null;
		titleText = null;
		finish();
		// Called right after finish so the slide animation replaces the default exit transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

}
