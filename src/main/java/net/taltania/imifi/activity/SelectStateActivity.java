/*
 * Shows the list of areas fetched from the server, caches the raw list, and returns the chosen
 * area's operator code and Chinese name to the caller. Each resume shows the progress dialog and
 * requests the list. A reply with code 200 is parsed into states, stored through ReadFile under
 * the key states, and bound by setData, which creates the adapter once and refreshes it
 * afterwards. The handler dismisses the dialog after every reply or error. Confirm maps the
 * adapter's selected code to a name by scanning states and finishes with RESULT_OK.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterSelectedState;
import net.taltania.imifi.model.State;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择国家
 * 
 */
public class SelectStateActivity extends BaseActivity implements View.OnClickListener {
	private ListView countryListView = null;
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	/**
	 * Parsed area list, shown by setData and searched on confirm; cleared in myfinish.
	 */
	private List<State> states = null;
	private AdapterSelectedState adapterSelectedState = null;
	/**
	 * Message what codes for the handler; the request posts SHOW_DIALOG before sending and
	 * DISMISS_DIALOG after each reply.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_country_layout);
		initview();
		initData();
	}

	private void initData() {
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		titleText.setText("选择国家");
		saveBtn.setText("确定");
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initview() {
		countryListView = (ListView) findViewById(R.id.imifi_secect_country_list_view);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_secect_country_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	}

	/**
	 * 获取地区列表数据
	 */
	private void getStatesJONByVolley() {
		// Shows the dialog before queuing so progress is visible while the request is pending; the
		// form is empty, so no parameters are sent.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		final VolleyUtil jsonRequest = new VolleyUtil("http://portal.example/srvarea",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						try {
							if (response != null) {
								if (response.has("code")) {
									int code = response.getInt("code");
									if (code == 200) {
										// The reply's response field must be an array; a missing
										// or non-array value throws JSONException, which is caught
										// below.
										JSONArray countrysResponse = response.getJSONArray("response");
										states = JsonUtil.createJsonToListBean(countrysResponse.toString(),
												State.class);
										if (states != null) {
											// The raw array text is cached only when parsing
											// yielded a list, and before that list is shown.
											ReadFile.putStr("states", countrysResponse.toString());
											setData();
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Dismisses the dialog on every reply path, including ignored replies
							// and a caught JSONException.
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(SelectStateActivity.this, "网络或者服务器异常");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 0);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 网络请求成功后调用此方法
	 */
	protected void setData() {
		// The adapter is created and attached once; later calls, such as after a repeat onResume,
		// only swap its data.
		if(states!=null){
			if(adapterSelectedState==null){
				adapterSelectedState = new AdapterSelectedState(this, states);
				if(countryListView!=null){
					countryListView.setAdapter(adapterSelectedState);
				}
			}else{
				adapterSelectedState.changeData(states);
			}
		}
	}

	@Override
	protected void onResume() {
		// Refetches on every resume, so each return to this screen shows the dialog again and
		// reloads the list.
		super.onResume();
		getStatesJONByVolley();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once the activity is finishing; the dialog is created on the
			// first SHOW_DIALOG and reused afterwards.
			if (SelectStateActivity.this == null || SelectStateActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG: {
				if (SelectStateActivity.this == null || SelectStateActivity.this.isFinishing()) {
					return;
				}
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(SelectStateActivity.this);
				}
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
			}
				break;
			case DISMISS_DIALOG: {
				if (SelectStateActivity.this == null || SelectStateActivity.this.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			}
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(SelectStateActivity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_SWITCH_ACTICITY:
				handler.sendEmptyMessage(DISMISS_DIALOG);
				Intent intent = new Intent();
				intent.setClass(SelectStateActivity.this, MainActivity.class);
				startActivity(intent);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(SelectStateActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		// The selected operator code is matched against states to find its Chinese name; the first
		// match wins.
		case R.id.title_right_btn:
			String opscode = null;
			String city = null;
			if(adapterSelectedState!=null){
				opscode = adapterSelectedState.getSelectedId();
			}
			if(states!=null&&opscode!=null){
				for(State state:states){
					if(opscode.equals(state.getOps_code())){
						city=state.getZh_name();
						break;
					}
				}
			}
			Intent intent = new Intent();
			// opscode is sent only when a name was found, while state is set from city whenever a
			// code was selected. For example, a selected code missing from states yields an empty
			// opscode and a null state; with nothing selected, both are empty strings.
			if(city!=null){
				intent.putExtra("opscode",opscode);
			}else{
				intent.putExtra("opscode", "");
			}
			if(opscode!=null){
				intent.putExtra("state",city);
			}else{
				intent.putExtra("state", "");
			}
			setResult(RESULT_OK,intent);
			myfinish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Besides the views, also drops states and the adapter before finishing, then applies the same
	 * slide-out animation.
	 */
	private void myfinish() {
		countryListView = null;
		pdialog = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		states = null;
		adapterSelectedState = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
}
