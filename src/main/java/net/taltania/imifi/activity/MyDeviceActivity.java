/*
 * Shows the live status of a connected Wi‑Fi device and lets the user change its Wi‑Fi settings,
 * restart it or update its firmware. onCreate starts a background loop that runs every two seconds
 * while isRun and isGet are true. Each pass opens a TCP socket to the gateway for Wi‑Fi, traffic,
 * client, firmware and serial data, then an AT-command socket for IMSI, signal, operator and
 * network mode. The parsers run on that worker thread and post Message objects to myHandler, so
 * views are updated on the main thread. The firmware update chains DownLoadFileTask into
 * SendFileTask, and both share the canceled flag, progress field and progress bar.
 */
package net.taltania.imifi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.GlobalPar;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.RequestExecutor;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已连接：我的设备状态界面 
 *
 */
public class MyDeviceActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Message codes for the two HTTP results. They differ from the 1001–1016 codes below because
	 * every code is handled in the same switch in myHandler.
	 */
	protected static final int INT_DATE=10245;
	protected static final int SERVICE_PROVIDER=10246;//运营商
	
	private boolean isCheckUpdate=false;
	private ScheduledExecutorService scheduledGetDayFlow;
	/**
	 * True until an operator name has been resolved. The AT_COPS case starts a server lookup only
	 * while this is true, so the two-second poll does not repeat the lookup after a success.
	 * myfinish sets it back to true.
	 */
	private boolean isGetOperator=true;
	/**
	 * Created the first time SHOW_DIALOG is handled and reused after that.
	 */
	private CustomProgressDialog pdialog=null;
	
	private TextView single1Text=null,
					 single2Text=null,
					 fluxCurrentText=null,
					 personOnLineText=null,
					 fluxTodayText=null,
					 wifiNameText=null,
					 wifiPwdText=null,
					 wifiHideText=null,
					 deviceNumText=null,
					 deviceNumText_1=null,
					 singleNumText=null,
					 deviceCodeText=null;
	
	private LinearLayout wifiPwdLayout=null,
						 wifiHideLayout=null;
	private Button updataBtn=null,
				   restartBtn=null;
	
	/**
	 * Bracketed DHCP client list text taken by resolvePerson on the worker thread. It stays null
	 * until a reply containing both lists has been parsed; onClick then passes "" in its place.
	 */
	private String client = null;                           //连接的客户端列表
	private LinearLayout clientLayout = null;
	
	private RelativeLayout actionbarLayout=null;
	private ImageButton backBtn=null;
	private Button refreshBtn=null,               	
					saveBtn=null;
	private TextView titleText=null;
	
	private Timer timer=null;
	private ProgressBar bar=null;  //更新进度条
	private TimerTask task=null;
	/**
	 * Reused by showProgressbarDialog on later downloads instead of building a new dialog each
	 * time.
	 */
	private Dialog pbdialog=null; //显示进度条对话框
	private TextView dialogtitleText;
	
	/**
	 * Percentage from 0 to 100 written by both transfer tasks. Each task computes it from its own
	 * byte count and total.
	 */
	private int progress;
	/**
	 * Absolute path of the downloaded firmware. DownLoadFileTask sets it before writing, and
	 * SendFileTask reads it when it opens the file for upload.
	 */
	private String filePath=null;
	
	private AlertDialog dialog=null;
	private WindowManager windowManager =null;
	private Display display=null;
	
	/**
	 * The first two fields hold the version and download URL read from the server by
	 * getFirmwareInfo. localFirmwareVersion comes from the TCP_FIRMWARE_VERSION message and is
	 * compared against the server version and passed to the update screen.
	 */
	private String newCurrentFirmwareVersion=null,
			   newCurrentFirmwareUrl=null,
			   localFirmwareVersion=null;
	
	/**
	 * Gate for the polling loop. onResume sets it to true; onPause, the update button, the restart
	 * task and the transfer tasks set it to false. It starts false, so nothing is polled before
	 * the first onResume.
	 */
	private boolean isGet=false;
	/**
	 * Loop condition of getDevicesInfoAsyn. Once it is cleared, the worker exits after its current
	 * pass and sleep.
	 */
	private boolean isRun=true;     //tcp获取数据页面是否运行标识
	
    private JSONObject jsonObject=null;
    
	/**
	 * Codes for results produced on the worker thread. Each one is a case in myHandler that copies
	 * the value into a view.
	 */
	private final int INT_RECEIVE_DATA=1001;
	private final int SHOW_DIALOG=1003;
	private final int DISMISS_DIALOG=1004;
	private final int AT_IMSI=1005;
	private final int AT_CSQ=1006;
	private final int AT_COPS=1007;
	private final int AT_CREG=1008;
	private final int AT_CIMI_ERROR=1016;
	
	private final int TCP_SN=1009;
	private final int TCP_WIFI_NAME=1010;
	private final int TCP_WIFI_PWD=1011;
	private final int TCP_WIFI_HIDE=1012;
	private final int TCP_PERSON_COUNT=1013;
	private final int TCP_FIRMWARE_VERSION=1014;
	private final int TCP_FLUX=1015;
	
	/**
	 * Built while the activity is being constructed on the main thread, so the no-argument Handler
	 * binds to the main looper and handleMessage can touch views.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive up to a full poll cycle after the user leaves. myfinish nulls
			// most views before calling finish, so messages are dropped once the activity is
			// finishing.
			if(MyDeviceActivity.this==null||MyDeviceActivity.this.isFinishing()){
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if(MyDeviceActivity.this==null||MyDeviceActivity.this.isFinishing()){
					return;
				}
				// Created lazily so that SHOW_DIALOG sent repeatedly never stacks several dialogs;
				// the isShowing check also skips re-showing one that is already visible.
				if(pdialog==null){
					pdialog=new CustomProgressDialog(MyDeviceActivity.this);
				}
				if(pdialog!=null&&!pdialog.isShowing()){
					pdialog.show();
				}
				break;

			case DISMISS_DIALOG:
				if(MyDeviceActivity.this==null||MyDeviceActivity.this.isFinishing()){
					return;
				}
				if(pdialog!=null&&pdialog.isShowing()){
					pdialog.dismiss();
				}
				break;
			// Shows the IMSI without its first four digits. For example, "123456789012345" is
			// shown as "56789012345". A value of four characters or fewer is ignored.
			case AT_IMSI:
				String imsi=(String) msg.obj;
				if(imsi!=null){
					if(imsi.length()>4){
						deviceNumText_1.setText(imsi.substring(4));
					}
				}
				break;
			case AT_CSQ:
				String csq=(String) msg.obj;
				if(csq!=null){
						singleNumText.setText(csq);
				}
				break;
			// Only forwards the operator code to the HTTP lookup while the name is unknown. A
			// successful lookup comes back as a SERVICE_PROVIDER message.
			case AT_COPS:
				String cops=(String) msg.obj;
				if(cops!=null){
					if(isGetOperator){
						getServiceProvider(cops);
					}
				}
				break;
			// The value is the last comma field of a +CGREG or +CREG reply. "0" or "1" selects the
			// GSM/GPRS label and "3" the EDGE label. Any other value, for example "7" from
			// "2,1,20B8,2811,7", shows the WCDMA label.
			case AT_CREG:
				String mode=(String) msg.obj;
				if(mode!=null){
					if(mode.equals("0")||mode.equals("1")){
						single2Text.setText("GSM/GPRS 模式");
					}else if(mode.equals("3")){
						single2Text.setText("EDGE 模式");
					}else{
						single2Text.setText("WCDMA 模式");
					}
				}
				break;
			case TCP_SN:
				String sn=(String) msg.obj;
				if(sn!=null){
					deviceNumText.setText(sn);
				}
				break;
			case TCP_WIFI_NAME:
				String name=(String) msg.obj;
				if(name!=null){
					wifiNameText.setText(name);
				}
				break;
			case TCP_WIFI_PWD:
				String pwd=(String) msg.obj;
				if(pwd!=null){
					wifiPwdText.setText(pwd);
				}
				break;
			// Values other than "0" and "1" leave the text unchanged. closeWifi later reads this
			// label to choose whether to hide or show the network.
			case TCP_WIFI_HIDE:
				String hide=(String) msg.obj;
				if(hide!=null&&hide.equals("0")){
					wifiHideText.setText("否");
				}else if(hide!=null&&hide.equals("1")){
					wifiHideText.setText("是");
				}
				break;
			case TCP_PERSON_COUNT:
				// The value is a boxed Integer from resolvePerson. That method posts only counts
				// above zero, so the label keeps the last non-zero count.
				int count=(Integer) msg.obj;
				personOnLineText.setText(count+"  人");
				break;
			case TCP_FIRMWARE_VERSION:
				String version=(String) msg.obj;
				if(version!=null){
					localFirmwareVersion=version;
					deviceCodeText.setText(version);
				}
				break;
			case TCP_FLUX:
				// The value is the upload counter plus the download counter from resolveFlux,
				// formatted by ByteUtils.bytes2kb.
				long fulx=(Long) msg.obj;
				fluxCurrentText.setText(ByteUtils.bytes2kb(fulx));
				break;
			case AT_CIMI_ERROR:
				deviceNumText_1.setText("设备号获取错误");
				break;
			case INT_DATE:
				long date=(Long) msg.obj;
				// Integer division truncates to whole megabytes. For example, 5,500,000 bytes
				// divided by 1,048,576 gives 5, shown as "5MB".
				fluxTodayText.setText((date/(1024*1024))+"MB");
				break;
			case SERVICE_PROVIDER:
				// Cleared here so that AT_COPS messages from later poll cycles stop starting new
				// lookups.
				isGetOperator=false;
				String service_provider=(String) msg.obj;
				single1Text.setText(service_provider);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_device_layout);
		
		initview();
		isRun=true;
		if(MyApplication.getInstance().gatewayIp!=null){
			getDevicesInfoAsyn();//获取设备数据
		}else{
			MyToastInfo.ShowToast(this, "您还没有连接设备");
		}
		initdata();
		getDayFlow();//获取当天已使用的数据
	}
	
	
	
	/**
	 * Sets the title bar state and routes every clickable view to onClick. It depends on initview
	 * having filled the fields.
	 */
	private void initdata(){
		titleText.setText("我的设备状态");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(this);
		
		wifiPwdLayout.setOnClickListener(this);
		wifiHideLayout.setOnClickListener(this);
		
		updataBtn.setOnClickListener(this);
		restartBtn.setOnClickListener(this);
		clientLayout.setOnClickListener(this);	
		refreshBtn.setOnClickListener(this);
	}
	
	/**根据运营商代码查询运营商*/
	private void getServiceProvider(String code){
		if(NetWorkUtil.isNetWorkConnected(MyApplication.getInstance())){
			String url="http://www.device-vendor.example/mcc"+
			"?code="+Uri.encode(code);			
			Log.i("getServiceProvider", url);
			VolleyUtil jsonRequest=new VolleyUtil(url,new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
					try{
						if(response!=null&&response.has("code")){
							if(response.getInt("code")==200){
								isGetOperator=false;
								String date=response.getString("response");
								Message msg=new Message();
								msg.what=SERVICE_PROVIDER;
								msg.obj=date;
								myHandler.sendMessage(msg);
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
						
						
				}
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
					if(arg0!=null){
						System.out.println("sorry,Error");
						if(arg0 instanceof TimeoutError){
						}
					}
				}
			}, null, 0);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}
	}
	
	/**
	 * 获取当天已使用流量
	 */
	public void getDayFlow(){
		if(NetWorkUtil.isNetWorkConnected(MyApplication.getInstance())){
			if(MyApplication.getInstance().isLogin){
			String url="https://www.device-vendor.example/app/data/day/history/today"+
			"?authorize_id="+MyApplication.getInstance().getAuthorize_id();			
			// Logs only the part before '?', which keeps the authorize id out of the log.
			Log.i("getTodayFlowYRI", url.substring(0, url.indexOf("?")));
			VolleyUtil jsonRequest=new VolleyUtil(url,new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
					System.out.println("response="+response);
					if(response!=null){
						try{
							if(response.has("code")){
								if(response.getInt("code")==200){
									Long date=Long.valueOf(response.getString("response"));
									Message msg=new Message();
									msg.what=INT_DATE;
									msg.obj=date;
									myHandler.sendMessage(msg);
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
						
					}
						
				}
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
					if(arg0!=null){
						System.out.println("sorry,Error");
						if(arg0 instanceof TimeoutError){
						}
					}
				}
			}, null, 0);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
			}
		}
	}
	
	/**
	 * Title bar children are looked up inside actionbarLayout, not the whole window, because their
	 * ids are searched within that layout.
	 */
	private void initview() {
		single1Text=(TextView) findViewById(R.id.imifi_device_single1_name);
		single2Text=(TextView) findViewById(R.id.imifi_device_single2_name);
		fluxCurrentText=(TextView) findViewById(R.id.imifi_flux_current_text);
		personOnLineText=(TextView) findViewById(R.id.imifi_person_online_text);
		fluxTodayText=(TextView) findViewById(R.id.imifi_flux_today_text);
		wifiNameText=(TextView) findViewById(R.id.imifi_wifi_name_text);
		wifiPwdText=(TextView) findViewById(R.id.imifi_wifi_pwd_text);
		wifiHideText=(TextView) findViewById(R.id.imifi_wifi_hide_text);
		deviceNumText=(TextView) findViewById(R.id.imifi_wifi_devicenumber_text);
		deviceNumText_1=(TextView) findViewById(R.id.imifi_wifi_devicenumber_text_1);
		singleNumText=(TextView) findViewById(R.id.imifi_wifi_singlenumber_text);
		deviceCodeText=(TextView) findViewById(R.id.imifi_device_code_text);
		
		wifiPwdLayout=(LinearLayout) findViewById(R.id.imifi_wifi_pwd_layout);
		wifiHideLayout=(LinearLayout) findViewById(R.id.imifi_wifi_hide_layout);
		updataBtn=(Button) findViewById(R.id.imifi_wifi_update_btn);
		restartBtn=(Button) findViewById(R.id.imifi_wifi_restart_btn);
		
		actionbarLayout=(RelativeLayout) findViewById(R.id.imifi_my_device_action_bar);
		backBtn=(ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		refreshBtn=(Button) actionbarLayout.findViewById(R.id.imifi_refresh_btn);
		saveBtn=(Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText=(TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		clientLayout=(LinearLayout) findViewById(R.id.online_num_layout);
		
		refreshBtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_refresh_btn:  //刷新流量
			// The thread only calls getDayFlow, which queues the request and returns; the result
			// still arrives through myHandler.
			new GetDayFlowTask().start();
			break;
		case R.id.online_num_layout: 
			Intent ii3 = new Intent(this, ClientListActivity_1.class);
			// Always passes a string extra, using "" when no client list has been parsed yet.
			if(client==null)
			{
				ii3.putExtra("client", "");
			}else{
				ii3.putExtra("client",client);
			}
			
			startActivity(ii3);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		
		    break;
		case R.id.imifi_wifi_pwd_layout://修改wifi密码
			// Editing is allowed only after a non-empty password has been fetched into the label
			// and while MyApplication.getDevice is true.
			String pwd=wifiPwdText.getText().toString().trim();
			if(pwd!=null&&!pwd.equals("")){
				if(MyApplication.getDevice){
					Intent ii=new Intent(MyDeviceActivity.this,ModifyWiFiPwdActivity.class);
					ii.putExtra("pwd", pwd);
					startActivity(ii);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}else{
					MyToastInfo.ShowToast(this, "未连接爱米菲,不可以修改密码");
				}
			}else{
				MyToastInfo.ShowToast(this, "未获取到WWIFI密码,不可以修改");
			}
			break;
		case R.id.imifi_wifi_hide_layout: //隐藏wifi
			
			if(MyApplication.getDevice){
				closeWifi();
			}else{
				MyToastInfo.ShowToast(this, "未连接爱米菲,不可以隐藏WIFI");
			}
			break;
		case R.id.imifi_wifi_update_btn: //更新设备
			Intent in = new Intent("net.taltania.imifi.activity.UpdateDeviceActivity");
			in.putExtra("FirmwareVersion", localFirmwareVersion);
			// Pauses polling while the update screen is open; onResume sets isGet back to true
			// when the user returns.
			isGet=false;                            //停止后台获取TCP信息
			startActivity(in);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_wifi_restart_btn: //重启软件
			// Restart needs both the getDevice flag and a gateway IP. Missing either one shows the
			// same toast.
			if (MyApplication.getDevice) {
				if (MyApplication.getInstance().gatewayIp != null) {
					restartWifi();
				} else {
					MyToastInfo.ShowToast(this, "请连接设备");
				}
			} else {
				MyToastInfo.ShowToast(this, "请连接设备");
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Stop flag checked inside both transfer loops. myfinish sets it, and so do the progress
	 * handlers when they reach 100. Each task's onPreExecute clears it.
	 */
	private boolean canceled;
	/**
	 * Sets canceled and clears isRun so the transfer loops and the polling worker exit. It then
	 * drops view references, finishes with the reverse slide animation and requests a garbage
	 * collection.
	 */
	private void myfinish(){
		
		MyDeviceActivity.this.canceled=true;
		
		single1Text=null;
		single2Text = null;
		fluxCurrentText = null;
		personOnLineText = null;
		fluxTodayText = null;
		wifiNameText = null;
		wifiPwdText = null;
		wifiHideText = null;
		deviceNumText = null;
		singleNumText = null;
		deviceCodeText = null;
		wifiPwdLayout = null;
		wifiHideLayout = null;
		updataBtn = null;
		restartBtn = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		isRun = false;
		isGet = true;
		isGetOperator=true;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSend = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			myfinish();
			isSend = true;
		} else {
			isSend = super.onKeyDown(keyCode, event);
		}
		return isSend;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRun=false;
		refreshBtn.setVisibility(View.GONE);
	}


	@Override
	protected void onResume() {
		super.onResume();
		isGet = true;
		
	}


	@Override
	protected void onPause() {
		super.onPause();
		isGet=false;
	}

	
	/**
	 * 给设备发送tcp命令，获取wifi、流量、客户端、固件版本和序列号信息
	 */
	private void sendTcpCommend(){
		System.out.println("<-- sendTcpCommend -->");
		Socket mmSocket=null;
		InputStream mmInStream=null;
		OutputStream mmOutStream=null;
		if (MyApplication.getInstance().gatewayIp!=null) {
			try {
				mmSocket=new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().tcpPort);
				// Sets a six-second read timeout so that readFrame on a silent device throws
				// instead of blocking the polling worker indefinitely.
				mmSocket.setSoTimeout(6000);
				mmInStream=mmSocket.getInputStream();
				mmOutStream=mmSocket.getOutputStream();
				//发送wifi信息命令
				if (mmOutStream!=null) {
					mmOutStream.write(ByteUtils.hexStringToBytes("414141410B000000"));
					mmOutStream.flush();
				}
				if (mmInStream!=null) {
					boolean isContinue=true;
					// The loop body runs exactly once because isContinue is cleared at its end.
					while (isContinue) {
						Thread.sleep(30);
						byte [] buffer = ByteUtils.readFrame(mmInStream);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);
						resolveWifi(tcpdata);
						isContinue=false;
					}
				}
				//发送流量信息命令
				Thread.sleep(30);
				if (mmOutStream!=null) {
					mmOutStream.write(ByteUtils.hexStringToBytes("4141414101000000"));
					mmOutStream.flush();
				}
				if (mmInStream!=null) {
					boolean isContinue=true;
					while (isContinue) {
						Thread.sleep(30);
						byte [] buffer = ByteUtils.readFrame(mmInStream);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);
						resolveFlux(tcpdata);
						isContinue=false;
					}
				}
				//发送获取客户端信息命令
				Thread.sleep(50);
				if (mmOutStream!=null) {
					mmOutStream.write(ByteUtils.hexStringToBytes("4141414106000000"));
					mmOutStream.flush();
				}
				if (mmInStream!=null) {
					boolean isContinue=true;
					while (isContinue) {
						// The wait before reading the client list is longer than for the other
						// replies.
						Thread.sleep(120);
						byte [] buffer = ByteUtils.readFrame(mmInStream);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);
						resolvePerson(tcpdata);
						isContinue=false;
					}
				}
				//发送固件版本信息命令
				Thread.sleep(30);
				if (mmOutStream!=null) {
					mmOutStream.write(ByteUtils.hexStringToBytes("414141410C000000"));
					mmOutStream.flush();
				}
				if (mmInStream!=null) {
					boolean isContinue=true;
					while (isContinue) {
						Thread.sleep(30);
						byte [] buffer = ByteUtils.readFrame(mmInStream);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);
						resolveFirmware(tcpdata);
						isContinue=false;
					}
				}
				//发送获取软件序列号命令
				Thread.sleep(30);
				if (mmOutStream!=null) {
					mmOutStream.write(ByteUtils.hexStringToBytes("4141414113000000"));
					mmOutStream.flush();
				}
				if (mmInStream!=null) {
					boolean isContinue=true;
					while (isContinue) {
						Thread.sleep(30);
						byte [] buffer = ByteUtils.readFrame(mmInStream);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);
						resolveSN(tcpdata);
						isContinue=false;
					}
				}
			}catch (Exception e) {
			}finally{
				if(mmSocket!=null){
					try {
						mmInStream.close();
						mmOutStream.flush();
						mmSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
					
			}
		}

	}
	
	/**
	 * 通过AT命令获取设备IMSI号、信号强度、运营商、网络模式
	 */
	private void sendAtCommend(){
		System.out.println("<-- sendAtCommend -->");
		Socket socket=null;
		InputStream inputStream=null;
		OutputStream outputStream=null;
		boolean isContinue=true;
		if (MyApplication.getInstance().gatewayIp!=null) {
			try {
				socket=new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().atPort);
				inputStream=socket.getInputStream();
				outputStream=socket.getOutputStream();
				//发送获取设备IMSI号的命令
				outputStream.write("AT+CIMI\r\n".getBytes());
				outputStream.flush();
				while (isContinue) {
					// Sizes the buffer from available(). When nothing is waiting, the loop checks
					// again immediately without sleeping.
					byte[] buffer=new byte[inputStream.available()];
					if(buffer.length>0){
						inputStream.read(buffer);
						String data=new String(buffer);
						data=data.replace("\r\n", " ");
						System.out.println(data);
						/**返回  155176189345678  OK*/
						if (data.matches("(\\d{15}\\s{2}OK.*)|(.*[^0-9])\\d{15}\\s{2}OK.*")) {
							// Walks every digit position and posts any fifteen-character window
							// made only of digits. In the matching example, only position 0
							// qualifies, because later windows contain a space. Each posted IMSI
							// also sends AT+CSQ.
							for (int i = 0; i <data.length(); i++) {
								char c=data.charAt(i);
								if (c>='0'&&c<='9') {
									if (data.length()-i>=15) {
										String con = data.substring(i, i+15);
										if (con.matches("\\d{15}")) {
											Message message=new Message();
											message.what=AT_IMSI;
											message.obj=con;
											myHandler.sendMessage(message);
											/**发送获取信号强度的命令*/
											outputStream.write("AT+CSQ\r\n".getBytes());
											outputStream.flush();
										}
									}
								}
							}
						}
						/**返回   +CSQ: 24,0  OK */
						if (data.contains("+CSQ:")) {
							String temp="+CSQ: ";
							String csq="";
							// Collects the characters after "+CSQ: " up to the first comma. For
							// example, "+CSQ: 24,0  OK " gives "24".
							for(int i=data.indexOf(temp)+temp.length();i<data.length()-1;i++){
								char c=data.charAt(i);
								if(c==','){
									break;
								}else{
									csq+=c;
								}
							}
							Message message=new Message();
							message.what=AT_CSQ;
							message.obj=csq;
							myHandler.sendMessage(message);	
							outputStream.write("AT+COPS?\r\n".getBytes());
							outputStream.flush();
						}
						/**返回 +COPS: 0,0,"CHINA MOBILE",2 OK */
						if (data.contains("+COPS")) {
							String temp="+COPS: ";
							// After cutting at "+COPS: ", a reply such as 0,0,"NAME",2 has the
							// opening quote at index 4, because aa is 3. The name is taken between
							// aa+2 and bb. If there is no quoted name, aa is -1 and the loop ends.
							data=data.substring(data.indexOf(temp)+temp.length());
							int aa = data.indexOf(",\"");
							int bb = data.indexOf("\",");
							if (aa>0&&bb>0) {
								String cops=data.substring(aa+2,bb);
								System.out.println("cops:"+cops);
								Message message=new Message();
								message.what=AT_COPS;
								message.obj=cops;
								myHandler.sendMessage(message);
								outputStream.write("AT+CGREG?\r\n".getBytes());
								outputStream.flush();
								outputStream.write("AT+CREG?\r\n".getBytes());
								outputStream.flush();
							} else {
								isContinue=false;
							}
						}
						/**获取3G/GPRS模式的命令返回 +CGREG: 2,1,20B8,2811,7 OK*/
						if(data.contains("+CGREG")&&data.contains("OK")){
							String temp="+CGREG: ";
							String temp_OK="OK";
							data=data.substring(data.indexOf(temp)+temp.length());
							String content = data.substring(0,data.indexOf(temp_OK));
							String[] ss= content.split(",");
							if(ss.length>=5){
								Message message=new Message();
								message.what=AT_CREG;
								message.obj=ss[ss.length-1].trim();
								myHandler.sendMessage(message);
								isContinue=false;
							}
						}
						/**获取3G/GPRS模式的命令返回 +CREG: 2,1,20B8,2811,7 OK*/
						if(data.contains("+CREG")&&data.contains("OK")){
							String temp="+CREG: ";
							String temp_OK="OK";
							data=data.substring(data.indexOf(temp)+temp.length());
							String content = data.substring(0,data.indexOf(temp_OK));
							String[] ss= content.split(",");
							if(ss.length>=5){
								Message message=new Message();
								message.what=AT_CREG;
								message.obj=ss[ss.length-1].trim();
								myHandler.sendMessage(message);
								isContinue=false;
							}
						}
						/**AT获取IMSI号时返回错误  +CME ERROR: 14 */
						if (data.contains("+CME ERROR: ")) {
							Message message=new Message();
							message.what=AT_CIMI_ERROR;
							myHandler.sendMessage(message);
							isContinue=false;
						}
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(socket!=null){
					try {
						inputStream.close();
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	/**解析WIFI信息*/
	private void resolveWifi(String response){
		int headerIndex = response.indexOf("414141410B01");
		if(headerIndex==0){
			response=response.substring(16, response.length());
			ByteUtils.decode(response);
			int nameIndex=response.indexOf("00");
			int pwdIndex=ByteUtils.indexOfByte(response,"01",4);
			int hideIndex=ByteUtils.indexOfByte(response,"02",pwdIndex>=0?pwdIndex+4:4);
			if(nameIndex>=0&&pwdIndex>0){
				String wifiname = response.substring(4,pwdIndex);
				String wiName=ByteUtils.decode(wifiname);
				if(wiName!=null){
					Message message=new Message();
					message.what=TCP_WIFI_NAME;
					message.obj=wiName;
					myHandler.sendMessage(message);
				}
			}
			if(pwdIndex>=0&&hideIndex>0){
				String pwdname = response.substring(pwdIndex+4,hideIndex);
				String wiPwd=ByteUtils.decode(pwdname);
				if(wiPwd!=null){
					Message message=new Message();
					message.what=TCP_WIFI_PWD;
					message.obj=wiPwd;
					myHandler.sendMessage(message);
				}
			}
			if(hideIndex>=0){
				String isHiden = response.substring(hideIndex+4, response.length());
				String hide=ByteUtils.decode(isHiden);
				if(hide!=null){
					Message message=new Message();
					message.what=TCP_WIFI_HIDE;
					message.obj=hide;
					myHandler.sendMessage(message);
				}
			}
			
		}
	}
	
	/**解析连接的客户端信息*/
	private void resolvePerson(String response){
		String personJosn=ByteUtils.decode(response);
		if(personJosn!=null&&personJosn.contains("DHCPClientList")&&personJosn.contains("WIFIClientList")){
			String clientContent = personJosn.substring(personJosn.indexOf("DHCPClientList"),personJosn.length());       //解析客户端信息中[ ]内容
			if(clientContent.contains("[")&&clientContent.contains("]")){
				client = clientContent.substring(clientContent.indexOf("["), clientContent.indexOf("]")+1); 
			}
			String personContent = personJosn.substring(personJosn.indexOf("WIFIClientList"),personJosn.length());
			if(personContent.contains("[")&&personContent.contains("]")){
				personContent = personContent.substring(personContent.indexOf("["), personContent.indexOf("]")+1);      //解析WIFI信息中[ ]内容
				int counts=getCount(personContent);
				if (counts>0) {
					Message message=new Message();
					message.what=TCP_PERSON_COUNT;
					message.obj=counts;
					myHandler.sendMessage(message);
				}
			}
		}
		
	}
	
	/**解析获取到的SN号*/
	private void resolveSN(String data){
		// Handles only frames longer than sixteen hex characters that contain the serial reply
		// header. It drops the sixteen-character header and posts the decoded text; myHandler
		// ignores a null value.
		if (data.length()>16) {
			if (data.contains("4141414113")) {
				data = data.substring(16);
				System.out.println("SN:"+data);
				String SNJosn = ByteUtils.decode(data);
				System.out.println("SNJosn:"+SNJosn);
				Message message=new Message();
				message.what=TCP_SN;
				message.obj=SNJosn;
				myHandler.sendMessage(message);
			}
		}
	}
	
	/**接收固件版本信息*/
	private void resolveFirmware(String response){
		response=response.substring(16, response.length());
		String firmwareJosn=ByteUtils.decode(response);
		firmwareJosn = firmwareJosn.replaceAll("\r\n", "");
		Message message=new Message();
		message.what=TCP_FIRMWARE_VERSION;
		message.obj=firmwareJosn;
		myHandler.sendMessage(message);
	}
	
	/**解析消耗的流量信息*/
	private void resolveFlux(String response){
		// Handles only frames that start with the traffic reply header. After the
		// sixteen-character header, the first eight hex characters form the upload counter and the
		// rest form the download counter. If they parse to 10 and 20, TCP_FLUX carries 30.
		int headerpersonIndex = response.indexOf("4141414101010008");
		if(headerpersonIndex==0){
			response=response.substring(16, response.length());
			long up=ByteUtils.HexStringtoInteger(response.substring(0,8));
			long down=ByteUtils.HexStringtoInteger(response.substring(8,response.length()));
			Message message=new Message();
			message.what=TCP_FLUX;
			message.obj=up+down;
			myHandler.sendMessage(message);
		}
	}
	
	/**从服务器获取最新的固件信息*/
	private void getFirmwareInfo(){
		HttpPost getMethod=new HttpPost("https://www.device-vendor.example/firmware/FirmwareVer.ini");
		HttpClient httpClient=new DefaultHttpClient();
		try {
			HttpResponse response=httpClient.execute(getMethod);
			String[] list = EntityUtils.toString(response.getEntity(),"utf-8").split("\r\n");
			newCurrentFirmwareVersion=list[0].split("=")[1];
			newCurrentFirmwareUrl=list[1].split("=")[1];
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**更新固件前提示框*/
	private void showAlertDialog(){
		final Dialog dialog=new Dialog(MyDeviceActivity.this);
	    dialog.setContentView(R.layout.dialog_all);
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    dialog.setCanceledOnTouchOutside(false);
	  	dialog.show();
	  	
	  	TextView titleText=(TextView) dialog.findViewById(R.id.dialog_all_title);
    	TextView messageText=(TextView) dialog.findViewById(R.id.dialog_all_message);
    	
    	titleText.setText("固件是否更新");
    	
    	messageText.setVisibility(View.VISIBLE);
    	messageText.setText("当前固件版本为:"+localFirmwareVersion+",服务器上最新的版本为:"
    			+newCurrentFirmwareVersion+"\n是否需要更新固件？");
    	
    	final Button cancelBtn=(Button) dialog.findViewById(R.id.dialog_all_cancel);
	  	final Button positiveBtn=(Button) dialog.findViewById(R.id.dialog_all_positive);
	  	
	  	cancelBtn.setText("取消");
	  	positiveBtn.setText("更新");
    	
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
				
				new DownLoadFileTask().execute();
				
			}
		});
	  	

	}
	
	/**从服务器下载固件进度条显示提示框*/
	private void showProgressbarDialog(){
		if(pbdialog==null){
			pbdialog=new Dialog(MyDeviceActivity.this);
		}
		isGet = false;
		pbdialog.setContentView(R.layout.dialog_progressbar);
		pbdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		pbdialog.setCanceledOnTouchOutside(false);
		
		pbdialog.show();
		
		dialogtitleText=(TextView) pbdialog.findViewById(R.id.dialog_progressbar_title);
		bar=(ProgressBar) pbdialog.findViewById(R.id.dialog_progressbar_bar);
		
		dialogtitleText.setText("下载最新固件");
		
	}
	
	/**
	 * 发送tcp命令，不需要返回数据
	 * @param commend
	 */
	private void sendTcpCommend(String commend){
		Socket mmSocket=null;
		InputStream mmInStream=null;
		OutputStream mmOutStream=null;
		if (MyApplication.getInstance().gatewayIp!=null) {
			try {
				mmSocket=new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().tcpPort);
				mmInStream=mmSocket.getInputStream();
				mmOutStream=mmSocket.getOutputStream();
				//发送命令
				if (mmOutStream!=null) {
					mmOutStream.write(ByteUtils.hexStringToBytes(commend));
				}
				if (mmInStream!=null) {
					Thread.sleep(100);
					if (mmInStream.available()>0) {
						byte [] buffer = new byte[mmInStream.available()];
						mmInStream.read(buffer);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);
						System.out.println("tcpdata----->"+tcpdata);
						//打印接收的东西
					}
				}
			}catch (Exception e) {
			}finally{
				if(mmSocket!=null){
					try {
						mmInStream.close();
						mmOutStream.flush();
						mmSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
					
			}
		}
		
	}
	
	/**弹出是否隐藏wifi的提示*/
	private void closeWifi(){
		final String isHid = wifiHideText.getText().toString();
		final Dialog dialog=new Dialog(MyDeviceActivity.this);
	    dialog.setContentView(R.layout.dialog_all);
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	  	dialog.show();
	  	
	  	TextView titleText=(TextView) dialog.findViewById(R.id.dialog_all_title);
    	TextView messageText=(TextView) dialog.findViewById(R.id.dialog_all_message);
    	if(TextUtils.equals(isHid, "否")){
    		titleText.setText("隐藏wifi名称提示");
    		messageText.setText("当前爱米菲wifi处于显示状态,\r\n隐藏名称后将影响您的使用，确认要隐藏WiFi吗？\r\n提醒:手动设置连接方可使用");
    	}else{
    		titleText.setText("显示wifi名称提示");
        	messageText.setText("当前爱米菲wifi处于隐藏状态,\r\n显示名称后他人将可以发现您的wifi，确认要显示WiFi吗？");
    	}
    	Button cancelBtn=(Button) dialog.findViewById(R.id.dialog_all_cancel);
	  	Button positiveBtn=(Button) dialog.findViewById(R.id.dialog_all_positive);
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
				if(TextUtils.equals(isHid, "否")){
					String infoCommend;
					// The frame is the fixed prefix plus the hex form of the flag digit and 0D.
					// sendCommendAsyn sends it on a worker thread.
					infoCommend=ByteUtils.toHexString("1")+"0D";
					String commend="41414141040003000201"+infoCommend;
					System.out.println("commend--d>"+commend);
					sendCommendAsyn(commend);
				}else{
					String infoCommend;
					infoCommend=ByteUtils.toHexString("0")+"0D";
					String commend="41414141040003000201"+infoCommend;
					System.out.println("commend--d>"+commend);
					sendCommendAsyn(commend);
				}
				dialog.dismiss();
			}
		});
	}
	
	/**显示wifi隐藏对话框*/
	private void showHidenDialogView(){
		final Dialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Translucent_NoTitle).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_get_picture);
         
        final Button boyBtn = (Button)window.findViewById(R.id.dialog_boy_btn);
        Button girlBtn = (Button)window.findViewById(R.id.dialog_girl_btn);
        Button cancelBtn = (Button)window.findViewById(R.id.dialog_cancel_btn);
         
        boyBtn.setText("是");
        girlBtn.setText("否");
        boyBtn.setOnClickListener(this);
        girlBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
     
        girlBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String infoCommend;
				infoCommend=ByteUtils.toHexString("0")+"0D";
				String commend="41414141040003000201"+infoCommend;
				System.out.println("commend--d>"+commend);
				sendCommendAsyn(commend);
				dialog.dismiss();
			}
		});
        boyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String infoCommend;
				infoCommend=ByteUtils.toHexString("1")+"0D";
				String commend="41414141040003000201"+infoCommend;
				System.out.println("commend--d>"+commend);
				sendCommendAsyn(commend);
				dialog.dismiss();
			}
		});
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);  //添加动画
        
        // Caches the window manager and display on first use, then stretches the dialog to the
        // full display width.
        if(windowManager ==null)windowManager = getWindowManager();
    	if(display == null)	display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = display.getWidth();
        window.setAttributes(p);
	}
	
	/**获取连接wifi的客户端数量*/
	private int getCount(String content){
		int num=0;
		if(content!=null){
			for (int i = 0; i < content.length(); i++) {
				if(content.substring(i, i+1).equals("{")){
					num++;
				}
			}
		}
		return num;
	}
	
	
	
	/**
	 * Shows the progress dialog and pauses polling, sends the restart frame off the main thread,
	 * then hides the dialog and resumes polling.
	 */
	class RestartSoftwareTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			myHandler.sendEmptyMessage(SHOW_DIALOG);
			isGet=false;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			if(MyApplication.getInstance().gatewayIp!=null){
				sendTcpCommend("4141414115000000");
			}
				
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			myHandler.sendEmptyMessage(DISMISS_DIALOG);
			isGet=true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
	}
	
	/**异步发送tcp命令*/
	private void sendCommendAsyn(final String commend){
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				sendTcpCommend(commend);
			}
		});
	}
	
	/**循环获取设备信息*/
	private void getDevicesInfoAsyn(){
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				try {
					while (isRun) {
						System.out.println("<-- getDevicesInfoAsyn -->");
						if(isGet&&MyApplication.getInstance().gatewayIp!=null){
							jsonObject = new JSONObject();
							try {
								sendTcpCommend();
								Thread.sleep(50);
								sendAtCommend();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Thread.sleep(2000);
						
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	
	
	
	
	/**
	 * Confirmation dialog for restarting; the positive button starts RestartSoftwareTask.
	 */
	private void restartWifi(){
		
		final Dialog dialog=new Dialog(MyDeviceActivity.this);
	    dialog.setContentView(R.layout.dialog_all);
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	  	dialog.show();
	  	
	  	TextView titleText=(TextView) dialog.findViewById(R.id.dialog_all_title);
    	TextView messageText=(TextView) dialog.findViewById(R.id.dialog_all_message);
    	
    	titleText.setText("重启软件服务提示");
    	messageText.setText("您确认要重启软件服务吗？");
    	
    	Button cancelBtn=(Button) dialog.findViewById(R.id.dialog_all_cancel);
	  	Button positiveBtn=(Button) dialog.findViewById(R.id.dialog_all_positive);
    	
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
				new RestartSoftwareTask().execute();
				dialog.dismiss();
			}
		});
		

	}
	
	
	
	/**
	 * Sends the start frame and waits 100 ms for a reply containing the start acknowledgement. It
	 * then uploads filePath in chunks of up to 1000 bytes, each prefixed with a header and a
	 * two-byte length. After the first chunk, the next one is sent only when a chunk
	 * acknowledgement has been read. At 100% it sends the end frame.
	 */
	private class SendFileTask extends AsyncTask<String, Integer, String> {
	
		@Override
		protected void onPreExecute() {
			System.out.println("SendFileTask");
			canceled=false;
			isGet=false;
		}
		
		@Override
		protected String doInBackground(String... params) {
			BufferedInputStream bis = null;
			Socket socket = null;
			OutputStream dos = null;
			try {
				socket=new Socket();
				socket.connect(new InetSocketAddress(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().tcpPort));
				InputStream mmInStream=socket.getInputStream();
				dos= socket.getOutputStream();
				if (dos!=null) {
					dos.write(ByteUtils.hexStringToBytes("414141410D000000"));
				}
				if (mmInStream!=null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (mmInStream.available()>0) {
						byte [] buffer = new byte[mmInStream.available()];
						mmInStream.read(buffer);
						String data = ByteUtils.Bytes2HexString(buffer);
						System.out.println("data-->"+data);
						// If the start acknowledgement is not in the first reply, the task skips
						// the upload and goes straight to closing.
						if (data.contains("414141410D01000100")) {
							System.out.println("filePath=="+filePath);
							bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
							// available() on the file stream is used as the total size for the
							// percentage.
							int sumlength = bis.available();
							System.out.println("length--"+sumlength);
							dos=new DataOutputStream(new BufferedOutputStream(dos));
							int count = 0;
							while (true) {
								// Only the first chunk is sent without waiting; count becomes
								// non-zero afterwards, so this branch runs once.
								if (count == 0) {
									byte[] bytes = new byte[1000];
									int numread = bis.read(bytes);
									count += numread;
									byte [] dataBytes = new byte[numread];
									for (int i = 0; i < numread; i++) {
										dataBytes[i] = bytes[i];
									}
									System.out.println("numread--"+numread);
									String wareData = ByteUtils.Bytes2HexString(dataBytes);
									// The length is computed from the hex string: a full chunk is
									// 2000 hex characters, giving 1000, which is written as
									// ByteUtils.intToHexString(1000, 2) after the header.
									String commend="414141410E00"+ByteUtils.intToHexString(wareData.length()/2, 2);
									System.out.println("commend--->"+commend);
									System.out.println("one--->"+ByteUtils.hexStringToBytes(commend+wareData).length);
									dos.write(ByteUtils.hexStringToBytes(commend+wareData));
									dos.flush();
								}
								System.out.println("mmInStream.available()-->"+mmInStream.available());
								if (mmInStream.available()>0) {
									byte [] buffer2 = new byte[mmInStream.available()];
									mmInStream.read(buffer2);
									String data1 = ByteUtils.Bytes2HexString(buffer2);
									if (data1.contains("414141410E01000100") && bis.available()>0) {
										byte[] bytes = new byte[1000];
										int numread = bis.read(bytes);
										count += numread;
										byte [] dataBytes = new byte[numread];
										for (int i = 0; i < numread; i++) {
											dataBytes[i] = bytes[i];
										}
										System.out.println("numread--"+numread);
										String wareData = ByteUtils.Bytes2HexString(dataBytes);
										String commend="414141410E00"+ByteUtils.intToHexString(wareData.length()/2, 2);
										dos.write(ByteUtils.hexStringToBytes(commend+wareData));
										dos.flush();
									}
								}
								// The float division prevents integer truncation. For example,
								// 3000 of 12000 bytes gives 25, and the loop ends when it reaches
								// 100.
								progress = (int) (((float) count / sumlength) * 100);
								publishProgress(progress);
								System.out.println("progress--->"+progress);
								if (progress==100) {
									if (dos!=null) {
										dos.write(ByteUtils.hexStringToBytes("414141410F000000"));
										dos.flush();
									}
									break;
								}
								
								// Allows myfinish to stop the upload between acknowledgement
								// checks.
								if (MyDeviceActivity.this.canceled){
									break;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (bis!=null) {
						bis.close();
					}
					if (socket!=null) {
						socket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}
			try {
				dos.close();
				if (bis!=null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(final Integer... progresses) {
			// Runs on the main thread. At 100 it sets canceled, closes the progress dialog and
			// shows the success toast.
			bar.setProgress(progresses[0]);
			if(progresses[0]==100){
				canceled = true;
				if (pbdialog!=null&&pbdialog.isShowing()) {
					pbdialog.dismiss();
				}
				Toast.makeText(MyDeviceActivity.this, "固件更新成功", Toast.LENGTH_SHORT).show();
			}
			super.onProgressUpdate(progresses);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
		}
		
		@Override
		protected void onCancelled() {
			bar.setProgress(0);
		}
	}
	/**下载最新固件*/
	private class DownLoadFileTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			showProgressbarDialog();
			canceled=false;
			isGet=false;
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(newCurrentFirmwareUrl);
				// The file name is the part after the last '/'. For example, "a/b/fw.bin" gives
				// "fw.bin".
				String fileName=newCurrentFirmwareUrl.substring(newCurrentFirmwareUrl.lastIndexOf("/")+1,newCurrentFirmwareUrl.length());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length=conn.getContentLength();
				InputStream is=conn.getInputStream();//InputStream类是个抽象类，是所有字节输入流的父类
				File fileFolder=new File(GlobalPar.getFileCacheDectory());
				if(!fileFolder.exists()){
					fileFolder.mkdirs();
				}
				File file=new File(fileFolder, fileName);
				if(file.exists()){
					file.delete();
				}
				FileOutputStream fos=new FileOutputStream(file);
				filePath=file.getAbsolutePath();
				Log.i("MyDeviceActivity", filePath);
				int count=0;
				byte[] buf=new byte[512];
				while(true){
					int numread=is.read(buf);
					count+=numread;
					progress=(int)(((float)count/length)*100);
					fos.write(buf, 0, numread);
					if (numread<=0) {
						publishProgress(100);
						break;
					}else{
						publishProgress(progress);
					}
					if(MyDeviceActivity.this.canceled){
						break;
					}
				}
				fos.close();
				is.close();
			} catch (Exception e) {
				System.out.println("接收消息错误\n");
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(final Integer... progresses) {
			bar.setProgress(progresses[0]);
			
			if(progresses[0]==100){
				// Sets canceled, resets the bar and retitles the dialog before starting
				// SendFileTask. execute runs onPreExecute right away, and that method clears
				// canceled again for the upload.
				MyDeviceActivity.this.canceled=true;
				bar.setProgress(0);
				dialogtitleText.setText("更新固件,请稍候...");
				new SendFileTask().execute();
			}
			super.onProgressUpdate(progresses);
		}
		
		@Override
		protected void onPostExecute(String result) {
		}
		
		@Override
		protected void onCancelled() {
			bar.setProgress(0);
		}
	}

	/**
	 * Fetches the server version in the background inside the progress dialog. Versions are
	 * compared as strings, ignoring case. A negative result, such as "V1.2" against "V1.3", opens
	 * the update prompt; otherwise the "already newest" toast is shown. Nothing happens if either
	 * version is null.
	 */
	class getNewFirmwareTask extends AsyncTask<Void, Integer, Integer>{
	
		@Override
		protected void onPreExecute() {
			myHandler.sendEmptyMessage(SHOW_DIALOG);
		}
	
		@Override
		protected Integer doInBackground(Void... params) {
			getFirmwareInfo();
			return null;
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			myHandler.sendEmptyMessage(DISMISS_DIALOG);
			System.out.println("localFirmwareVersion-->"+localFirmwareVersion);
			System.out.println("newCurrentFirmwareVersion-->"+newCurrentFirmwareVersion);
			if(newCurrentFirmwareVersion!=null &&localFirmwareVersion!=null){
				System.out.println("compareToIgnoreCase-->"+localFirmwareVersion.compareToIgnoreCase(newCurrentFirmwareVersion));
			}
			
			if(localFirmwareVersion!=null && newCurrentFirmwareVersion!=null){
				if(localFirmwareVersion.compareToIgnoreCase(newCurrentFirmwareVersion)<=-1){//需要更新
					showAlertDialog();
				}else{
					System.out.println("-----------固件已经是最新的---------");
					MyToastInfo.ShowToast(MyDeviceActivity.this, "固件已是最新");
				}
			}
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
	
		}
		
	}
	
	 /** 获取当天流量数据的线程 */
	
		private class GetDayFlowTask extends Thread {
		
			@Override
			public void run() {
				getDayFlow();
			}
		}
}
