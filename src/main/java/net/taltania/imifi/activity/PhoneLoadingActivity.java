/*
 * Shows a loading screen of cross-fading images while a background thread logs in to a server and
 * passes the address it returns to IMIFIPhoneService. The worker sends a line built from sn and
 * imsi over TCP, reads until a '+' arrives, splits the "ip@port+..." reply and starts the service
 * with imsi, ip and port. Progress arrives as broadcasts on ACTION_NAME. The receiver turns each
 * code or info string into a Handler message, so screen updates happen in handleMessage. Code 0x35
 * starts the second animation chain, and code 0x37 opens CallPhoneActivity once the needed runtime
 * permissions are granted.
 */
package net.taltania.imifi.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.service.IMIFIPhoneService;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;

public class PhoneLoadingActivity extends FragmentActivity {

	private ImageView imageView1, imageView2;
	/**
	 * Read from the launching intent in onCreate and passed on to the service and to
	 * CallPhoneActivity; it becomes null if the extra is absent.
	 */
	private String imsi = "";

	private RelativeLayout top = null;
	private Button restart = null;
	private TextView csq = null;
	private TextView cops = null;

	/**
	 * Kept so onDestroy can set its stopped flag; stays null when imsi or sn is missing and no
	 * login thread is started.
	 */
	private ConnectToLogIn connectToLogIn = null;

	public void hand_error() {
	}

	/**
	 * Chains cross-fade steps: index picks the step that runs when the current animation ends, and
	 * each step attaches a new listener with the next index. Chain 1→5 uses images t2_x, and chain
	 * 6→10 uses t3_x; indexes 5 and 10 match no branch, so each chain stops there.
	 */
	public class MyAnimationListener implements Animation.AnimationListener {

		private int index;

		public MyAnimationListener(int index) {
			this.index = index;
			System.out.println("index:" + index);
		}

		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationEnd(Animation animation) {
			if (index == 1) {
				imageView2.setVisibility(View.VISIBLE);
				Animation alphaAnimation1 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView1.startAnimation(alphaAnimation1);
				alphaAnimation1
						.setAnimationListener(new MyAnimationListener(2));

				imageView2.setBackgroundResource(R.drawable.t2_1);

			} else if (index == 2) {

				// From here on, each step fades out the visible view while the other view gets the
				// next image and fades in. Only the fade-in carries the listener, so its end
				// drives the next step.
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView2.startAnimation(alphaAnimation2);

				imageView1.setBackgroundResource(R.drawable.t2_2);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView1.startAnimation(alphaAnimation3);
				alphaAnimation3.setAnimationListener(new MyAnimationListener(3));

			} else if (index == 3) {
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView1.startAnimation(alphaAnimation2);

				imageView2.setBackgroundResource(R.drawable.t2_3);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView2.startAnimation(alphaAnimation3);
				alphaAnimation3.setAnimationListener(new MyAnimationListener(4));
			} else if (index == 4) {
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView2.startAnimation(alphaAnimation2);

				imageView1.setBackgroundResource(R.drawable.t2_4);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView1.startAnimation(alphaAnimation3);
				alphaAnimation3.setAnimationListener(new MyAnimationListener(5));
			} else if (index == 6) {

				// Index 6 is only set by startSearchNetWork, which starts the second chain.
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView2.startAnimation(alphaAnimation2);

				imageView1.setBackgroundResource(R.drawable.t3_1);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView1.startAnimation(alphaAnimation3);

				alphaAnimation3.setAnimationListener(new MyAnimationListener(7));
			} else if (index == 7) {
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView1.startAnimation(alphaAnimation2);
				imageView2.setBackgroundResource(R.drawable.t3_2);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView2.startAnimation(alphaAnimation3);

				alphaAnimation3.setAnimationListener(new MyAnimationListener(8));
			} else if (index == 8) {
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView2.startAnimation(alphaAnimation2);
				imageView1.setBackgroundResource(R.drawable.t3_3);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView1.startAnimation(alphaAnimation3);

				alphaAnimation3.setAnimationListener(new MyAnimationListener(9));
			} else if (index == 9) {
				Animation alphaAnimation2 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_exit);
				imageView1.startAnimation(alphaAnimation2);
				imageView2.setBackgroundResource(R.drawable.t3_4);

				Animation alphaAnimation3 = AnimationUtils.loadAnimation(
						PhoneLoadingActivity.this, R.anim.alpha_show);
				imageView2.startAnimation(alphaAnimation3);

				alphaAnimation3
						.setAnimationListener(new MyAnimationListener(10));
			}
		}

