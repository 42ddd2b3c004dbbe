/*
 * Binds a SIM box serial typed by the user to the current account. The bind button rejects an
 * empty value and checks connectivity, then addSimBox shows the progress dialog and sends the
 * serial, authorize_id and stored cookie on the app-wide Volley queue. The serial travels in the
 * URL query rather than a parameter map. An inner code of 200 toasts the server text and closes
 * the screen, and 500 toasts the server's message. A text watcher shows the clear button only
 * while the field holds non-blank text.
 */
package net.taltania.imifi.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定sim卡盒子的页面
 */
public class BindSimBoxActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created lazily by the handler on SHOW_DIALOG and dismissed in myfinish.
	 */
	private CustomProgressDialog pdialog = null;

	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private ImageButton imsi_delete = null;//清除按钮
	private EditText simBox_imsi = null;//输入的imsi
	private Button bind_simBox = null;//绑定sim卡盒子的按钮
	
	
	/**
	 * The only two message codes the handler acts on.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindsimbox);
		initView();
		initData();
	}
	/**
	 * Must run after initView because it dereferences every view field.
	 */
	private void initData() {
		titleText.setText("绑定卡盒");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(this);
		imsi_delete.setOnClickListener(this);
		bind_simBox.setOnClickListener(this);
		simBox_imsi.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Uses trimmed text, e.g. "   " hides the clear button and "A1" shows it.
				if(simBox_imsi!=null&&!simBox_imsi.getText().toString().trim().isEmpty()&&simBox_imsi.getText().toString().trim().length()>0){
					imsi_delete.setVisibility(View.VISIBLE);
				}else {
					imsi_delete.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	
	
	private void initView() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_bindsimbox_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		imsi_delete=(ImageButton) findViewById(R.id.imsi_delete);
		simBox_imsi = (EditText) findViewById(R.id.simBox_imsi);
		bind_simBox=(Button) findViewById(R.id.bind_simBox);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imsi_delete:
			// Setting empty text fires afterTextChanged, which hides this clear button again.
			simBox_imsi.setText("");
			break;
		case R.id.bind_simBox:
			String imsi=simBox_imsi.getText().toString().trim();
			// Only a blank value is rejected; unlike the device screen, no length rule is applied.
			if(imsi==null||imsi.isEmpty()){
				MyToastInfo.ShowToast(BindSimBoxActivity.this, "请输入卡盒序列号");
			}else {
				if(NetWorkUtil.isNetWorkConnected(this)){
					addSimBox(imsi);
				}else {
					MyToastInfo.ShowToast(this, "网络异常,请检查后重试");
				}
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Every parameter is in the query string, with id fixed at 0 and phone empty. Uri.encode
	 * escapes the serial, e.g. a space becomes %20. The parameter map passed to VolleyUtil is
	 * null.
	 */
	public void addSimBox(String imsi){
		 Message message = new Message();
		 message.what = SHOW_DIALOG;
		 handler.sendMessage(message);
		  String url = "https://api.device-portal.example/app/userbindsimbox?&authorize_id=" + MyApplication.getInstance().getAuthorize_id() + "&id=0&seq="+Uri.encode(imsi)+"&phone=";
		    VolleyUtil volleyUtil = new VolleyUtil(url, new Response.Listener<JSONObject>() {
		      @Override
		      public void onResponse(JSONObject response) {
		        // DISMISS_DIALOG is posted only on this branch, i.e. for a non-null body that
		        // carries "code".
		        if (null != response && response.has("code")) {
		          Message message = new Message();
		          message.what = DISMISS_DIALOG;
		          handler.sendMessage(message);
		            try {
		          int code = response.getInt("code");
		          // The result is nested under "response". Inner 200 reads its text from
		          // "response" and closes the screen; 500 reads "message". Any other outer or
		          // inner code does nothing further.
		          if(code==200){
		            JSONObject date = response.getJSONObject("response");
		            int datecode = date.getInt("code");
		            if(datecode==200){
		              MyToastInfo.ShowToast(BindSimBoxActivity.this.getApplicationContext(), date.getString("response"));
		              BindSimBoxActivity.this.myfinish();
		            }else if(datecode == 500){
		              MyToastInfo.ShowToast(BindSimBoxActivity.this.getApplicationContext(), date.getString("message"));
		            }
		          }
		            } catch (JSONException e) {
		              // A missing key or wrong type ends in a generic failure toast.
		              e.printStackTrace();
		              MyToastInfo.ShowToast(BindSimBoxActivity.this.getApplicationContext(), "绑定失败,请稍后重试");
		            }
		         
		        }
		      }
		    }, new Response.ErrorListener() {

		      @Override
		      public void onErrorResponse(VolleyError arg0) {
		        // A network error only hides the dialog; no toast is shown.
		        Message message = new Message();
		        message.what = DISMISS_DIALOG;
		        handler.sendMessage(message);
		      }
		    }, null, 0);
		    
		    // getLocalCookie must not return null here, since equals is called on its result.
		    String  localCookieStr = AppUtils.getLocalCookie(this);
		    if (!localCookieStr.equals("")){
		        volleyUtil.setSendCookie(localCookieStr);
		      }
		    MyApplication.getInstance().getRequestQueue().add(volleyUtil);
	}
	
	
	//处理消息
	private Handler handler = new Handler() {
		// Checks isFinishing per case, so neither show nor dismiss runs once the activity is
		// finishing.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DIALOG:
				// 弹出加载对话框
				if (null != BindSimBoxActivity.this
						&& !BindSimBoxActivity.this.isFinishing()) {
					// 如果pdialog不存在则直接创建
					if (null == pdialog) {
						pdialog = new CustomProgressDialog(BindSimBoxActivity.this);
					}
					// 如果pdialog存在并且没有显示
					if (null != pdialog && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;

			case DISMISS_DIALOG:
				// 取消加载对话框
				if (null != BindSimBoxActivity.this
				&& !BindSimBoxActivity.this.isFinishing()) {
					// 如果pdialog存在并且正在显示
					if (null != pdialog && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back goes through myfinish for the same exit animation; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	private void myfinish() {
		// Dismissed directly because the handler ignores DISMISS_DIALOG once finish() has marked
		// the activity as finishing.
		if (null != pdialog && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
}
