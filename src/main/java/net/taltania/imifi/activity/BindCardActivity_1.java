/*
 * Shows the user's bound card boxes and lets them bind a new box by serial number and phone,
 * unbind a box, or change a box's flag. Each server call builds a GET URL carrying the authorize
 * id from MyApplication, attaches the stored cookie when one exists, and adds a VolleyUtil request
 * to the app's shared queue. After a successful bind, unbind or flag change, a CARDBOX message
 * goes to the handler, which reloads the list through GetCardBoxList. The displayed data is the
 * single cardlist instance shared with AdapterCardBox, so every refresh changes it in place and
 * then notifies the adapter.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterCardBox;
import net.taltania.imifi.model.Card;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindCardActivity_1 extends BaseActivity implements View.OnClickListener {
	private RelativeLayout imifi_bind_card_action_bar = null;
	private TextView titleText = null;
	private Button saveBtn = null;
	private ImageButton backBtn = null;
	private Button btn_add_cardbox = null;
	private EditText cardbox_seq = null;
	private EditText cardbox_phone_num = null;
	private ListView cardboxlistview = null;
	private AdapterCardBox adapterCardBox = null;
	/**
	 * This same list object is handed to the adapter in initView, so it must only be cleared and
	 * refilled, never reassigned, or the ListView would keep showing the old instance.
	 */
	private List<Card> cardlist = new ArrayList<Card>();
	/**
	 * Message code that asks the handler to reload the box list from the server.
	 */
	private final int CARDBOX = 1000010;
	/**
	 * Created with the no-argument constructor on the main thread, so the reloads it triggers run
	 * on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CARDBOX:
				GetCardBoxList();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_card_layout);
		// GetCardBoxList runs here before initView, while adapterCardBox is still null; that is
		// why it null-checks before its first notify. Its response arrives later through the
		// request queue, after initView has built the adapter.
		if (NetWorkUtil.isNetWorkConnected(getApplicationContext())) {
			GetCardBoxList();
			MyToastInfo.ShowToast(getApplicationContext(), "网络良好");
		} else {
			MyToastInfo.ShowToast(getApplicationContext(), "网络异常，请设置网络后重试");
		}
		initView();
		initDate();
		setOnclickListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guarded in case the adapter has not been created yet.
		if (adapterCardBox != null) {
			adapterCardBox.notifyDataSetChanged();
		}
	}

	private void setOnclickListener() {
		btn_add_cardbox.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	private void initDate() {
		titleText.setText("绑定卡盒");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
	}

	private void initView() {
		imifi_bind_card_action_bar = (RelativeLayout) findViewById(R.id.imifi_bind_card_action_bar);
		backBtn = (ImageButton) imifi_bind_card_action_bar
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) imifi_bind_card_action_bar
				.findViewById(R.id.title_right_btn);
		titleText = (TextView) imifi_bind_card_action_bar
				.findViewById(R.id.imifi_title_str);
		btn_add_cardbox = (Button) findViewById(R.id.btn_add_cardbox);
		cardbox_seq = (EditText) findViewById(R.id.cardbox_seq);
		cardbox_phone_num = (EditText) findViewById(R.id.cardbox_phone_num);
		cardboxlistview = (ListView) findViewById(R.id.cardboxlistview);
		adapterCardBox = new AdapterCardBox(getApplicationContext(), this,
				cardlist);
		cardboxlistview.setAdapter(adapterCardBox);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			bank();
			break;
		case R.id.btn_add_cardbox:
			// Trimming makes whitespace-only input empty, so BindCardcheckinput rejects it.
			String seq = cardbox_seq.getText().toString().trim();
			String phone_num = cardbox_phone_num.getText().toString().trim();
			if (NetWorkUtil.isNetWorkConnected(getApplicationContext())) {
				// Connectivity is checked before validation, so with no network the user sees only
				// the network message, even if the fields are empty.
				if (BindCardcheckinput(seq, phone_num)) {
					addCardBox(seq, phone_num);
				}
			} else {
				MyToastInfo.ShowToast(getApplicationContext(), "网络异常，请设置网络后重试");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bank();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MyAccountActvity in the task and closes
	 * anything above it. This activity then finishes, and the left-to-right slide replaces the
	 * default transition.
	 */
	private void bank() {
		Intent intent = new Intent(this, MyAccountActvity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Empties the list at once, so the screen shows nothing while the request is in flight. Only
	 * an outer code of 200 refills it from the "response" array parsed into Card objects. Any
	 * other code, a JSON error or a network failure leaves the list empty.
	 */
	public void GetCardBoxList() {
		cardlist.clear();
		if (adapterCardBox != null) {
			adapterCardBox.notifyDataSetChanged();
		}
		String url = "https://cardbox.example/app/userbindsimboxlist0?&authorize_id="
				+ MyApplication.getInstance().getAuthorize_id();
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("CardBoxlist" + response);
						if (response != null) {
							if (response.has("code")) {
								try {
									if (response.getInt("code") == 200) {
										JSONArray jsonArray = response
												.getJSONArray("response");
										List<Card> cards = JsonUtil
												.createJsonToListBean(
														jsonArray.toString(),
														Card.class);
										// keep the list instance the adapter holds
										cardlist.clear();
										// If parsing yields null, the list simply stays empty.
										if (cards != null) {
											cardlist.addAll(cards);
										}
										adapterCardBox.notifyDataSetChanged();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, new Response.ErrorListener() {

					// Failures show nothing to the user and leave the list as it was cleared
					// above.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, null, 0);
		String localCookieStr = AppUtils.getLocalCookie(getApplicationContext());
		// The cookie is attached only when a non-empty one is stored locally.
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * id and flag go into the query unencoded. An outer code of 200 only means the call was
	 * handled; the nested "response" object has its own code. Inner 200 toasts its "response" text
	 * and reloads, inner 304 toasts "message", and any other inner code does nothing.
	 */
	public void changCardBoxStatus(int id, int flag) {
		String url = "https://cardbox.example/app/userupdateboxorderflag?&authorize_id="
				+ MyApplication.getInstance().getAuthorize_id() + "&id=" + id
				+ "&flag=" + flag;
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("app/userupdateboxorderflag"
								+ response);
						if (response != null) {
							if (response.has("code")) {
								try {
									if (response.getInt("code") == 200) {
										JSONObject date = response
												.getJSONObject("response");
										if (date.getInt("code") == 200) {
											MyToastInfo.ShowToast(
													getApplicationContext(),
													date.getString("response"));
											Message message = new Message();
											message.what = CARDBOX;
											// The reload goes through the handler, so it runs on a
											// later main-thread turn. The notify below therefore
											// fires first, on the old list contents.
											handler.sendMessage(message);
											adapterCardBox
													.notifyDataSetChanged();
										} else if (date.getInt("code") == 304) {
											MyToastInfo.ShowToast(
													getApplicationContext(),
													date.getString("message"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, null, 0);
		String localCookieStr = AppUtils.getLocalCookie(getApplicationContext());
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * position indexes cardlist as it is when called and must be within its size, or get throws
	 * IndexOutOfBoundsException. The box id is read from that entry. Inner code 200 toasts and
	 * reloads, inner 500 toasts "message", and other codes are silent.
	 */
	public void deleteCardbox(int position) {
		String url = "https://cardbox.example/app/userunbindsimbox?&authorize_id="
				+ MyApplication.getInstance().getAuthorize_id() + "&id="
				+ cardlist.get(position).getId();
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("RemoveCardBox" + response);
						if (response != null) {
							if (response.has("code")) {
								try {
									if (response.getInt("code") == 200) {
										JSONObject date = response
												.getJSONObject("response");
										if (date.getInt("code") == 200) {
											MyToastInfo.ShowToast(
													getApplicationContext(),
													date.getString("response"));
											Message message = new Message();
											message.what = CARDBOX;
											handler.sendMessage(message);
											adapterCardBox
													.notifyDataSetChanged();
										} else if (date.getInt("code") == 500) {
											MyToastInfo.ShowToast(
													getApplicationContext(),
													date.getString("message"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, null, 0);
		String localCookieStr = AppUtils.getLocalCookie(getApplicationContext());
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Sends id=0 together with the serial and phone. Both are Uri.encode'd so spaces or '&' cannot
	 * break the query; for example, "AB 12" is sent as "AB%2012".
	 */
	public void addCardBox(String seq, String phone) {
		String url = "https://cardbox.example/app/userbindsimbox?&authorize_id="
				+ MyApplication.getInstance().getAuthorize_id() + "&id=0&seq="
				+ Uri.encode(seq) + "&phone=" + Uri.encode(phone);
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("bindCardBox=" + response);
						if (response != null) {
							if (response.has("code")) {
								try {
									// The outer code is read once into a local, and the inner code
									// is read the same way below.
									int code = response.getInt("code");
									if (code == 200) {
										JSONObject date = response
												.getJSONObject("response");
										int datecode = date.getInt("code");
										if (datecode == 200) {
											MyToastInfo.ShowToast(
													getApplicationContext(),
													date.getString("response"));
											Message message = new Message();
											message.what = CARDBOX;
											handler.sendMessage(message);
											adapterCardBox
													.notifyDataSetChanged();
										} else if (datecode == 500) {
											MyToastInfo.ShowToast(
													getApplicationContext(),
													date.getString("message"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, null, 0);
		// Here the activity itself is passed as the context, while the other requests pass the
		// application context.
		String localCookieStr = AppUtils.getLocalCookie(BindCardActivity_1.this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Both fields are checked without stopping at the first failure, so if both are empty two
	 * toasts appear and false is returned. TextUtils.isEmpty already treats null as empty, so the
	 * explicit null tests make no difference to the result.
	 */
	private boolean BindCardcheckinput(String seq, String num) {
		boolean isOK = true;
		if (null == seq || TextUtils.isEmpty(seq)) {
			MyToastInfo.ShowToast(getApplicationContext(), "卡盒序列号不能为空");
			isOK = false;
		}
		if (null == num || TextUtils.isEmpty(num)) {
			MyToastInfo.ShowToast(getApplicationContext(), "卡盒的电话号码不能为空");
			isOK = false;
		}
		return isOK;
	}
}
