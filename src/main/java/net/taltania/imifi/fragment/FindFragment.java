/*
 * Fragment with two entries that open SelectCityActivity and ImifiActivity, plus a label for the
 * current city taken from the AMap location SDK. onActivityCreated looks up the views, wires the
 * clicks and starts a high-accuracy location request. On the first successful fix, the listener
 * destroys the client and sends the city to the handler as LOCAL_CITY. On failure it stops
 * location and logs the error. The handler changes the UI only while the host activity is alive,
 * and onDestroyView releases any client still held.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.ImifiActivity;
import net.taltania.imifi.activity.SelectCityActivity;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.view.CustomProgressDialog;

public class FindFragment extends Fragment implements View.OnClickListener{
	
	private CustomProgressDialog pdialog=null;
	private Activity activity=null;
	private LinearLayout localLife=null;
	private LinearLayout imifiActivity=null;
	private TextView local_city;
	private AMapLocationClientOption mapLocationClientOption=null;
	private AMapLocationClient aMapLocationClient=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_find_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity=getActivity();
		initview();
		initdata();
		//开启定位
		initLocation();
		
	}
	//初始化定位
	private void initLocation() {
		mapLocationClientOption=new AMapLocationClientOption();
		aMapLocationClient=new AMapLocationClient(getActivity());
		mapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//高精度定位
		aMapLocationClient.setLocationOption(mapLocationClientOption);//设置参数
		aMapLocationClient.setLocationListener(new MyLocalListener());//设置监听
		aMapLocationClient.startLocation();//开始定位
		// A dismiss is queued right after starting location, without waiting for a result.
		Message message=new Message();
		message.what=DISMISS_DIALOG;
		handler.sendMessage(message);
	}
	private void initdata() {
		localLife.setOnClickListener(this);
		imifiActivity.setOnClickListener(this);
	}
	
	
	private void initview() {
		localLife=(LinearLayout) getActivity().findViewById(R.id.imifi_local_life);
		imifiActivity=(LinearLayout) getActivity().findViewById(R.id.imifi_activity);
		local_city=(TextView) getActivity().findViewById(R.id.local_city);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The null check is needed because a successful fix has already destroyed and cleared the
		// client.
		if (aMapLocationClient!=null) {
			aMapLocationClient.onDestroy();
			aMapLocationClient=null;
		}
		System.out.println("onDestroyView()");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("onDetach()");
	}
	private void setData(){
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	private final int LOCAL_CITY=5;
	/**
	 * Runs the UI work for the codes above, and does nothing once the activity is null or
	 * finishing.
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
				// The city string arrives in msg.obj and is written to the label.
				case LOCAL_CITY:
					String city=(String) msg.obj;
					local_city.setText(city);
					break;
				}
			}
		}
	};
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_local_life:
			Intent ii=new Intent(getActivity(), SelectCityActivity.class);
			getActivity().startActivity(ii);
			// Uses the activity captured in onActivityCreated to set the slide-in transition.
			activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			break;
		case R.id.imifi_activity:
			Intent ii2=new Intent(getActivity(), ImifiActivity.class);
			getActivity().startActivity(ii2);
			activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			break;
		default:
			break;
		}
	}
	
	//实现AMapLocationListener接口，AMapLocationClient类中有设置该接口
	private class MyLocalListener implements AMapLocationListener{
		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			// A null location is ignored entirely, including the dismiss below.
			if(aMapLocation != null){//成功返回
				if(aMapLocation.getErrorCode()==0){//定位成功
					System.out.println("定位成功");
					System.out.println("城市:"+aMapLocation.getCity());
					//定位成功回调信息，设置相关消息
					aMapLocationClient.onDestroy();
					aMapLocationClient=null;
					// The city goes through the handler instead of setting the label directly from
					// the callback.
					Message message=new Message();
					message.what=LOCAL_CITY;
					message.obj=aMapLocation.getCity();
					handler.sendMessage(message);
				}else{
					//定位失败，输出错误码和错误信息
					aMapLocationClient.stopLocation();
					System.out.println("定位失败");
					System.out.println("ErrorCode:"+aMapLocation.getErrorCode());
					System.out.println("ErrorInfo:"+aMapLocation.getErrorInfo());
				}
				Message message=new Message();
				message.what=DISMISS_DIALOG;
				handler.sendMessage(message);
			}
		}
		
	}
	
}
