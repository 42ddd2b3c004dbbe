/*
 * Entry screen that runs while the app starts. onCreate checks login info and sends two background
 * requests: one stores country data under the "countrys" key through ReadFile, the other stores
 * the latest version number and URL on MyApplication. Both save any "Cookie" value through
 * AppUtils.setLocalCookie. onCreate then sizes the loading box in proportion to the screen and
 * applies an asset font. onResume picks the route: on first load it opens FirstLauncherActivity,
 * on API 23+ only once storage permission is granted (request code 6). Otherwise it posts TO_MAIN
 * after TIME, and the handler opens MainActivity, asking for the same permission first (request
 * code 1). onPause removes the pending message, so leaving the screen during the wait cancels that
 * navigation.
 */
package net.taltania.imifi.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.SystemUtils;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入口界面 引导界面
 * 
 */
public class IndexActivity extends FragmentActivity {

	/**
	 * Delay in milliseconds before the TO_MAIN message is handled.
	 */
	private final int TIME = 2000;

	/**
	 * The message "what" code the handler matches to move on to the main screen.
	 */
	private final int TO_MAIN = 100001;

	private RelativeLayout loading_layout;

	private TextView tile_name;

	private TextView tile_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These calls come before setContentView and do not touch views; navigation never waits
		// for the two replies.
		AppUtils.loginCheckInfo(this);
		getBannerJONByVolley();
		getVersionJSONByVolley();

		setContentView(R.layout.activity_index_layout);

		loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);

		tile_name = (TextView) findViewById(R.id.tile_name);
		tile_value = (TextView) findViewById(R.id.tile_value);

		// Treats info[0] as screen width and info[1] as height, as the log labels show. On
		// 1080×1920 the box is 720 wide and 1228 high (1920*16/25 rounds down from 1228.8), with a
		// 240 top margin. Multiplying before dividing keeps the integer results accurate.
		int[] info = SystemUtils.getSystemDisplay(this);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loading_layout
				.getLayoutParams();
		lp.width = info[0] * 2 / 3;
		lp.height = info[1] * 16 / 25;
		lp.setMargins(0, info[1] / 8, 0, 0);
		
		Log.i("IndexActivity", "Mw:\t"+info[0]+"Mh:\t"+info[1]);
		Log.i("IndexActivity", "w:\t"+lp.width+"h:\t"+lp.height);

		loading_layout.setLayoutParams(lp);

		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/text_font.ttf");
		tile_name.setTypeface(typeFace);
		TextPaint tp = tile_name.getPaint();
		// Fake bold is set on the name's paint only; the value text just gets the font.
		tp.setFakeBoldText(true);
		
		tile_value.setTypeface(typeFace);

	}

	/**
	 * 获得国家数据
	 */
	private void getBannerJONByVolley() {

		VolleyUtil jsonRequest = new VolleyUtil("http://www.service.example/openserprice", new Response.Listener<JSONObject>() {
	        @Override
	        public void onResponse(JSONObject response) 
	        {
	        	// The cookie is saved before the code is checked, so it is stored even when the
	        	// code is not 200.
	        	if (response != null)
	        	{
		        	try 
		        	{
		        		if (response.has("Cookie")) 
		        		{
		        			AppUtils.setLocalCookie(IndexActivity.this, response.getString("Cookie"));
						}
			        	// The has check comes first, so a missing code skips the rest without an
			        	// exception. getJSONArray throws if "response" is absent or not an array;
			        	// the catch below handles that after the cookie is already saved.
			        	if (response.has("code") && response.getInt("code")==200)
			        	{
			        		JSONArray countrysResponse = response.getJSONArray("response");
			        		
			        		if (countrysResponse != null && countrysResponse.length()>0) 
			        		{
			        			// Stored as the array's JSON text under the key "countrys".
			        			ReadFile.putStr("countrys", countrysResponse.toString());
							}
			        	}
					} catch (JSONException e) 
					{
						
					}
	        	}
	        }
	    }, new Response.ErrorListener() 
	    {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	
	        }
	    },null,0);
		
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
	}
	
	/**
	 * 获得最新版本信息
	 */
	private void getVersionJSONByVolley() {

		VolleyUtil jsonRequest = new VolleyUtil("https://www.service.example/androidappversion", new Response.Listener<JSONObject>() {
	        @Override
	        public void onResponse(JSONObject response) 
	        {
	        	 System.out.println("response="+response);
	        	
	        	// Unlike the country request, a reply without "code" is ignored entirely, cookie
	        	// included.
	        	if (response!=null && response.has("code"))
	        	{
		        	try 
		        	{
			        	
			        	if (response.has("Cookie")) 
			        	{
			        		AppUtils.setLocalCookie(IndexActivity.this, response.getString("Cookie"));
						}
			        	
			        	if (response.getInt("code")==200 && response.has("response"))
			        	{
			        		JSONObject jsonObject = response.getJSONObject("response");
			        		
			        		if (jsonObject != null) 
			        		{
			        			if (jsonObject.has("version")) 
			        			{
			        				// Fields on the application singleton; any key missing from
			        				// the reply leaves the earlier value in place.
			        				MyApplication.getInstance().latestVersion = jsonObject.getString("version");
								}
			        			if (jsonObject.has("url")) 
			        			{
			        				MyApplication.getInstance().latestVersionUrl = jsonObject.getString("url");
								}
							}
			        	}
					} 
		        	catch (JSONException e) 
					{
						Log.i("info", e.getMessage());
					}
	        	}
	        }
	    }, new Response.ErrorListener() 
	    {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	
	        }
	    },null,0);
		
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
	}
	
	/**
	 * Created on the main thread while the activity is built, so the delayed message is handled
	 * there and may start activities.
	 */
	private Handler myHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{

			switch (msg.what) 
			{

			case TO_MAIN:
				// Runtime permissions exist only from API 23; older versions go straight to
				// MainActivity.
				if (Build.VERSION.SDK_INT >= 23) 
				{
					// Despite its name, this holds the state of the external storage write
					// permission.
					int checkCallPhonePermission = ContextCompat.checkSelfPermission(IndexActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) 
					{
						// Request code 1 sends the answer to case 1 of onRequestPermissionsResult,
						// and the return leaves this screen showing until the user answers.
						ActivityCompat.requestPermissions(IndexActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
						return;
					}
					else
					{
						Intent i1 = new Intent(IndexActivity.this,MainActivity.class);
						startActivity(i1);
						finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						return;
					}
				}
				else
				{
					Intent i1 = new Intent(IndexActivity.this,MainActivity.class);
					startActivity(i1);
					finish();
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
		case 1:
			// A cancelled request gives an empty grantResults array and is treated as a denial: a
			// toast is shown and the screen closes without going on.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				Intent i1 = new Intent(IndexActivity.this,MainActivity.class);
				startActivity(i1);
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} 
			else 
			{
				MyToastInfo.ShowToast(this,"缺少所需权限");
				finish();
			}
			break;
			// Answer to the request made from onResume on first load; a grant continues to
			// FirstLauncherActivity.
			case 6:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Intent in = new Intent(this, FirstLauncherActivity.class);
					startActivity(in);
					finish();
				}
				else
				{
					MyToastInfo.ShowToast(this,"缺少所需权限");
					finish();
				}
				break;
			default:
				// Any other request code goes to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions,grantResults);
				break;
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Because onResume posts the message again, each return to this screen restarts the full
		// 2000 ms wait.
		myHandler.removeMessages(TO_MAIN);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// On first load no delayed message is posted, so the TO_MAIN path never runs in that case.
		if (AppUtils.isFirstLoad(this)) 
		{
			if (Build.VERSION.SDK_INT >= 23) 
			{
				int checkCallPhonePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED)
				{
					// Request code 6 routes the answer to the first-launch case in
					// onRequestPermissionsResult.
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},6);
					return;
				} 
				else 
				{
					Intent in = new Intent(this, FirstLauncherActivity.class);
					startActivity(in);
					finish();
				}
			} 
			else 
			{
				Intent in = new Intent(this, FirstLauncherActivity.class);
				startActivity(in);
				finish();
			}
		}
		else
		{
			// The handler runs TO_MAIN after TIME (2000 ms) unless onPause removes the message
			// first.
			myHandler.sendEmptyMessageDelayed(TO_MAIN, TIME);
		}
		
	}
}
