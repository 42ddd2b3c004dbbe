/*
 * Lists data packages fetched from a server, lets the user pick one and sends a purchase request
 * for it. onCreate resets the shared selection index MyApplication.last_item to 0, binds the
 * views, then queues the list request. Only that request's success handler creates the adapter,
 * from the parsed PackMall list. Item taps update the shared index, the row highlight and the
 * price label. The buy button reads the index back to call payPackageFlow, whose reply either
 * shows a toast or opens a dialog that can start PaymentActivity.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.PackageFlowAdapter;
import net.taltania.imifi.model.PackMall;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageFlowActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private RelativeLayout imifi_packageflow_action_bar;
	private ListView lv_packageflow;
	private PackageFlowAdapter adapter;
	/**
	 * Stays null until a successful list response is parsed, and the adapter is not created before
	 * then.
	 */
	private List<PackMall> packMalls = null;
	private ImageButton backBtn = null;
	private TextView titleText = null;
	private TextView tv_price = null;
	private Button imifi_packageflow_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packageflow);
		// Starting at 0 means the buy button targets the first package even before any row is
		// tapped, although tv_price is only filled by a tap.
		MyApplication.last_item = 0;
		initWidget();
		statusJSONByVolley();
	}
	
	private void initData() {
		adapter = new PackageFlowAdapter(this, packMalls);
		lv_packageflow.setAdapter(adapter);
		lv_packageflow.setOnItemClickListener(this);
	}

	private void initWidget() {
		imifi_packageflow_action_bar = (RelativeLayout) findViewById(R.id.imifi_packageflow_action_bar);
		backBtn = (ImageButton) imifi_packageflow_action_bar.findViewById(R.id.imifi_back_btn);
		titleText = (TextView) imifi_packageflow_action_bar.findViewById(R.id.imifi_title_str);
		lv_packageflow = (ListView) findViewById(R.id.lv_packageflow);
		imifi_packageflow_btn = (Button) findViewById(R.id.imifi_packageflow_btn);
		tv_price = (TextView) findViewById(R.id.tv_price);
		titleText.setText("流量套餐");
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		imifi_packageflow_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.imifi_packageflow_btn:
			// The adapter is null when the list request failed or returned no items, so the button
			// then does nothing.
			if(adapter != null && MyApplication.last_item >= 0) {
				PackMall packMall = (PackMall) adapter.getItem(MyApplication.last_item);
				if(packMall != null) {
					payPackageFlow(packMall.getId(), packMall.getPrice());					
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("PackageFlowActivity","item++++"+position);
		// Only rows still on screen can have their highlight removed; an off-screen previous row
		// gives a null child and keeps its background.
		view.setBackgroundResource(R.drawable.actionbar_btn_shape1);
		if(MyApplication.last_item != -1 && MyApplication.last_item != position){
			// child views are indexed from the first visible row, not the adapter position
			View lastView = parent.getChildAt(MyApplication.last_item - parent.getFirstVisiblePosition());
			if(lastView != null) {
				lastView.setBackgroundResource(R.drawable.bg_border);
			}
		}
		// The index is stored in MyApplication rather than in this activity, and the buy button
		// reads it from there.
		MyApplication.last_item = position;
		if(adapter.getItem(position)!=null){
			tv_price.setText("￥ " + ((PackMall)adapter.getItem(position)).getPrice());
		}
	}
	
	private void statusJSONByVolley() {
		VolleyUtil jsonRequest = new VolleyUtil("https://api.example/packmall" ,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if ( response!=null ) {
							try {
								// A missing or non-200 code, or an empty array, leaves the adapter
								// unset; only network errors reach the toast below.
								if ( response.has("code") && response.getInt("code") == 200 ) {
									JSONArray countrysResponse = response.getJSONArray("response");
									if ( countrysResponse!=null && countrysResponse.length() > 0 ) {												
										// The array is turned back into a string because JsonUtil
										// parses text into a list of the given class.
										packMalls = JsonUtil.createJsonToListBean(countrysResponse.toString(), PackMall.class);
										if(packMalls != null) {
											initData();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(PackageFlowActivity.this, "网络或者服务器异常，请重试");
					}
				}, null, 0);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * 购买流量包
	 */
	private void payPackageFlow(final int id,final double price){
		// The request carries the package id, a fixed type of 0, the application's authorize id
		// and MyApplication.ownsn as query parameters.
		String url = "https://api.example/paypackmall?id="+id+"&type=0&authorize_id="+MyApplication.getInstance().getAuthorize_id()+"&sn="+MyApplication.ownsn;
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response=" + response);
				try {
					if ( response!=null && response.has("code") ) {
						int code = response.getInt("code");
						if ( code == 200 ) {
							// This local id hides the package id parameter, so the dialog and
							// PaymentActivity receive the id from the reply, not the package id.
							int id = response.getJSONObject("response").getInt("id");
							// An id of 0 only shows the server's note; any other id offers
							// third-party payment. Codes other than 200 and 500 are ignored
							// silently.
							if(id == 0) {
								MyToastInfo.ShowToast(PackageFlowActivity.this, response.getJSONObject("response").getString("note"));
							} else {
								showDialogError(price, response.getJSONObject("response").getInt("id"), response.getJSONObject("response").getString("note"));
							}
						} else if ( code == 500 ) {
							MyToastInfo.ShowToast(PackageFlowActivity.this, response.getString("message"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				MyToastInfo.ShowToast(PackageFlowActivity.this, "网络或者服务器异常，请重试");
			}
		}, null, 0);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	public void showDialogError(final double price, final int id, final String note) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		// With cancellation off, back or outside taps do nothing, so the two buttons are the only
		// ways to close it.
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("购买异常提醒");
		messageText.setText(note+",是否使用第三方支付？");
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// PaymentActivity is started through an implicit action string, so it must be
				// registered under that action to be found.
				Intent in = new Intent("net.taltania.imifi.activity.PaymentActivity");
				in.putExtra("id", id);
				in.putExtra("price", price);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

}