		public void onAnimationRepeat(Animation animation) {

		}

	}

	private void startOpen() {

		imageView1.setBackgroundResource(R.drawable.t2_1);
		Animation alphaAnimation1 = AnimationUtils.loadAnimation(this,
				R.anim.set2);
		imageView1.startAnimation(alphaAnimation1);

	}

	/**
	 * What-codes for the two info messages, kept apart from the 50–55 progress codes so both kinds
	 * share one switch.
	 */
	private static final int CSQ = 0x44A;
	private static final int COPS = 0x44B;

	/**
	 * All view changes the receiver asks for go through this switch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case CSQ:
				// The text after the first colon of an info string, e.g. "csq:25" shows 信号强度:25.
				String csqString = (String) msg.obj;
				csq.setText("信号强度:" + csqString);
				break;

			case COPS:
				String copsString = (String) msg.obj;
				// Only these two codes are recognised; any other code leaves the previous operator
				// text unchanged.
				if (copsString.equals("46001")) {
					cops.setText("中国联通");
				} else if (copsString.equals("46000")) {
					cops.setText("中国移动");
				}
				break;
			// Codes 50, 51, 52 and 54 only log.
			case 50:

				System.out.println("连接服务器--->");

				break;

			case 51:
				System.out.println("连接服务器成功--->");
				break;

			case 52:
				System.out.println("正在分配SIM卡");
				break;
			// The second animation chain and the top panel with the signal labels start only once
			// this code arrives.
			case 53:
				startSearchNetWork();
				System.out.println("分配SIM卡成功");
				break;
			case 54:
				System.out.println("正在搜网");
				break;
			case 55:
				// On API 23 and above, RECORD_AUDIO and READ_CONTACTS must both be granted. If
				// either is missing, three permissions are requested under code 4, and
				// onRequestPermissionsResult continues the flow. Below 23, permissions are granted
				// at install time, so the call screen opens at once.
				if (Build.VERSION.SDK_INT >= 23) {
					int REQUECT_CODE_SDCARD = 4;
					int audio = ContextCompat.checkSelfPermission(
							PhoneLoadingActivity.this,
							Manifest.permission.RECORD_AUDIO);
					int contact = ContextCompat.checkSelfPermission(
							PhoneLoadingActivity.this,
							Manifest.permission.READ_CONTACTS);
					if (!(audio == PackageManager.PERMISSION_GRANTED)
							|| !(contact == PackageManager.PERMISSION_GRANTED)) {
						ActivityCompat.requestPermissions(
								PhoneLoadingActivity.this, new String[] {
										Manifest.permission.RECORD_AUDIO,
										Manifest.permission.READ_CONTACTS,
										Manifest.permission.WRITE_CONTACTS },
								REQUECT_CODE_SDCARD);
					} else {
						// The receiver is unregistered before finish, so the later unregister in
						// onDestroy raises IllegalArgumentException, which is caught there.
						unregisterReceiver(myReceiver);
						Intent intent = new Intent();
						intent.setClass(PhoneLoadingActivity.this,
								CallPhoneActivity.class);
						intent.putExtra("imsi", imsi);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
						finish();
					}
				} else {
					unregisterReceiver(myReceiver);
					Intent intent = new Intent();
					intent.setClass(PhoneLoadingActivity.this,
							CallPhoneActivity.class);
					intent.putExtra("imsi", imsi);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
					finish();
				}

				break;
			}
		}
	};

	/**
	 * Retries the login connection until a reply containing '+' arrives or stopped is set.
	 */
	class ConnectToLogIn implements Runnable {
		private String imsi = null;
		private String sn = null;
		private Socket socket = null;
		private OutputStream outputStream = null;
		private InputStream inputStream = null;
		private boolean isSocketCtrated = false;
		/**
		 * Volatile because onDestroy sets it on the main thread while this worker thread reads it.
		 */
		private volatile boolean stopped = false;

		public ConnectToLogIn(String imsi, String sn) {
			this.imsi = imsi;
			this.sn = sn;
		}

		public void run() {
			// The condition is checked only between attempts, so an attempt already running
			// finishes first, including its 3 s and 20 s sleeps.
			while (!isSocketCtrated && !stopped) {
				try {
					InetAddress address = InetAddress
							.getByName("login.server.example");
					socket = new Socket();
					InetSocketAddress socketAddress = new InetSocketAddress(
							address.getHostAddress().toString(), 9358);
					// If the connect does not complete within 10 s, it throws an IOException,
					// caught below, and the loop retries.
					socket.connect(socketAddress, 10000);
					if (socket != null && socket.isConnected()) {
						socket.setKeepAlive(true);
						// A read that blocks for 10 s throws SocketTimeoutException, an
						// IOException, which ends this attempt.
						socket.setSoTimeout(10000);
						outputStream = socket.getOutputStream();
						inputStream = socket.getInputStream();
						byte[] sendData = connectToLoginService(imsi, sn);
						outputStream.write(sendData);
						outputStream.flush();

						// 等待3秒，读取服务器返回的数据,形式为ip@port+...
						Thread.sleep(3000);
						ByteArrayOutputStream reply = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						String content = "";
						int num;
						while (!content.contains("+")
								&& (num = inputStream.read(buf)) != -1) {
							reply.write(buf, 0, num);
							content = new String(reply.toByteArray());
						}
						// Without a '+', e.g. when the server closes early, the flag stays false
						// and the outer loop makes another attempt.
						isSocketCtrated = content.contains("+");
						System.out.println("content:" + content);
						if (content != null) {
							handleData(content);
						}

					}
				} catch (SocketException e) {
					e.printStackTrace();
					isSocketCtrated = false;
					hand_error();
				} catch (IOException e) {
					e.printStackTrace();
					isSocketCtrated = false;
					hand_error();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					try {
						// The 20 s wait runs before closing on every attempt, success included, so
						// retries are spaced at least 20 s apart. An interrupt during the wait
						// skips the closes.
						Thread.sleep(20000);
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
						if (socket != null) {
							socket.close();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}

		/**
		 * 处理连接Login服务器返回的数据
		 * 
		 * @param data
		 */
		private void handleData(String data) {
			if (data != null && data.contains("+")) {
				String target = data.split("\\+")[0];
				String ip=target.split("@")[0];
				String port=target.split("@")[1];

				Intent boxIntent = new Intent(PhoneLoadingActivity.this,
						IMIFIPhoneService.class);
				// Uses the activity's imsi rather than this worker's field; onCreate sets both
				// from the same extra.
				boxIntent.putExtra("imsi", PhoneLoadingActivity.this.imsi);
				boxIntent.putExtra("ip", ip);
				boxIntent.putExtra("port", port);
				PhoneLoadingActivity.this.startService(boxIntent);
			}
		}

		/**
		 * 生成连接LogIn服务器的数据
		 * 
		 * @param imsi
		 * @param sn
		 * @return
		 */
		private byte[] connectToLoginService(String imsi, String sn) {
			// Fixed prefix, then sn and imsi separated by '|'. getBytes uses the platform default
			// charset.
			String ss = "LOGIN:YOUR_ACCOUNT@YOUR_ACCOUNT_ID|" + sn + "|" + imsi;

			byte[] data = ss.getBytes();

			return data;
		}
	}

	/**
	 * 开始搜网动画
	 */
	public void startSearchNetWork() {
		System.out.println("--------------------------------");
		System.out.println("开始搜索网络");
		System.out.println("--------------------------------");
		// Shows the panel holding the signal and operator labels, then hands imageView2 to the
		// listener chain starting at index 6.
		top.setVisibility(View.VISIBLE);
		Animation alphaAnimation1 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_exit);
		imageView1.startAnimation(alphaAnimation1);

		imageView2.setBackgroundResource(R.drawable.t3_1);
		Animation alphaAnimation2 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_show);
		imageView2.startAnimation(alphaAnimation2);
		alphaAnimation2.setAnimationListener(new MyAnimationListener(6));
	}

	/**
	 * Used both for the intent filter in onCreate and for the check in onReceive.
	 */
	public final String ACTION_NAME = "com.imifi.cham.demon_1";

	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_NAME)) {
				// The default 0 matches no code, so an intent without "msg" can only update the
				// info labels.
				int msgRawData = intent.getIntExtra("msg", 0x0);
				String info = intent.getStringExtra("info");

				System.out.println("code:" + msgRawData);
				System.out.println("info:" + info);

				// Info arrives as "csq:<value>" or "cops:<code>"; only the part between the first
				// and second colons is kept.
				if (info != null && info.length() > 0) {
					if (info.startsWith("csq")) {
						String csqString = info.split(":")[1];
						Message message = new Message();
						message.what = CSQ;
						message.obj = csqString;

						handler.sendMessage(message);
					}

					if (info.startsWith("cops")) {
						String copsString = info.split(":")[1];
						Message message = new Message();
						message.what = COPS;
						message.obj = copsString;

						handler.sendMessage(message);
					}
				}

				// Each hex code equals its decimal what-code (0x32 is 50 … 0x37 is 55), so the
				// codes pass through to the Handler unchanged.
				if (msgRawData == 0x32) {
					Message msg = new Message();
					msg.what = 50;
					handler.sendMessage(msg);
				}
				if (msgRawData == 0x33) {
					Message msg = new Message();
					msg.what = 51;
					handler.sendMessage(msg);
				}
				if (msgRawData == 0x34) {
					Message msg = new Message();
					msg.what = 52;
					handler.sendMessage(msg);
				}
				if (msgRawData == 0x35) {
					Message msg = new Message();
					msg.what = 53;
					handler.sendMessage(msg);
				}
				if (msgRawData == 0x36) {
					Message msg = new Message();
					msg.what = 54;
					handler.sendMessage(msg);
				}
				if (msgRawData == 0x37) {
					Message msg = new Message();
					msg.what = 55;
					handler.sendMessage(msg);
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_phone_loading);

		IntentFilter intent = new IntentFilter();
		intent.addAction(ACTION_NAME);

		restart = (Button) findViewById(R.id.restart);

		// The receiver is registered before the login thread starts.
		AppUtils.registerAppReceiver(PhoneLoadingActivity.this, myReceiver, intent);

		imsi = this.getIntent().getStringExtra("imsi");
		String sn = this.getIntent().getStringExtra("sn");

		initView();

		Animation alphaAnimation1 = AnimationUtils.loadAnimation(this,
				R.anim.set3);

		imageView1.startAnimation(alphaAnimation1);
		alphaAnimation1.setAnimationListener(new MyAnimationListener(1));

		// Without both extras, no login runs; the animation still plays, and the screen only
		// reacts to broadcasts.
		if (imsi != null && sn != null) {
			connectToLogIn = new ConnectToLogIn(imsi, sn);
			new Thread(connectToLogIn).start();
		}

		// Restart clears sim_list, stops the service and unregisters the receiver. finish only
		// schedules the close, so the calls after it still run. The login thread is stopped later
		// by onDestroy.
		restart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MyApplication.getInstance().sim_list.clear();
				PhoneLoadingActivity.this.finish();
				Intent serviceIntent = new Intent(PhoneLoadingActivity.this,
						IMIFIPhoneService.class);
				PhoneLoadingActivity.this.stopService(serviceIntent);
				PhoneLoadingActivity.this.unregisterReceiver(myReceiver);
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
				System.gc();
			}
		});

	}

	/**
	 * Registration may already be gone through code 55, the permission result or restart, hence
	 * the caught exception. Setting stopped does not cut short a sleep or read already in
	 * progress.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(myReceiver);
		} catch (IllegalArgumentException e) {
			// 已经注销
		}
		if (connectToLogIn != null) {
			connectToLogIn.stopped = true;
		}
	}

	private void initView() {
		imageView1 = (ImageView) findViewById(R.id.image_view_1);
		imageView2 = (ImageView) findViewById(R.id.image_view_2);
		top = (RelativeLayout) findViewById(R.id.top);
		csq = (TextView) findViewById(R.id.csq);
		cops = (TextView) findViewById(R.id.cops);

	}

	/**
	 * BACK never reaches the superclass, where the default back handling starts.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 监控/拦截/屏蔽返回键
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Code 4 matches the request made for message 55. Only the first two results, audio and
	 * read-contacts, are checked; the third is ignored. On denial, a toast is shown and the screen
	 * stays, and a later 0x37 broadcast asks again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 4:
			// 如果用户同意录音权限
			if (grantResults.length > 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				unregisterReceiver(myReceiver);
				Intent intent = new Intent();
				intent.setClass(PhoneLoadingActivity.this,
						CallPhoneActivity.class);
				intent.putExtra("imsi", imsi);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				finish();
			} else {
				MyToastInfo.ShowToast(this, "Permission Denied");
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
}
