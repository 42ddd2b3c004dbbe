/*
 * Builds an order-confirmation screen from the product and quantity passed in the launching Intent
 * and, when the user is logged in, from the shipping addresses fetched from the server. initintent
 * computes the total as unit price times quantity and formats it to two decimals. The address
 * request runs on create and again on every resume, and its result fills the name, phone and
 * address fields from the default entry. The commit button forwards type, id, quantity, total and
 * model name to the payment screen only when the user is logged in, an address list is loaded and
 * a quantity was passed. A Handler turns failure messages into toasts and dismisses the progress
 * dialog.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.Address;
import net.taltania.imifi.model.ProductDetail;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>功能描述: </b>提交订单
 */

public class CommitOrderActivity extends BaseActivity implements
		View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private TextView userName = null, userPhone = null;
	private Button addressBtn = null;
	private TextView productNameText = null, productPriceText = null,
			productDescriText = null, productColorText = null,
			productNumText = null, sumMoneyText = null;
	private Button commitBtn = null;

	private RelativeLayout actionbalayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private String sumMoney = null;
	private String info;
	private List<Address> addressList = null;

	private TextView titleText = null;

	/**
	 * Message codes handled by the Handler below: the address request sends DISMISS_DIALOG on an
	 * unusable reply and INT_GET_INFO_FAILED on a network error.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	private final int INT_DATA = 5;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commit_order_layout);
		MyApplication.addActivity(this);
		initview();
		initdata();
		// Runs after initview because it writes into the text views found there.
		initintent();
		if(MyApplication.getInstance().isLogin){
			addressInfoJSONByVolley();
		}
		
	}

	private void initintent() {
		String number = getIntent().getStringExtra("number");
		// Either extra may be absent, and each field is filled only when its value is non-null, so
		// the layout defaults stay otherwise.
		ProductDetail detail = getIntent().getParcelableExtra("product");
		if (number != null) {
			productNumText.setText(number);
		}
		if (detail != null) {
			if (detail.getModel() != null) {
				productNameText.setText(detail.getModel());

			}
			if (detail.getMoney() != null) {
				String moeny = detail.getMoney();
				productPriceText.setText(detail.getMoney());
				if (number != null && !number.trim().equals("")) {
					// Integer.valueOf throws NumberFormatException for a non-numeric quantity,
					// because only null and blank values are filtered out above.
					int num = Integer.valueOf(number).intValue();
					// Drops the first character of the price string, such as a leading currency
					// sign, before parsing. For example, "￥12.50" with number "3" gives 12.50 × 3
					// = 37.5, which is shown as "37.50".
					String moneyNumStr = moeny.substring(1, moeny.trim()
							.length());
					double sumprice = mul(Double.valueOf(moneyNumStr), num);

					DecimalFormat myformat = new DecimalFormat("0.00");
					// sumMoney and info are assigned only on this path, when both a price and a
					// non-blank quantity exist.
					sumMoney = myformat.format(sumprice);
					info = detail.getModel();
					System.out.println("sumprice:" + sumMoney);
					sumMoneyText.setText("需要支付￥" + sumMoney + "元\n(免运费)");
				}

			}
			if (detail.getProduct_info() != null) {
				productDescriText.setText(detail.getProduct_info());
			}
			if (detail.getProduct_color() != null) {
				productColorText.setText(detail.getProduct_color());
			}
		}

	}

	private void initdata() {
		titleText.setText("订单");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		addressBtn.setOnClickListener(this);
	}

	private void initview() {
		userName = (TextView) findViewById(R.id.imifi_commit_order_user_name);
		userPhone = (TextView) findViewById(R.id.imifi_commit_order_user_phone);
		addressBtn = (Button) findViewById(R.id.imifi_commit_order_user_address);
		productNameText = (TextView) findViewById(R.id.imifi_commit_order_product_name);
		productPriceText = (TextView) findViewById(R.id.imifi_commit_order_product_price);
		productDescriText = (TextView) findViewById(R.id.imifi_commit_order_product_description);
		productColorText = (TextView) findViewById(R.id.imifi_commit_order_product_color);
		productNumText = (TextView) findViewById(R.id.imifi_commit_order_product_number);
		sumMoneyText = (TextView) findViewById(R.id.imifi_commit_order_product_sumprice);
		commitBtn = (Button) findViewById(R.id.imifi_commit_order_commit_btn);

		actionbalayout = (RelativeLayout) findViewById(R.id.imifi_commit_order_action_bar);

		backBtn = (ImageButton) actionbalayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbalayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbalayout
				.findViewById(R.id.imifi_title_str);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_commit_order_user_address:
			if (MyApplication.getInstance().isLogin) {
				Intent intent_my_account = new Intent(this,
						ManagerShoppingAddress.class);
				startActivity(intent_my_account);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else {
				MyToastInfo.ShowToast(this, "您还没有登录");
			}
			break;
		case R.id.imifi_commit_order_commit_btn:
			// Needs login, a loaded non-empty address list and a non-blank quantity. When the
			// address list is null or empty, the missing-address toast is shown rather than the
			// login message.
			if (MyApplication.getInstance().isLogin&&(addressList!=null && addressList.size()>0) && (getIntent().getStringExtra("number")!=null && !getIntent().getStringExtra("number").trim().equals(""))) {
				Intent ii2 = new Intent(this, PaySelectedActivity.class);
				ii2.putExtra("type", 2);
				// The id defaults to 0 when the launching Intent did not supply one.
				ii2.putExtra("id", getIntent().getIntExtra("id", 0));
				ii2.putExtra("num", Integer.parseInt(getIntent().getStringExtra(
						"number")));
				ii2.putExtra("money", sumMoney);
				ii2.putExtra("info", info);
				startActivity(ii2);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else if(addressList==null||addressList.size()==0){
				MyToastInfo.ShowToast(this, "没有填写送货地址，请填写后提交");
			}else{
				MyToastInfo.ShowToast(this, "您还没有登录");
			}
			break;

		}
	}

	private void myfinish() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == 4) {
			myfinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 提供精确的乘法运算。
	 * 
	 * @param d1
	 *            被乘数
	 * @param d2
	 *            乘数
	 * @return 两个参数的积
	 */
	public double mul(double d1, int d2) {
		// Multiplies through BigDecimals built from the double and the int, then converts the
		// product back to a double, which the caller formats to two decimals.
		BigDecimal b1 = new BigDecimal(d1);
		BigDecimal b2 = new BigDecimal(d2);
		return b1.multiply(b2).doubleValue();
	}

	private void addressInfoJSONByVolley() {
		Map<String, String> form = new HashMap<String, String>();

		// The server identifies the user by the authorize id held on the application object.
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());

		VolleyUtil jsonRequest = new VolleyUtil(
				"https://api.vendor.example/app/usergetallmalladdr",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						System.out.println("response=" + response);
						// A missing or code-less reply only dismisses the progress dialog, and
						// addressList keeps its previous value.
						if (response == null || !response.has("code")) {
							handler.sendEmptyMessage(DISMISS_DIALOG);
							return;
						}
						try {
							// A Cookie field in the reply replaces the stored local cookie, which
							// the next request then passes to setSendCookie.
							if (response.has("Cookie")) {
								AppUtils.setLocalCookie(
										CommitOrderActivity.this,
										response.getString("Cookie"));
							}
							if (response.getInt("code") == 200
									&& response.has("response")) {
								JSONArray addJsonArray = response
										.getJSONArray("response");

								// Parses the response array into Address objects and shows the
								// default one, while a non-200 code leaves the list unchanged.
								addressList = JsonUtil.createJsonToListBean(
										addJsonArray.toString(), Address.class);
								setData();
							} else {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}

						} catch (JSONException e) {
							handler.sendEmptyMessage(DISMISS_DIALOG);

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}
				}, form, 1);
		// An empty stored cookie means nothing is passed to setSendCookie, and the request is then
		// queued on the shared application request queue.
		String localCookieStr = AppUtils.getLocalCookie(this);
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	/**
	 * Shows the first address whose is_default flag is 1 and returns. When none qualifies, or the
	 * list is null or empty, the name, phone and address fields show placeholder prompts instead.
	 */
	protected synchronized void setData(){
		if(addressList != null && addressList.size() >0){
			for(Address address : addressList){
				if(address!=null && address.getIs_default() == 1){
					userName.setText(address.getName());
					userPhone.setText(address.getPhone());
					addressBtn.setText(address.getState()+" "+address.getCity()+" "+address.getStreet());
					return;
				}
				// Reached for each non-default entry, so the placeholders remain only if no later
				// entry is the default.
				userName.setText("用户名");
				userPhone.setText("联系方式");
				addressBtn.setText("请输入收货地址");
			}
		}else{
			userName.setText("用户名");
			userPhone.setText("联系方式");
			addressBtn.setText("请输入收货地址");
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so the list is requested twice when the screen first
		// opens, and again after returning from the address screen this page can open.
		if(MyApplication.getInstance().isLogin){
			addressInfoJSONByVolley();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message is ignored once the activity is finishing, so no dialog or toast
			// appears after it closes.
			if (CommitOrderActivity.this == null
					|| CommitOrderActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (CommitOrderActivity.this == null
						|| CommitOrderActivity.this.isFinishing()) {
					return;
				}
				// The progress dialog is created lazily on first use and reused afterwards.
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(CommitOrderActivity.this);
				}
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (CommitOrderActivity.this == null
						|| CommitOrderActivity.this.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;

			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(CommitOrderActivity.this, "无法获取数据");
				// Failure cases post DISMISS_DIALOG instead of dismissing directly, so the dialog
				// closes on a later pass through this handler.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(CommitOrderActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		};
	};
}
