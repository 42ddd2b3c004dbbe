/*
 * Lets the user change the Wi-Fi password, which the launching intent passes in prefilled along
 * with the network name and a hidden flag. On save it checks the text, builds a hex command string
 * and sends it over TCP in a CommitTask to the gateway address and port held by MyApplication. The
 * background work reports only through message codes to the Handler, which runs on the main thread
 * and shows toasts, the progress dialog or the success alert. The save button's listener is
 * removed while a task runs and restored when it ends, so only one send is in flight from that
 * button.
 */
package net.taltania.imifi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserInfo;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.view.CustomProgressDialog;

public class ModifyWiFiPwdActivity extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout actionbarLayout=null;
	
	private CustomProgressDialog pdialog=null;
	private ImageButton backBtn=null;
	private Button saveBtn=null;
	private TextView titleText=null;
	private EditText infoEdit=null;
	private CheckBox setPwd=null; 
	private ImageButton deleteBtn=null;
	
	private int type=0;
	private UserInfo user=null;
	
	private String pwd=null;
	private String wifiname=null;
	private String isHiden=null;
	
	private final int SHOW_DIALOG=0;
	private final int DISMISS_DIALOG=1;
	private final int INT_GET_INFO_FAILED=2;
	private final int INT_TIME_OUT=4;
	private final int INT_DATA=5;
	private final int MODIFY_WIFI_PWD_SUCCESS=6;
	private final int MODIFY_WIFI_PWD_FAIL=7;
	private final int NO_MODIFY_PWD=8;
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper;
	 * sendTcpCommend can post to it from the background thread and every view change happens here.
	 * Messages that arrive once the activity is finishing are dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(ModifyWiFiPwdActivity.this!=null&&!ModifyWiFiPwdActivity.this.isFinishing()){
				switch (msg.what) {
				case SHOW_DIALOG:
					if(ModifyWiFiPwdActivity.this!=null&&!ModifyWiFiPwdActivity.this.isFinishing()){
						if(pdialog==null){
							pdialog=new CustomProgressDialog(ModifyWiFiPwdActivity.this);
						}
						if(pdialog!=null&&!pdialog.isShowing()){
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if(ModifyWiFiPwdActivity.this!=null&&!ModifyWiFiPwdActivity.this.isFinishing()&&pdialog!=null&&pdialog.isShowing()){
						pdialog.dismiss();
					}
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(ModifyWiFiPwdActivity.this, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(ModifyWiFiPwdActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case MODIFY_WIFI_PWD_SUCCESS:
					showAlertDialog();
					break;
				case MODIFY_WIFI_PWD_FAIL:
					MyToastInfo.ShowToast(ModifyWiFiPwdActivity.this, "修改密码是被,请重新设置密码");
					break;
				// Reached when the entered text equals the prefilled password: nothing is sent and
				// the screen closes.
				case NO_MODIFY_PWD:
					MyToastInfo.ShowToast(ModifyWiFiPwdActivity.this, "密码没有被修改");
					myfinish();
				}
			}
		}
	};
	
	/**
	 * The extras are read before initview and initData, because initData prefills the field from
	 * pwd; initview must run first since both later steps use the view fields it sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repwd_layout);
		
		pwd=getIntent().getStringExtra("pwd");
		isHiden=getIntent().getStringExtra("isHiden");
		wifiname=getIntent().getStringExtra("wifiname");
		
		initview();
		initData();
		addListner();
	}

	private void addListner(){
		
		//文本变化时删除按钮的显影
		infoEdit.addTextChangedListener(new TextWatcher() {
			//表示将要改变之前   
		    @Override  
		    public void beforeTextChanged(CharSequence s, int start,  
		            int count, int after) {  
		          
		    }  
		      
		    //表示将要改变时
		    @Override  
		    public void onTextChanged(CharSequence s, int start,  
		            int before, int count) {  
		          
		    }  
		      
		    //表示已经改变过了  
		    @Override  
		    public void afterTextChanged(Editable s) {  
		        String info = infoEdit.getText().toString();  
		        if(info!=null&&info.trim().length()>0){  
		        	deleteBtn.setVisibility(View.VISIBLE);  
		        }else{  
		        	deleteBtn.setVisibility(View.INVISIBLE);  
		        }  
		    }
		});
		
		
		setPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					infoEdit.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				}else{
					infoEdit.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
			}
		});

	}

	private void initData(){
		
		titleText.setText("WIFI密码");
		saveBtn.setText("保存");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);

		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		
		// Puts the cursor after the last character of the prefilled password; an absent or empty
		// extra leaves the field blank.
		if(pwd!=null && !pwd.isEmpty()) {
			infoEdit.setText(pwd);
			infoEdit.setSelection(pwd.length());
		}
		
	}
	
	private void initview(){
		infoEdit=(EditText) findViewById(R.id.imifi_info_save_edit);
		deleteBtn=(ImageButton) findViewById(R.id.imifi_info_save_dete);
		setPwd=(CheckBox) findViewById(R.id.showPwd);
		actionbarLayout=(RelativeLayout) findViewById(R.id.imifi_info_save_action_bar);
		backBtn=(ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn=(Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText=(TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Clears the view fields before finishing, which is why CommitTask.onPostExecute checks
	 * saveBtn for null before reattaching its listener.
	 */
	private void myfinish(){
		infoEdit=null;
		deleteBtn=null;
		actionbarLayout=null;
		backBtn=null;
		saveBtn=null;
		titleText=null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			String info=infoEdit.getText().toString();
			// A blank or all-space entry gets the same length message as a too-short one.
			if(info==null || info.trim().equals("")){
				MyToastInfo.ShowToast(ModifyWiFiPwdActivity.this, "密码长度不能少于8位或是大于32");
				return;
			}
			// Length counts every character, spaces included: 8 to 32 passes, so a 7-character
			// entry is refused and 33 characters are refused.
			if(info.length()<8 || info.length()>32){
				MyToastInfo.ShowToast(ModifyWiFiPwdActivity.this, "密码长度不能少于8位或是大于32");
				return;
			}
			
			if(info.equals(pwd)) {
				Message message=new Message();
				message.what=NO_MODIFY_PWD;
				handler.sendMessage(message);
				return;
			}
		
			// For an 8-character password the text is hex-encoded with "0D" appended, the first
			// intToHexString gets 8 + 2 = 10 and the second gets 8, placed around fixed hex
			// segments.
			String infoCommend=ByteUtils.toHexString(info)+"0D";
			String commend="414141410400"+ByteUtils.intToHexString(info.length()+2, 1)+"0001"+ByteUtils.intToHexString(info.length(), 1)+infoCommend;
			new CommitTask().execute(commend);
			break;
		case R.id.imifi_info_save_dete:
			infoEdit.setText("");
			deleteBtn.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Routes the hardware back key through myfinish so it closes with the same slide animation as
	 * the back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Runs on the AsyncTask's background thread, so it posts results to the handler rather than
	 * touching views.
	 */
	private void sendTcpCommend(String commend){	
		Socket mmSocket =null;
		InputStream mmInStream=null;
		OutputStream mmOutStream=null;
		
		// With no gateway IP nothing is sent and failure is posted. The dialog is
		// closed by onPostExecute.
		if(MyApplication.getInstance().gatewayIp!=null){
			try {
				mmSocket=new Socket(MyApplication.getInstance().gatewayIp,MyApplication.getInstance().tcpPort);
				mmInStream=mmSocket.getInputStream();
				mmOutStream=mmSocket.getOutputStream();
				if(mmOutStream!=null){
					mmOutStream.write(ByteUtils.hexStringToBytes(commend));
				}
				if (mmInStream!=null) {
					// Only bytes that arrived within 100 ms are read. If none have arrived,
					// failure is posted.
					Thread.sleep(100);
					if (mmInStream.available()>0) {	
						byte[] buffer=new byte[mmInStream.available()];
						mmInStream.read(buffer);
						
						String tcpdata=ByteUtils.Bytes2HexString(buffer);
						System.out.println("---------------修改密码------------------");
						System.out.println("-----------"+tcpdata+"---------------");
						System.out.println("-----------------------------------------");
						// Any non-empty reply counts as success; the reply's bytes are printed but
						// not checked.
						if (tcpdata!=null&&tcpdata.length()>0) {
							Message message=new Message();
							message.what=MODIFY_WIFI_PWD_SUCCESS;
							handler.sendMessage(message);
						}else {
							Message message=new Message();
							message.what=MODIFY_WIFI_PWD_FAIL;
							handler.sendMessage(message);
						}
					}else {
						Message message=new Message();
						message.what=MODIFY_WIFI_PWD_FAIL;
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				Message message=new Message();
				message.what=MODIFY_WIFI_PWD_FAIL;
				handler.sendMessage(message);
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
		}else {
			Message message=new Message();
			message.what=MODIFY_WIFI_PWD_FAIL;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Not cancelable, so the only way out is the button, which closes the screen.
	 */
	private void showAlertDialog(){
		new AlertDialog.Builder(this, 3).setTitle("修改密码成功,请重新连接网络").setCancelable(false)
				.setPositiveButton("我知道了", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { //dialog接口
						myfinish();
					}
				}).show();//显示
	}

	/**
	 * Runs one send off the main thread; the command string is the first and only parameter.
	 */
	class CommitTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			// Detaching the listener keeps repeat taps from starting another send while this one
			// runs.
			saveBtn.setOnClickListener(null);
			handler.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		protected String doInBackground(String... pr) {
			sendTcpCommend(pr[0]);
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			if(saveBtn!=null){
				saveBtn.setOnClickListener(ModifyWiFiPwdActivity.this);
			}
			handler.sendEmptyMessage(DISMISS_DIALOG);
		}
		
	}
	
}
