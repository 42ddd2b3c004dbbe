/*
 * Shows a fixed help page in a web view. onCreate inflates the layout, binds the action bar in
 * initview, registers the screen with MyApplication, then loads an inline HTML document. The
 * on-screen back button and the hardware back key both go through myfinish, which clears the web
 * view cache, drops view references, finishes with a slide-out animation and asks for garbage
 * collection. onDestroy clears the cache only if myfinish has not already set webview to null.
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

/**
 * 帮助界面
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener 
{	
	private	MyWebView webview = null;
	
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help_layout);
		
		// Must run before the load below, because webview stays null until initview assigns it.
		initview();
		
		MyApplication.addActivity(this);
		
		String html ="<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\" /><style type=\"text/css\">.title{font-family : 宋体;font-size : 1em;color : #2d2d2d;font-weight:bold}.content{font-family : 宋体;font-size : 1em;line-height: :200%;color :#5A5A5A;}</style></head><body><p class=\"title\">爱米菲3g无线上网宝</p><p class=\"content\">爱米菲3G无线上网宝是为了方便出游人士打造的路由器。爱米菲使用我们公司购买的大的3G数据量包，您通过手机WIFI连接到设备就可以3G上网。我们提供多个国家和地区的上网服务。省去您购买SIM卡和套餐的麻烦。</p><p class=\"title\">APP简介</p><p class=\"content\">手机APP分为2部分功能。一部分是只要能上网就能使用的。包括 设备充值，详单查询，我的预定。另外一部分必须得通过WIFI连接到设备才能使用的。包括我的设备，即时流量，设备电话。</p><p class=\"title\">登录账户</p><p class=\"content\">点击最上面的登录按钮，进入登录页面。登录之后，主界面上面会显示</p><p class=\"title\">设备充值</p><p class=\"content\">您可以通过支付宝给自己的账户充值。</p><p class=\"title\">详单查询</p><p class=\"content\">您可以查询自己的流量历史和使用状况</p><p class=\"title\">我的预订</p><p class=\"content\">您可以预订一个您要去的国家的服务。选择您要去的国家，什么时间段，需不需要通话服务。</p><p class=\"title\">我的设备</p><p class=\"content\">在这里您可以查看当前的设备状况。以及连接上的无线客户端</p><p class=\"title\">即时流量</p><p class=\"content\">查询当前设备流量</p><p class=\"title\">设备电话</p><p class=\"content\">连接上设备您可以通过设备拨打电话。设备本身具有拨打电话的功能。只是利用了iPhone的麦克风和扬声器。如果设备正常工作，您是可以拨打紧急电话。如果您预订的服务包括语音，可以通过分配给您的号码拨打电话。</p></body></html>";
		// With a null base URL the page loads with no origin of its own, so it cannot resolve
		// relative links; the text is passed as UTF-8.
		webview.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);
	}

	private void initview()
	{
		webview = (MyWebView)findViewById(R.id.imifi_help_web_view);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_help_action_bar);
		// The buttons and title are looked up inside the action bar layout, so these ids resolve
		// to this screen's bar.
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView)actionbarLayout.findViewById(R.id.imifi_title_str);
		
		titleText.setText(getString(R.string.question_help));
		backBtn.setVisibility(View.VISIBLE);
		// GONE hides the right-hand button and also removes the space it would take.
		saveBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After myfinish the field is already null, so the cache is not cleared twice; on any
		// other teardown this is where it gets cleared.
		if (webview != null) 
		{
			webview.clearCache(true);
			webview = null;
		}
	} 
	
	@Override
	public void onClick(View view) 
	{
		switch (view.getId()) 
		{
			case R.id.imifi_back_btn:
				myfinish();
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * Returning true consumes the back key, so the default back handling does not also finish the
	 * activity without the custom animation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			myfinish();
			
			handled = true;
		} 
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private void myfinish()
	{
		if (webview != null)
		{
			webview.clearCache(true);
		}
		// Cleared outside the check so the reference is dropped even when it was already null.
		webview = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null; 
		titleText = null;
		
		this.finish();
		// Called right after finish so the slide animation applies to this exit.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		
		// Only a request to the runtime; collection is not guaranteed to happen here.
		System.gc();
	}
}
