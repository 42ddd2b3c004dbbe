/*
 * Recharge screen fragment that shows the account balance and a server-supplied list of recharge
 * options. A button opens PaySelectedActivity for the chosen option. Each onResume requests the
 * user status (only when logged in) and always requests the recharge list. Volley callbacks either
 * update views directly or post codes to the handler, which shows or dismisses the progress dialog
 * and shows failure toasts. Views are found in onActivityCreated, before onResume starts the
 * requests. The list adapter is built on the first successful list response and is then refreshed
 * through changeData.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.PaySelectedActivity;
import net.taltania.imifi.adapter.AdapterCharge;
import net.taltania.imifi.model.ChargeInfo;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.MyListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeFragment extends Fragment implements View.OnClickListener{
	private CustomProgressDialog pdialog=null;
	private MyListView myListView=null;
	private Activity activity=null;
	private Button chargeBtn=null;
	private TextView currentMoney=null;
	private AdapterCharge chageAdapter=null;
	private List<ChargeInfo> chargeList=null;
	/**
	 * Message codes handled by the handler below.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	/**
	 * Every case is skipped once the host activity is null or finishing, so late network callbacks
	 * cannot touch a closing screen; failure cases show a toast and then queue a dismiss.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (activity !=null && !activity.isFinishing()) {
				switch (msg.what) {
				case SHOW_DIALOG:
					if (activity !=null && !activity.isFinishing()) {
						if (pdialog==null)
							pdialog = new CustomProgressDialog(activity);
						if (pdialog!=null&& pdialog.isShowing() == false)
							pdialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if (activity !=null && !activity.isFinishing()) {
						if (pdialog!=null && pdialog.isShowing()){
							pdialog.dismiss();
						    }
					}
			    	break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(activity, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(activity, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				default:
					break;
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_charge_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity=getActivity();
		initview();
		initdata();
		
	}
	
	private void initdata() {
		chargeBtn.setOnClickListener(this);
	}
	
	
	private void initview() {
		// Views are looked up through getActivity(), so these ids must be reachable from the
		// activity's content by the time onActivityCreated runs.
		currentMoney=(TextView) getActivity().findViewById(R.id.imifi_current_money);
		myListView=(MyListView) getActivity().findViewById(R.id.imifi_recharge_list_view);
		chargeBtn=(Button) getActivity().findViewById(R.id.imifi_charge_btn);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("onDestroyView()");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("onDetach()");
	}

	/**
	 * The first successful list response creates and attaches the adapter; later responses only
	 * push the new list into it.
	 */
	private void setData(){
		if(chageAdapter==null){
			chageAdapter=new AdapterCharge(getActivity(), this, chargeList);
			myListView.setAdapter(chageAdapter);
		}else{
			chageAdapter.changeData(chargeList);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only a logged-in user triggers the balance request; otherwise a placeholder balance text
		// is shown.
		if(MyApplication.getInstance().getIsLogin()){
			statusJSONByVolley();
		}else{
			currentMoney.setText("账户余额：￥--元RMB(尚未登录账户)");
		}
		System.out.println("chageFragment--->+ onResume()");
		// The recharge list is fetched on every resume whether or not the user is logged in.
		getStatesJONByVolley();
	}
	/**
	 * 充值界面按钮监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_charge_btn:
			if(MyApplication.getInstance().isLogin){
				// Without an adapter or a chosen option, the click does nothing.
				if(chageAdapter!=null && chageAdapter.getSelectedInfo()!=null){
					Intent ii2=new Intent(getActivity(), PaySelectedActivity.class);
					// The payment screen gets type 1 plus the chosen option's money, info and id.
					ii2.putExtra("type", 1);
					ii2.putExtra("money", chageAdapter.getSelectedInfo().getMoney());
					ii2.putExtra("info", chageAdapter.getSelectedInfo().getInfo());
					ii2.putExtra("id", chageAdapter.getSelectedInfo().getId());
					getActivity().startActivity(ii2);
					getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}
			}else{
				MyToastInfo.ShowToast(getActivity(), "您还没有登录");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取充值列表
	 */
	private void getStatesJONByVolley() {
		VolleyUtil jsonRequest = new VolleyUtil("https://www.recharge-portal.example/appmallrechargelist",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if(response!=null){
						try{
						// chargeList and the adapter change only for code 200 with a non-empty
						// "response" array; any other code leaves the current list on screen.
						if (response.has("code") && response.getInt("code") == 200) {
							JSONArray countrysResponse=response.getJSONArray("response");
							if(countrysResponse!=null && countrysResponse.length()>0){
								chargeList=JsonUtil.createJsonToListBean(countrysResponse.toString(), ChargeInfo.class);
								if(chargeList!=null){
									setData();
								}
							}
						}
						} catch (JSONException e) {
							// Malformed JSON posts the "cannot get data" toast.
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
						}
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Every Volley error, whatever its cause, is reported as a connection timeout.
				handler.sendEmptyMessage(INT_TIME_OUT);
			}
		}, null,0);
		
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	
	}

	
	/**
	 * 获取用户信息
	 */
	private void statusJSONByVolley() {
		// The status request sends the stored authorize_id as a form field.
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsonRequest = new VolleyUtil("https://www.recharge-portal.example/app/getuserstatus",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null && response.has("code")) {
							try {
								// 读取JSON并序列化
								if (response.has("Cookie")) {
									// A "Cookie" value in the body is saved locally before the
									// code is checked, so it is stored even when the code is not
									// 200.
									AppUtils.setLocalCookie(getActivity(),response.getString("Cookie"));
								}
								if (response.getInt("code") == 200) {
									JSONObject userResponse = response.getJSONObject("response");
									if (userResponse != null) {
										UserData user = JsonUtil.createJsonBean(userResponse.toString(),UserData.class);
										if (user != null) {
											// The raw user JSON is stored under "userdate" before
											// the balance is shown.
											ReadFile.putStr("userdate",userResponse.toString());
											setData(user);
										}
									}
								} else {
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 1);
		// 附带本地保存的cookie
		if (getActivity() != null && !getActivity().isFinishing()) {
			String localCookieStr = AppUtils.getLocalCookie(getActivity());
			if (!localCookieStr.equals("")) {
				jsonRequest.setSendCookie(localCookieStr);
			}
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	/**
	 * 显示账户余额
	 *@param user
	 */
	protected void setData(UserData user) {
		// Only a live activity and a non-null money value update the text; otherwise the previous
		// text stays.
		if(getActivity()!=null && !getActivity().isFinishing()){
			if(user!=null){
				if(user.getMoney()!=null){
					System.out.println("user.getMoney()--->"+user.getMoney());
					currentMoney.setText("账户余额：￥"+user.getMoney()+"元RMB");
				}
				
			}
			
		}
		
		
	}
	
}
