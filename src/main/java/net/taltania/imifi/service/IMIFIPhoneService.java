/*
 * Runs a background phone service that drives a remote cellular module over a TCP connection and
 * carries call audio over UDP. IMIFIThread logs in with the IMSI, reads each batch of bytes and
 * dispatches on its first byte to the login, module-report, AT-reply, keep-alive and compression
 * handlers. handleATDate turns AT replies into registration follow-ups, call events, message reads
 * and the steps of sending a message. Public methods reached through IMIFIBinder write AT frames
 * on the caller's thread into the same output stream the reader thread uses, and both paths share
 * the state flags such as isSocketCreated, isGetPORT, isOpenModel, isRegister, isFirst and
 * isGetNum. During a call VoiceThread and ReceiveVoiceThread share clientSocket, while the handler
 * shows the call screen and stores received messages. The expected order is onStart, connect and
 * log in, receive the UDP port, query and power the module, wait for registration, then calls and
 * messages.
 */
package net.taltania.imifi.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.audiofx.AutomaticGainControl;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.AnswerPhoneActivity;
import net.taltania.imifi.activity.MessageActivity_1;
import net.taltania.imifi.adapter.bill.MultiNumberFragment;
import net.taltania.imifi.model.CommandAndTimer;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.DataPacket_1;
import net.taltania.imifi.util.RequestExecutor;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.util.message.PduPack;
import net.taltania.imifi.util.message.PduUnpack;

public class IMIFIPhoneService extends Service {
	/**
	 * Action of every status broadcast sent here; receivers tell events apart by the integer "msg"
	 * extra (for example 51 once the UDP port arrives, 57 after serverError) or by the "info" text
	 * extra.
	 */
	public final String ACTION_NAME="com.imifi.cham.demon_1";
	/**
	 * Static so the static ConnectionReceiver can write it; IMIFIThread only does network work
	 * while it is true, and onDestroy and the voice threads' setIsContinue also write it.
	 */
	private static boolean isContinue=true; // 是否有网络
	private MediaPlayer mMediaPlayer = null; // 来电铃声
	/**
	 * Keeps IMIFIThread's loop running; onDestroy clears it, and volatile makes that write visible
	 * to the loop's thread.
	 */
	private volatile boolean threadDisable=true;	 // 业务业务循环标志
	public ConnectionReceiver myReceiver =null;
	private IMIFIThread iThread=null;
	private Socket socket=null;
	private DatagramSocket clientSocket=null;
	/**
	 * Set false whenever a read or write fails, so that IMIFIThread reconnects through
	 * createSocket on its next pass.
	 */
	private boolean isSocketCreated=false;
	private OutputStream outputStream=null;
	private InputStream inputStream=null;
	/**
	 * Taken from the login reply; VoiceThread sends every datagram to this port.
	 */
	private int udp_port=0;
	/**
	 * Makes the IMSI and operator queries after a registration reply run once; reset to true by
	 * each reconnect and by module reports 1 and 5.
	 */
	private boolean isFirst=true;
	private boolean isRegister=false; // 手机卡是否已注册
	/**
	 * Set by the first RING of a call so repeated RING lines do not restart the ringtone or the
	 * call screen; cleared on call end, rejection, answer and serverError.
	 */
	private boolean isGetNum=false;
	/**
	 * AT replies reach handleATDate only while this is true.
	 */
	private boolean isOpenModel=false;
	/**
	 * Until this is true, only the login reply (type 0x01) is handled.
	 */
	private boolean isGetPORT=false;
	private boolean isHoldon=false;
	/**
	 * Counts registration-failure replies; at two, while unregistered, the registration query is
	 * sent again and the count starts over.
	 */
	private int count=0;
	/**
	 * Time of the last received batch; 120 s past it with no data closes the connection.
	 */
	private  long currentTime1=0;
	private  long currentTime2=0;
	/**
	 * Time atCreg last built a query, used for the 40 s re-query in handleATDate.
	 */
	private  long currentTime3=0;
	/**
	 * PDU of the message segment being sent; built in handleCSCA and written when the module
	 * answers with '>'.
	 */
	private PduPack pdu=null;
	private String msg_num="";
	private String imsi="";
	private VoiceThread voiceThread=null;
	private ReceiveVoiceThread  receiveVoiceThread=null;
	public final int INTENT_PHONE=366566;
	private final int NOTIFICATION_ID=366568;
	public final int INTENT_MESSAGE=366567;
	/**
	 * Storage indices taken from new-message notices; each is read, and once all are read each is
	 * deleted.
	 */
	private ArrayList<Integer> arrayList=new ArrayList<Integer>();
	/**
	 * Read replies handled since the last delete; the handler compares it with arrayList.size().
	 */
	private int readCount=0;
	/**
	 * Zero signal readings seen while registered; a non-zero reading does not reset it.
	 */
	private int csqcount=0;
	/**
	 * Holds the timer IMIFIThread compares with 40 s; handleATDate restarts it on each AT reply,
	 * and most AT builders pass their frame to set.
	 */
	private CommandAndTimer commandAndTimer=new CommandAndTimer();
	private Vibrator vibrator=null;
	//补充处理短信收件箱之前没有删除的消息
    private void deleteOverReadMsg(){
        // Resets the read counter, then sends a delete command for every stored index and empties
        // the list. If the stream is gone, the deletes are skipped.
        readCount=0;
        for (Iterator<Integer> iterator = arrayList.iterator(); iterator.hasNext();) {
            Integer index = (Integer) iterator.next();
            if(outputStream!=null){
                try {
                    outputStream.write(atCmgd(index));
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSocketCreated=false;
                }
            }
        }
        arrayList.clear();
    }
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		// Created on the thread that creates the service, which for a Service is the main thread,
		// so IMIFIThread uses sendMessage to hand call screens and message storage to that thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INTENT_PHONE: // 来电弹出
				// msg.obj is the caller number parsed from the +CLIP line.
				String phone=(String) msg.obj;
				newPhoneView(phone);
				break;
			case INTENT_MESSAGE: // 短信通知
				// While no more messages have been read than indices were stored, each message is
				// saved and shown. Once every stored index has been read, deleteOverReadMsg deletes
				// them all and empties the list.
				if(readCount<=arrayList.size()){
					Bundle bundle=msg.getData(); 
					System.out.println("num:"+bundle.getString("num"));
					System.out.println("num:"+bundle.getString("num"));
					if(bundle.getString("num")!=null&&bundle.getString("content")!=null)
						msgNotification(bundle.getString("num"), bundle.getString("content"));
				}
				if(readCount>=arrayList.size()){  // 已经处理完毕 删除以前未删除的短信
                    deleteOverReadMsg();
				}
				break;
			}
		}
	};
	// 来电弹出
	private void newPhoneView(String phone){
		Intent phoneIntent=new Intent(getBaseContext(), AnswerPhoneActivity.class);
		// A Service context is not an activity, so starting AnswerPhoneActivity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		phoneIntent.putExtra("phone", phone);
		getBaseContext().startActivity(phoneIntent);
	}
	//短信通知
	private void msgNotification(String num,String msgContent){
		System.out.println("num"+num);
		System.out.println("msgContent"+msgContent);
		if(num!=null&&msgContent!=null){
			// Each message is stored with the current time as its date text, then the list and the
			// conversation view are reloaded from the database before the notification is posted.
			DBManager db=new DBManager(this);
			db.insertOneMessage(new SMSMessage("", num, msgContent, new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date()), 1));
			MultiNumberFragment.smsAdapter.changeData(db.queryAllMessage());
			MessageActivity_1.smsRefresh( num, db.queryMessageAsAddress(num));
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.imifi_icon);
			builder.setContentTitle(num); 
			builder.setContentText(msgContent);
			builder.setAutoCancel(true);
			// VIBRATE is {0, 500}: no delay, then 500 ms of vibration.
			builder.setVibrate(VIBRATE); //震动
			builder.setWhen(System.currentTimeMillis());
			Intent appIntent=new Intent(Intent.ACTION_MAIN);
			appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			appIntent.setComponent(new ComponentName(getPackageName(), "net.taltania.imifi.activity.MessageActivity_1"));
			appIntent.putExtra("num", num);
			appIntent.putExtra("msg", msgContent);
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
			// always hold the newest number and text.
			PendingIntent contentIntent=PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
			builder.setContentIntent(contentIntent); 
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The fixed id 2 makes each new message replace the previous notification rather than
			// add another.
			mNotificationManager.notify(2, builder.build());
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// 注册广播监听网络变化
		IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver feeds the static isContinue flag that gates IMIFIThread's network work.
		ConnectionReceiver myReceiver=new ConnectionReceiver();
		registerReceiver(myReceiver, filter);
	}

	// 广播接受网络变化
	public static class ConnectionReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager.
					getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.
					getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// The network counts as lost only when both mobile and Wi-Fi are missing or
			// disconnected; Wi-Fi connected with no mobile info still gives true.
			if((mobNetInfo==null || !mobNetInfo.isConnected()) && (wifiNetInfo==null || !wifiNetInfo.isConnected())){
				isContinue=false;
			}else{
				isContinue=true;
			}
		}
	}
	// 建立socket 连接
	private void createSocket(String ip,int port) throws TimeoutException{
		// Does nothing while a connection is marked as made, so IMIFIThread can call it on every
		// pass.
		if(!isSocketCreated){ // socket 未建立连接
			try {
				socket=new Socket();
				// 35 s bounds the connect here and, through setSoTimeout below, each blocking
				// read.
				socket.connect(new InetSocketAddress(ip, port), 35*1000);
				System.out.println("ip:"+ip);
				System.out.println("port:"+port);
				if(socket!=null&&socket.isConnected()){
					socket.setKeepAlive(true);
					socket.setSoTimeout(35*1000);  //设置读取超时35s
					outputStream=socket.getOutputStream();
					inputStream=socket.getInputStream();
					// 连接至服务器
					outputStream.write(connetToService(imsi));
					outputStream.flush();
					// The login frame from connetToService was written just above; only after that
					// write succeeds is the connection marked made, so a failed write leads to
					// another connect attempt.
					isSocketCreated=true;
					MyApplication.isConnectService=true;
				}
			} catch (SocketTimeoutException e) {
				// Timeout and socket errors also clear isGetPORT, so the next login must deliver
				// the port again; a plain IOException, caught last because the two above are its
				// subtypes, leaves it set.
				isGetPORT=false;
				isSocketCreated=false;
			} catch (SocketException e) {
				e.printStackTrace();
				isGetPORT=false;
				isSocketCreated=false;
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;
			}
		}
	}
	// 压缩
	public void handleCompress(byte[] buffer){
		// Logs the request and returns without reading buffer.
		System.out.println("--------------------------------");
		System.out.println("语音需要压缩");
		System.out.println("--------------------------------");
		return;
	}
	// 心跳
	private void handleKeepAlive(byte[] buffer){
		System.out.println("收到TCP 04 包");
		try {
			// Only a 6-byte packet is answered, with the 6-byte keepAlive frame; a longer batch
			// starting with 0x04 gets no reply.
			if(buffer.length==6){
				outputStream.write(keepAlive());
				outputStream.flush();
				Thread.sleep(25);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed reply write hangs up and resets call state through serverError.
			serverError();
		}
	}
	/////////////////////////////////////////AT 
	private void handleATDate(byte[] buffer){
		// Logs the time since the last AT frame or reply, then restarts the timer so IMIFIThread's
		// 40 s silence check counts from this reply.
		System.out.println("发送与接收到AT命令的时间:"+(System.currentTimeMillis()-commandAndTimer.getTimer()));
		commandAndTimer.setTimer(System.currentTimeMillis());
		String data=ByteUtils.Bytes2HexString(buffer);
		// Dropping 8 hex digits skips the 4-byte frame header (type, second byte and two length
		// bytes) before the payload is turned back into text.
		String content=new StringBuffer(ByteUtils.hexString2String(data.substring(8, data.length()))).toString();
		// Each CRLF becomes one space, so "123456789012345\r\n\r\nOK" becomes "123456789012345
		// OK", the two-space form the IMSI pattern below expects.
		content=content.replaceAll("\r\n"," ");
		System.out.println("content:"+content);
		// One batch can hold several replies, so the checks below are independent ifs and several
		// may act on the same batch.
		if(content.length()>0){
			// These reply forms mark the card as registered; on the first after a reconnect or
			// power report, broadcast 55 is sent and the IMSI and operator are queried 100 ms
			// apart.
			if(content.contains("+CREG: 2,1")||content.contains("+CREG: 2,5")||
					content.contains("+CREG: 1")||content.contains("+CREG: 5")){
				System.out.println("3.注册成功");
				if(isFirst){
					Intent intent=new Intent();
					intent.setAction(ACTION_NAME);
					intent.putExtra("msg", 55);
					sendBroadcast(intent);
					try {
						outputStream.write(atCimi()); // imsi
						outputStream.flush();
						Thread.sleep(100);
						outputStream.write(atCops()); // 运营商
						outputStream.flush(); 
						Thread.sleep(100);
					} catch (IOException e) {
						isSocketCreated=false;
						e.printStackTrace();
						serverError();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isFirst=false;
					csqcount=0;
					isRegister=true;
				}
			}
			/**
			 * 反馈 csq 为0 时 表示 imifi没有信号 这时候手机可以强制卡重新登陆网络
			 */
			if(content.contains("+CSQ: ")){
				String temp="+CSQ: ";
				String csq="";
				// Characters after "+CSQ: " are gathered up to the first comma, so "+CSQ: 17,99
				// OK" gives "17"; the loop stops one character before the end of content.
				for(int i=content.indexOf(temp)+temp.length();i<content.length()-1;i++){
					char c1=content.charAt(i);
					if(c1!=','){
						csq=csq+c1;
					}else{
						break;
					}
				}
				System.out.println("csq:"+csq);
				// Two zero readings while registered power the module again with openModel and
				// drop isRegister, so registration is awaited afresh.
				if(csq.equals("0")&&isRegister){
					csqcount++;
					System.out.println("csqcount:"+csqcount);
					if(csqcount>=2){
						try {

							csqcount=0;
							isRegister=false;
							outputStream.write(openModel());
							outputStream.flush();
						} catch (IOException e) {
							e.printStackTrace();
							isSocketCreated=false;
							serverError();
						}
					}
				}
				// Every signal reply is broadcast as "csq:" plus the value, even when the value is
				// empty.
				Intent intent=new Intent();
				intent.setAction(ACTION_NAME);
				intent.putExtra("info", "csq:"+csq);
				sendBroadcast(intent);
			}
			if(content.contains("+COPS: ")){
				String temp="+COPS: ";
				// The operator is the text between the first ,\" and the next \", after the
				// prefix, so 0,0,\"NAME\",7 gives NAME; start must be above 0, so a remainder
				// beginning with ,\" is skipped.
				content=content.substring(content.indexOf(temp)+temp.length());
				int start = content.indexOf(",\"");
				int end = content.indexOf("\",");
				if (start > 0 && end > 0) {
					String cops=content.substring(start + 2, end);
					System.out.println("cops:"+cops);
					Intent intent=new Intent();
					intent.setAction(ACTION_NAME);
					intent.putExtra("info", "cops:"+cops);
					sendBroadcast(intent);
					if(cops.equals("0")&&isRegister){
					}
				}
			}
			// 读取当前 IMSI
			if(content.matches("(\\d{15}\\s{2}OK.*)|(.*[^0-9])\\d{15}\\s{2}OK.*")){
				for(int i=0;i<content.length();i++){
					char c=content.charAt(i);
					String con="";
					// Scanning starts at each digit with 15 characters left; the first
					// 15-character run that is all digits is taken, and the loop then stops.
					if((c >= '0' && c <= '9') && (content.length()-i >=15)){
						con= content.substring(i,i+15);
						if(con.matches("\\d{15}")){
							System.out.println("con:"+con);
							// When the module's IMSI equals the one given to onStart, the audio
							// path, message storage, new-message notices and message format are
							// set with pauses between writes; otherwise the module is powered
							// again with openModel.
							if(con.equals(imsi)){
								try {
									outputStream.write(atSsam_5()); // 声音通路
									outputStream.flush();
									Thread.sleep(500);
									outputStream.write(atCpms()); // 存储位置
									outputStream.flush();
									Thread.sleep(100);
									outputStream.write(atCnmi()); // 配置短信提示
									outputStream.flush();
									Thread.sleep(100);
									outputStream.write(atCmgf()); // 发送短信方式
									outputStream.flush();
									Thread.sleep(100);
								} catch (IOException e) {
									isSocketCreated=false;
									serverError();
								}   catch (InterruptedException e) {
								}
							}else{
								// 关闭手机模块，再开启，重新扫描信号
								isOpenModel=false;
								try {
									outputStream.write(openModel());
									outputStream.flush();
								} catch (IOException e) {
									isSocketCreated=false;
									serverError();
									e.printStackTrace();
								}
							}
							break;
						}
					}
				}
			}
			// 挂断电话
			if(content.contains("CEND: ")){
				// Restores the keyguard disabled on RING, stops ring and vibration, and cancels
				// both voice threads, which also closes clientSocket.
				System.out.println("挂断电话");
				isGetNum=false;
				if(keyguardLock!=null)
					keyguardLock.reenableKeyguard();
				stopRingVoice();
				stopVibrate();
				if(voiceThread!=null)
					voiceThread.cancle();
				if(receiveVoiceThread!=null)
					receiveVoiceThread.cancle();
				Intent intent=new Intent();
				intent.setAction(ACTION_NAME);
				intent.putExtra("msg", 101);
				sendBroadcast(intent);
			}
			// 接通电话
			if(content.contains("CONF:")){
				Intent intent=new Intent();
				intent.setAction(ACTION_NAME);
				intent.putExtra("msg", 100);
				sendBroadcast(intent);
				// 开始 记录声音 发送声音
				if(clientSocket!=null){
					// The old UDP socket is closed before new voice threads start; VoiceThread
					// creates its own and ReceiveVoiceThread waits for it.
					clientSocket.close();
					clientSocket=null;
				}
				// Both branches start a new thread. Any earlier thread is cancelled first.
				if(voiceThread==null){
					voiceThread=new VoiceThread(imsi);
					voiceThread.start();
				}else{
					voiceThread.cancle();
					voiceThread=null;
					voiceThread=new VoiceThread(imsi);
					voiceThread.start();
				}
				if(receiveVoiceThread==null){
					receiveVoiceThread=new ReceiveVoiceThread();
					receiveVoiceThread.start();
				}else{
					receiveVoiceThread.cancle();
					receiveVoiceThread=null;
					receiveVoiceThread=new ReceiveVoiceThread();
					receiveVoiceThread.start();
				}
			}
			// Vibration starts on every RING line, but the ringtone, screen wake and call screen
			// only on the first one of a call because of isGetNum.
			if(content.contains("RING")&&content.contains("+CLIP: ")){
					//开始震动
					startVibrate();
					if(!isGetNum){
						isHoldon=false;
						playRingVoice();
						wakeUpAndUnLock(); //亮屏
						isGetNum=true;
						String phone="";
						String temp="+CLIP: \"";
						// The number is the text after +CLIP: \" up to the next quote, so +CLIP:
						// \"12345\",129 gives 12345.
						for(int i=content.indexOf(temp)+temp.length();i<content.length();i++){
							char c1=content.charAt(i);
							if(c1=='"'){
								break;
							}
							phone=phone+c1;
						}
						Message message=new Message();
						message.what=INTENT_PHONE;
						message.obj=phone;
						// The call screen is started through the handler, not from this reader
						// thread.
						handler.sendMessage(message);
						System.out.println("phone:"+phone);
					}
				}
			//短信通知
			if(content.contains("+CMTI:")&&content.contains("SM")){
				String temp="+CMTI: \"SM\",";
				int offset = 0;
				// Each notice in the batch adds one index, so notices for 3 and 4 add [3, 4];
				// indices still in the list from earlier notices stay and are read again below.
				while ((offset = content.indexOf(temp,offset))!= -1) {
					offset += temp.length();
					String ss="";
					for(int k=offset;k<content.length();k++){
						char c=content.charAt(k);
						if(c>='0'&&c<='9'){
							ss=ss+c;
						}else{
							break;
						}
					}
					arrayList.add(Integer.valueOf(ss));
				}
				// Every index gathered since the last delete is read, with 500 ms between reads.
				for (Iterator<Integer> iterator = arrayList.iterator(); iterator.hasNext();) {
					Integer	 a = (Integer) iterator.next();
					System.out.println("a:"+a);
					try {
						// 发送读取短信的内容
						outputStream.write(atCmgr(a));
						outputStream.flush();
						Thread.sleep(500); // 延迟读取短信
					} catch (IOException e) {
						isSocketCreated=false;
						serverError();
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// 读取短信内容
			if(content.contains("+CMGR: ")){
				System.out.println("读取短信内容----->");
				String temp="+CMGR: 0,,";
					int index1 = 0; // 开始位置
					int index2 = 0; // 结束位置
					int count = 0;
					// The PDU is the text between the first and second spaces after "+CMGR: 0,,";
					// "+CMGR: 0,,25\r\n<pdu>\r\n\r\nOK" becomes "+CMGR: 0,,25 <pdu>  OK", so those
					// two spaces enclose <pdu>.
					for (int i = content.indexOf(temp) + temp.length(); i < content.length() - 1; i++) {
						char c1 = content.charAt(i);
						if (c1 == ' ') {
							count++;
							if (count == 1) {
								index1 = i;
							}
							if (count == 2) {
								index2 = i;
								break;
							}

						}
					}
					if (index2 == 0) {
						index2 = content.length(); // 防止数组越界
					}

					// 短信全部读取完毕后再一块删除
					readCount++;
					System.out.println("index1:" + index1 + " index2:" + index2);
					String msg = content.substring(index1 + 1, index2);
					System.out.println("msg:" + msg);
					// readCount already counts this read when the handler compares it with
					// arrayList.size(); the sender and text PduUnpack returns are stored and
					// notified on the handler's thread.
					PduUnpack pack = new PduUnpack(msg); // 解码短信
					System.out.println("num" + pack.getAddress());
					System.out.println("content" + pack.getMsgContent());
					Message message=new Message();
					Bundle bundle=new Bundle();
					bundle.putString("num", pack.getAddress());
					bundle.putString("content", pack.getMsgContent());
					message.setData(bundle);
					message.what=INTENT_MESSAGE;
					handler.sendMessage(message);
			}
			if(content.contains("+CMGS:")){
				System.out.println("短信发送成功");
				Intent intent=new Intent();
				intent.setAction(ACTION_NAME);
				intent.putExtra("msg", 102);
				sendBroadcast(intent);
			}
			if(content.contains("+CMS ERROR")){
				System.out.println("短信发失败");
				Intent intent=new Intent();
				intent.setAction(ACTION_NAME);
				intent.putExtra("msg", 103);
				sendBroadcast(intent);
			}
			// 发送短信 第一句
			if(content.contains("+CSCA: ")){
					// Reply to the AT+CSCA? that sendMsg sent: PDU mode and storage are set, then
					// handleCSCA starts AT+CMGS for the first segment.
					try {
						outputStream.write(atCmgf());
						outputStream.flush();
						outputStream.write(atCpms());
						outputStream.flush();
					} catch (IOException e) {
						isSocketCreated=false;
						serverError();
						e.printStackTrace();
					}
					handleCSCA(content);
			}
			// 发短信 第三句
			if(content.contains(">")){
				// Any '>' in a reply writes the current PDU followed by the byte 1A; the sent
				// segment leaves list, and if another remains AT+CSCA? starts the chain again for
				// it.
				if(pdu!=null){
					try {
						System.out.println(".........."+(ByteUtils.toHexString(pdu.getCodedResult())+"1A"));
						byte[] cont = ByteUtils.hexStringToBytes(ByteUtils.toHexString(pdu.getCodedResult())+"1A");
						outputStream.write(sendPudContent(cont));
						if(list.size()>0){
							list.remove(0);
							if(list.size()>0){
								outputStream.write(atCsca());
							}
						}
					} catch (IOException e) {
						isSocketCreated=false;
						serverError();
						e.printStackTrace();
					}
				}
			}
			// 网络不能用
			if (content.contains("CREG: 2,0")||content.contains("+CREG: 2,3")
					|| content.contains("+CREG: 8")||content.contains("+CREG: 2,8")
					|| content.contains("+CREG: 0")||content.contains("+CREG: 3")) {
				// Failure states are counted; every second one while isRegister is false sends the
				// registration query again.
				System.out.println("注册不成功");
				count++;
				System.out.println(":"+count);
				if(count>=2&&!isRegister){
					count=0;
					try {
						outputStream.write(atCreg());
						outputStream.flush();
					} catch (IOException e) {
						isSocketCreated=false;
						serverError();
						e.printStackTrace();
					}
				}
			}
			// While unregistered, a reply without +CREG re-sends the query once 40 s have passed
			// since atCreg last ran; atCreg resets that time, so this path repeats it at most
			// every 40 s.
			if(!content.contains("+CREG")&&!isRegister){
				currentTime2=System.currentTimeMillis();
				if((currentTime2-currentTime3)>40*1000){ //40秒未返回
					System.out.println("40秒 AT 未返回");
					if(outputStream!=null){
						try {
							outputStream.flush();
							outputStream.write(atCreg());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	// 来电时解除的锁屏，通话结束后恢复
	private KeyguardManager.KeyguardLock keyguardLock = null;

	/**
	 *  唤醒手机屏幕并解锁
	 */
	@SuppressWarnings("deprecation")
	public void wakeUpAndUnLock() {
		// 解锁
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Kept in the field so the CEND branch and onDestroy can call reenableKeyguard on the same
		// lock.
		keyguardLock = keyguardManager
				.newKeyguardLock("unLock");
		// 解锁
		keyguardLock.disableKeyguard();

		// 获取电源管理器对象
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so it can be
		// released straight away.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
		// 点亮屏幕
		wl.acquire();
		// 释放
		wl.release();

	}
	
	// AT 命令处理超时 进行关闭重新连接
	private void serverError(){
		// Closing a socket's output stream closes the socket, so the reader's next read fails and
		// IMIFIThread reconnects; callers set isSocketCreated=false themselves.
		try {
			outputStream.write(atAth()); // 挂断
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isGetNum=false;
		System.out.println("发送广播处理异常");
		Intent intent=new Intent();
		intent.setAction(ACTION_NAME);
		intent.putExtra("msg", 57);
		sendBroadcast(intent); // 发送广播
		System.out.println("关闭UDP数据");
		// Cancelling stops the recorder and player and closes clientSocket; the references are
		// dropped so the next call creates new threads.
		if(voiceThread!=null){
			voiceThread.cancle();
			voiceThread=null;
		}
		if(receiveVoiceThread!=null){
			receiveVoiceThread.cancle();
			receiveVoiceThread=null;
		}
	}
	//模块数据包
	private void handleMdelDate(byte[] buffer){
		System.out.println("处理模块数据");
		// Only 5-byte packets are read; each branch tests the same last byte, so at most one
		// branch acts.
		if(buffer.length==5){
			// 开机成功
			if(buffer[buffer.length-1]==1){
				System.out.println("开机成功");
				Intent intent=new Intent();
				intent.setAction(ACTION_NAME);
				intent.putExtra("msg", 53);
				sendBroadcast(intent);
				isOpenModel=true;
				isFirst=true; 
				isRegister=false;
				try {
					Thread.sleep(500);
					System.out.println("发送查询注册状态");
					outputStream.write(atCreg()); // 查询注册状态
					outputStream.flush();
					Thread.sleep(100);
					outputStream.write(atCsq()); // 查询信号
					outputStream.flush();
				} catch (InterruptedException e) {
				} catch (IOException e) {
					isSocketCreated=false;
					e.printStackTrace();
				}finally {
					Intent finishIntent=new Intent();
					finishIntent.setAction(ACTION_NAME);
					finishIntent.putExtra("msg", 54);
					sendBroadcast(finishIntent);
				}
			}
			// 开机不成功
			if(buffer[buffer.length-1]==2){
				System.out.println("开机不成功");
				isOpenModel=false;
				try {
					outputStream.write(openModel());
					outputStream.flush();
				} catch (IOException e) {
					isSocketCreated=false;
					e.printStackTrace();
				}
			}
			// 关机成功
			if(buffer[buffer.length-1]==3){
			}
			// 关机不成功
			if(buffer[buffer.length-1]==4){
				// Report 4 re-sends closeModel; report 3 above takes no action.
				System.out.println("关机不成功");
				try {
					outputStream.write(closeModel());
					outputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Report 5 resets state and queries registration and signal like report 1, with an 800
			// ms wait and no broadcasts.
			if(buffer[buffer.length-1]==5){
				System.out.println("当前设备处于开机状态");
				isOpenModel=true;
				isFirst=true; 
				isRegister=false;
				try {
					Thread.sleep(800);
					System.out.println("发送查询注册状态");
					outputStream.write(atCreg()); // 查询注册状态
					outputStream.flush();
					Thread.sleep(100);
					outputStream.write(atCsq()); // 查询信号
					outputStream.flush();
				} catch (InterruptedException e) {
					e.printStackTrace();
					isSocketCreated=false;
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			if(buffer[buffer.length-1]==6){
				System.out.println("当前设备处于关机状态");
				isOpenModel=false;
				try {
					// 发送开机命令
					System.out.println("发送开机命令");
					outputStream.write(openModel());
					outputStream.flush();
				} catch (IOException e) {
					isSocketCreated=false;
					e.printStackTrace();  
				}
			}
		}
	}
	//连接至服务器返回数据
	private void handleConnectToServiceData(byte[] buffer){
		byte[] date = new byte[buffer.length - 4];
		for (int i = 4; i < buffer.length; i++) {
			date[i - 4] = buffer[i];
		}
		// The whole packet, header included, is read as text.
		String content = new String(buffer);
		System.out.println("LOGIN:" + content);
		String temp = "OK+UDP_PORT: ";
		if (content.contains(temp)) {
			// Exactly five characters after "OK+UDP_PORT: " are parsed, so "OK+UDP_PORT: 20001"
			// gives 20001; fewer than five characters there makes substring throw.
			udp_port=Integer.valueOf(content.substring(content.indexOf(temp) + temp.length(), 
					content.indexOf(temp) + temp.length()+5));
			System.out.println("1.获取udp端口成功 udp_port:" + udp_port);
			Intent intent=new Intent();
			intent.setAction(ACTION_NAME);
			intent.putExtra("msg", 51);
			sendBroadcast(intent);
			isGetPORT=true;  // 标识 获取端口成功 表示此时已经连接上服务器
			try {
				// With the port known, checkModel asks for the module state; its reply comes back
				// as a type 0x02 packet for handleMdelDate.
				outputStream.write(checkModel());
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;
			}finally{
				Intent finishIntent=new Intent();
				finishIntent.setAction(ACTION_NAME);
				finishIntent.putExtra("msg", 52);
				sendBroadcast(finishIntent);
			}
		}
		if (content.contains("ERROR")) {
			
		}
	}

	// 挂断电话
	public void stopDialPhone(){
		// Sends ATH from the caller's thread, then cancels both voice threads; a failed write also
		// runs serverError.
		System.out.println("发送ATH  挂断电话");
		if(outputStream!=null){
			try {
				outputStream.write(atAth());
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;
				serverError();
			}
		}
		if(receiveVoiceThread!=null)
			receiveVoiceThread.cancle();
		if(voiceThread!=null)
			voiceThread.cancle();
	}
	
	/**
	 * Segments of the outgoing text from SmsManager.divideMessage; element 0 is the one being sent
	 * and is removed after its PDU is written.
	 */
	private List<String> list=new ArrayList<String>();
	// 发送中文短信
	public void sendMsg(String msgNum,String msgContent){
		System.out.println("发送短信");
		SmsManager smsManager = SmsManager.getDefault();
		// Starts the send chain with AT+CSCA?; the remaining steps run in handleATDate as replies
		// arrive, and a new call replaces list and msg_num.
		list= smsManager.divideMessage(msgContent);
		msg_num=msgNum;
		if(outputStream!=null){
			try {
				outputStream.write(atCsca());
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;
			}
		}
	}
	// 在通话中拨号
	public void sendNum(String num){
		if(outputStream!=null){
			try {
				// Sends the digits with AT+VTS during a call.
				outputStream.write(atVts(num));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;
			}
		}
	}
	// 拨号 开启通话  即发送ATD命令
	public void dialPhone(String num){
		System.out.println("开始拨号---->");
		// setIsContinue on either thread sets the service's static isContinue network flag back to
		// true.
		if(receiveVoiceThread!=null){
			receiveVoiceThread.setIsContinue();
		}
		if(voiceThread!=null){
			voiceThread.setIsContinue();
		}
		if(outputStream!=null){
			// Any current call is hung up, the audio path set, then the number dialled, with 1 s
			// pauses that block the caller for about 2 s.
			try {
				outputStream.write(atAth());
	 			outputStream.flush();
	 			Thread.sleep(1000);
				outputStream.write(atSsam_5());
				outputStream.flush();
	 			Thread.sleep(1000);
				outputStream.write(atAtd(num));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;	
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	// 挂断电话
	public void holdOnPhone(long timer){
		System.out.println("接听电话时 自己挂断电话挂断电话----->");
		isGetNum=false;
		isHoldon=true;
		// Ring and vibration stop here only when timer is below 1.
		if(timer<1){
			stopRingVoice();
			stopVibrate();
		}
		if(outputStream!=null){
			try {
				outputStream.write(atAth());
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				isSocketCreated=false;
			}
		}
		if(voiceThread!=null)
			voiceThread.cancle();
		if(receiveVoiceThread!=null)
			receiveVoiceThread.cancle();
	}
	// 接听电话
	public void answerPhone(){
		stopRingVoice();
		stopVibrate();
		isGetNum=false;
		if(outputStream!=null){
			try {
				// The audio path is set before ATA; threads start only when outputStream exists,
				// and a later CONF: reply cancels and replaces them.
				outputStream.write(atSsam_5());
				outputStream.flush();
				outputStream.write(atAta());
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 开始接收声音 发送声音
	 		voiceThread=new VoiceThread(imsi);
			voiceThread.start();
			receiveVoiceThread=new ReceiveVoiceThread();
			receiveVoiceThread.start();
			}
	}
	// 读取运营商
	private byte[] atCops(){
		String at="AT+COPS?";
		// AT frames share one layout: byte 0 is 0x03, the type IMIFIThread passes to handleATDate,
		// byte 1 is 0, bytes 2 and 3 hold the two bytes ByteUtils.LowHigh returns for the text
		// length, then the text; "AT+COPS?" is 8 characters, so the frame is 12 bytes.
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		// Most frame builders record their frame here; atCreg is the one AT builder that skips
		// this and stamps currentTime3 instead.
		commandAndTimer.set(command);
		return command;
	}
	// 读取 信号质量
	private byte[] atCsq(){
		String at="AT+CSQ";
		// Same layout; "AT+CSQ" has 6 characters and no CRLF, giving a 10-byte frame.
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	// 发送短信 第一句
	private void handleCSCA(String content){
		// After removing OK, trimming and splitting on commas, exactly two parts are needed;
		// +CSCA: \"+123456\",145 gives +CSCA: \"+123456\" and 145.
		String[] strings=content.replaceAll("OK", "").trim().split(",");
		if(strings.length==2){
			// 短信头   短信中心地址
			String header=ByteUtils.intToHexString(Integer.valueOf(strings[1]),1);
			// The second part goes through ByteUtils.intToHexString for the PduPack header; the
			// address is the text after the last '+' without its closing quote, 123456 in the
			// example.
			String add=strings[0].substring(strings[0].lastIndexOf("+")+1, strings[0].length()-1);
			// Only the first remaining segment is packed; AT+CMGS gets the length from getmsgLen,
			// and the module's '>' answer leads handleATDate to write the PDU.
			if(list.size()>0){
				pdu=new PduPack(header);
				pdu.setMsgCoding(8);
				pdu.setSmsc(add);
				pdu.setAddr(msg_num);
				pdu.setMsgContent(list.get(0));
				if(outputStream!=null){
					System.out.println("短信长度:"+pdu.getmsgLen());
			 		try {
						outputStream.write(atCmgs(pdu.getmsgLen()));
						outputStream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	//发送中文短信内容
	private byte[] sendPudContent(byte[] content){
		// Wraps raw PDU bytes in the AT layout, with the length bytes counting the content; a
		// 40-byte PDU gives a 44-byte frame.
		byte[] command=new byte[content.length+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(content.length)[0];
		command[3]=ByteUtils.LowHigh(content.length)[1];
		for(int i=0;i<content.length;i++){
			command[i+4]=content[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	// 准备发送短信
	private byte[] atCmgs(int index){
		// Index 25 gives "AT+CMGS=25" plus CRLF, 12 characters, so a 16-byte frame.
		String at="AT+CMGS="+index+"\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	//心跳
	private byte[] keepAlive(){
		// Fixed 6-byte reply, the same length handleKeepAlive requires of the request.
		byte[] command = new byte[]{0x04 ,0x01 ,0x02 ,0x00 ,0x00 ,0x00};
		return command;
	}
	// 向服务器发送压缩命令
	private byte[] compressCommand(){
		System.out.println("-->对语音数据压缩");
		byte[] command = new byte[]{0x05 ,0x00 ,0x01 ,0x00 ,0x01 };
		return command;	
	}
	// 发送短信第二句
	private byte[] atCsca(){
		// Starts the send chain and is sent again for each later segment.
		String at="AT+CSCA?\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	// 在通话中发送号码
	private byte[] atVts(String vts){
		// The digits go in as given with a fixed ,10 suffix; they must be single-byte characters,
		// because the frame is sized by character count but filled from getBytes().
		String at="AT+VTS="+vts+",10\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}

	// 指定存储位置
	private byte[] atCpms(){
		// Selects SM for all three storages, matching the "SM" notices parsed in handleATDate.
		String at="AT+CPMS=\"SM\",\"SM\",\"SM\"\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	// ATD 发送电话号码
	private byte[] atAtd(String num){
		// The trailing ';' asks for a voice call; num must be single-byte characters, since the
		// frame is sized by character count.
		String at="ATD"+num+";\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	// 读取短信内容
	private byte[] atCmgr(int index){
		// Index 3 gives "AT+CMGR=3" plus CRLF, 11 characters, so a 15-byte frame.
		String at="AT+CMGR="+index+"\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	
	// 删除短信内容
	private byte[] atCmgd(int index){
		// Delete flag 0 removes only the message at this index.
		String at="AT+CMGD="+index+",0\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	
	// 挂断电话 ATH
	private byte[] atAth(){
		String at="ATH\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		commandAndTimer.set(command);
		return command;
	}
	
	// 接听电话  ATA
	private byte[] atAta(){
		String at="ATA\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		
		commandAndTimer.set(command);
		return command;
	}
	// 设置短信工作模式
	private byte[] atCmgf(){
		// Mode 0 selects PDU mode, the form PduPack builds and PduUnpack reads.
		String at="AT+CMGF=0\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}

		commandAndTimer.set(command);
		return command;
	}
	//提示短信通知
	private byte[] atCnmi(){
		// Its second value 1 makes the module report new messages as +CMTI lines with a storage
		// index, the form handleATDate parses.
		String at="AT+CNMI=3,1,0,1,0\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}

		commandAndTimer.set(command);
		return command;
	}
	//声音通路
	private byte[] atSsam_5(){
		String at="AT+SSAM=5\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}

		commandAndTimer.set(command);
		return command;
	}
	// 读取imsi
	private byte[] atCimi(){
		String at="AT+CIMI\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}

		commandAndTimer.set(command);
		return command;
	}
	// 查询网络注册状态
	private byte[] atCreg(){
		// Stamping currentTime3 restarts the 40 s re-query window checked in handleATDate.
		currentTime3=System.currentTimeMillis();
		String at="AT+CREG?\r\n";
		byte[] command=new byte[at.length()+4];
		command[0]=0x03;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(at.length())[0];
		command[3]=ByteUtils.LowHigh(at.length())[1];
		for(int i=0;i<at.getBytes().length;i++){
			command[i+4]=at.getBytes()[i];
		}
		return command;
	}
	// 关闭  模块
	private byte[] closeModel(){
		// Module frames are 5 bytes with type 0x02, the type IMIFIThread routes to handleMdelDate;
		// closeModel, checkModel and openModel differ only in the last byte.
		byte[] command = new byte[]{0x02 ,0x00 ,0x01 ,0x00 ,0x03 };
		return command;
	}
	// 查询模块状态
	private byte[] checkModel(){
		System.out.println("监测模块是否开机");
		byte[] command = new byte[]{0x02 ,0x00 ,0x01 ,0x00 ,0x05 };
		return command;
	}
	// 开机模块
	private byte[] openModel(){
		byte[] command = new byte[]{0x02 ,0x00 ,0x01 ,0x00 ,0x01 };
		return command;
	}
	// 连接至服务器
	private byte[] connetToService(String imsi){
		int headLength=4;
		// A 15-character IMSI gives 7 + 15 + 10 = 32 characters, so a 36-byte frame; type 0x01 is
		// the login type, whose reply goes to handleConnectToServiceData.
		String ss = "+CIMI: "+imsi+"+LAC: A800";
		System.out.println("ss:"+ss);
		byte[] command=new byte[ss.length()+headLength];
		command[0]=0x01;
		command[1]=0x00;
		command[2]=ByteUtils.LowHigh(ss.length())[0];
		command[3]=ByteUtils.LowHigh(ss.length())[1];
		for(int i=0;i<ss.getBytes().length;i++){
			command[i+4]=ss.getBytes()[i];
		}
		System.out.println("command:"+ByteUtils.Bytes2HexString(command));
		return command;
	}
	// 关闭来电铃声
	private void stopRingVoice() {
		// stop is called only while playing, then reset and release free the player; the field is
		// nulled so playRingVoice builds a fresh one.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
	}

	// 震动
	private static final long[] VIBRATE = {0, 500};
	public void startVibrate(){
		// Pattern {100, 2000} with repeat index 1 waits 100 ms, vibrates 2000 ms, and repeats from
		// index 1 until stopVibrate cancels it.
		long[] patterm={100,2000};
		// Fetched on first use and dropped in stopVibrate.
		if(vibrator==null){
			vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		vibrator.vibrate(patterm, 1);
	}
	public void stopVibrate(){
		if(vibrator!=null){
			vibrator.cancel();
		}
		vibrator=null;
	}
	// 播放来电铃声
	private void playRingVoice() {
		// Loops the default ringtone on the ring stream until stopRingVoice; each step's exception
		// is only printed, so later steps still run.
		if (!isHoldon) {
			System.out.println("-->播放铃声");
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			try {
				mMediaPlayer.setDataSource(this, alert);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mMediaPlayer
					.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.setLooping(true);
			try {
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("-->播放铃声");
			try {
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	private IMIFIBinder binder=new IMIFIBinder();
	/**
	 * Bound clients call getService to reach the public call and message methods on this instance.
	 */
	public class IMIFIBinder extends Binder{
		public IMIFIPhoneService getService(){
			return IMIFIPhoneService.this;
		}
	}
	// 绑定服务
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// A restart of the sticky service brings no intent, so nothing to connect to.
		if(intent==null)
			return;
		// ip and port arrive as strings; port must be a decimal integer, since IMIFIThread's
		// constructor parses it with Integer.valueOf.
		imsi=intent.getStringExtra("imsi");
		String ip=intent.getStringExtra("ip");
		String port=intent.getStringExtra("port");
		System.out.println("imsi:"+imsi);
		System.out.println("ip:"+ip);
		System.out.println("port:"+port);
		iThread=new IMIFIThread(ip, port);
		// The receive loop runs on RequestExecutor's thread, so any UI work goes through handler.
		RequestExecutor.doAsync(iThread);
	}
	// 销毁线程
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Asks the module to power off while the connection can still carry the frame, before
			// the streams close.
			if(outputStream!=null){
				outputStream.write(closeModel());
				outputStream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Clearing threadDisable ends IMIFIThread's loop after its current pass; isContinue false
		// also stops its network branch.
		threadDisable=false;
		isContinue = false;
		try {
			if(inputStream!=null) 
				inputStream.close();
			if(outputStream!=null) 
				outputStream.close();
			if(socket!=null) 
				socket.close();
		} catch (IOException e) {
		}
		MyApplication.isConnectService=false;
		if(keyguardLock!=null)
			keyguardLock.reenableKeyguard();
		System.out.println("线程被销毁");
	}

	// 内存低
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		System.out.println("内存低------------------->");
	}

	// 接收TCP 数据
	private class IMIFIThread implements Runnable {
		private String ip=null;
		private int port=0;
		public IMIFIThread(String ip,String port) {
			this.ip=ip;
			this.port=Integer.valueOf(port);
		}

		@Override
		public void run() {
			// Broadcast 50 marks the start of the loop.
			Intent intent=new Intent();
			intent.setAction(ACTION_NAME);
			intent.putExtra("msg", 50);
			IMIFIPhoneService.this.sendBroadcast(intent);
				while (threadDisable) {	
				if (isContinue) { // 有网络
					/**
					 * 如果从未建立socket连接，在子线程中只需要建立一次 Socket连接 如果建立则不进行任何动作。
					 */
					if (!isSocketCreated) {
						// A new connection starts registration over, so isRegister and isFirst are
						// reset before connecting.
						isRegister=false;
						isFirst=true;
						try {
							createSocket(ip, port);
						} catch (TimeoutException e) {
							e.printStackTrace();
							isGetPORT=false;
							isSocketCreated=false;
						}
					}
					try {
						// inputStream stays null until the first connection succeeds; isConnected
						// stays true after a close, so a closed connection shows up as a read
						// exception.
						if (inputStream !=null && socket.isConnected()) { // 确保连接可用
							// 开始从服务器接收消息
							String data = "";
							int len = 0;
							// available() does not block, so each pass collects whatever bytes
							// have already arrived.
							while ((len = inputStream.available()) > 0) {
								byte[] buff = new byte[len];
								inputStream.read(buff);
								// ISO-8859-1 maps each byte to one character and back, so the
								// later getBytes gives the same bytes.
								data = data + new String(buff, "ISO-8859-1");
							}
							if (data.length() > 0) {
								currentTime1=System.currentTimeMillis();
								currentTime2=currentTime1;
								byte[] buffer = data.getBytes("ISO-8859-1");
								System.out.println("------------------------------");
								System.out.println("data" + ByteUtils.Bytes2HexString(buffer));
								System.out.println("-------------------------------");
								// 连接至服务器返回
								if(buffer[0]==0x01){
									handleConnectToServiceData(buffer);
								}
								// Apart from the login reply, packets are handled only after the
								// port arrives; dispatch looks only at the first byte of the
								// batch, and each handler gets the whole batch.
								if (isGetPORT) { // 握手获取udp端口已经成功
									// 模块数据包
									if(buffer[0]==0x02){
										handleMdelDate(buffer);
									}
									// AT 数据包并且模块处于开机状态下
									if(isOpenModel&&buffer[0]==0x03){
										handleATDate(buffer);
									}
									// KEEP ALIVE
									if(buffer[0]==0x04){
										handleKeepAlive(buffer);
									}
									// 处理压缩数据
									if(buffer[0]==0x05){
										handleCompress(buffer);
									}
								}
							}else{
								// No data this pass; the timeouts below run only while the module
								// is on.
								currentTime2=System.currentTimeMillis();
								if(isOpenModel){
									// 40 s since the last AT reply while unregistered re-sends the
									// registration query.
									if(!isRegister&&
											(currentTime2-commandAndTimer.getTimer())>(40*1000)){ // 40秒未注册成功
										System.out.println("未注册成功，40秒未接受到数据");
										if(outputStream!=null){
											outputStream.write(atCreg());
											outputStream.flush();
										}
									}
									// The same 40 s silence also runs serverError; the 6 s sleep
									// and the timer reset keep it from firing again on the next
									// passes.
									if((currentTime2-commandAndTimer.getTimer())>(40*1000)){ //40秒未接收到 应答 AT	
										System.out.println("发送AT命令超时35s");
										serverError();
										try {
											Thread.sleep(6*1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										commandAndTimer.setTimer(System.currentTimeMillis());
									}
									// currentTime1 moves forward so the close happens once per 120
									// s of silence; isSocketCreated=false makes the next pass
									// reconnect.
									if((currentTime2-currentTime1)>120*1000){  //120秒没有读取到任何数据
										System.out.println("未读取到任何数据超过120秒");
										System.out.println("服务器异常");
										currentTime1=currentTime2;
										// 关闭连接，等待重新连接
										inputStream.close();
										outputStream.close();
										socket.close();
										isSocketCreated=false;	
										serverError();
									}
								}
							}
						}else{
							// Not connected: wait 2 s and mark for reconnect so createSocket runs
							// again.
							try {
								Thread.sleep(1000*2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							System.out.println("TCP 连接异常");
							isSocketCreated=false;
						}
					} catch (SocketException e) {
						e.printStackTrace();
						isSocketCreated=false;
						serverError();
						System.out.println("-------------->:网络异常");
					} catch (IOException e) {
						e.printStackTrace();
						serverError();
						isSocketCreated=false;
					}
				} else { // 没有网络无处理
					// No network: check the flag again once a second.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	// 开启 录音 播放线程
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	class VoiceThread extends Thread {
		private AudioRecord recorder = null;
		private byte[] recordBytes = null;
		private String imsi = null;
		private Boolean isSend=true;
		public VoiceThread(String imsi) {
			this.imsi = imsi;
			// Recording is 8000 Hz mono 16-bit, 16000 bytes per second; AudioRecord gets ten times
			// the minimum buffer, while each read fills one minimum-size array.
			int recordBufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					recordBufferSize * 10);
			recordBytes = new byte[recordBufferSize];
			voice = new byte[recordBufferSize];
			// Automatic gain control is turned on for the recording session when the device offers
			// it.
			if (AutomaticGainControl.isAvailable()) {
				AutomaticGainControl agc = AutomaticGainControl.create(recorder
						.getAudioSessionId());
				agc.setEnabled(true);
			}
		}
		/**
		 * Writes the service's static isContinue, the same flag ConnectionReceiver sets.
		 */
		public void setIsContinue(){	
			if(isContinue==false){
				isContinue=true;
			}
		}
		public void cancle(){
			// isSend makes a second call a no-op; closing clientSocket also ends a blocked receive
			// in ReceiveVoiceThread.
			if(isSend){
			isSend=false;
			recorder.stop();
			recorder.release();
			if(clientSocket!=null)
				clientSocket.close();
			}
		}
		@Override
		public void run() {
			super.run();
			try {
				// The new socket goes into the shared clientSocket field that ReceiveVoiceThread
				// receives on.
				clientSocket = new DatagramSocket();
				InetAddress inetAddress = InetAddress
						.getByName(MyApplication.IMIFI_PHONE_IP);
				String sn = "+CIMI: " + imsi + "+LAC: A800";
				// 0x20 is 32, the length of sn for a 15-character IMSI, so this fixed header
				// agrees with the TCP login frame only for that IMSI length.
				byte[] command = new byte[] { 0x01, 0x00, 0x20, 0x00 };
				byte[] body1 = new byte[command.length + sn.length()];
				System.arraycopy(command, 0, body1, 0, command.length);
				for (int i = 0; i < sn.getBytes().length; i++) {
					body1[i + 4] = sn.getBytes()[i];
				}
				DatagramPacket helloPacket = new DatagramPacket(body1,
						body1.length, inetAddress, udp_port);
				// One hello datagram with the login text goes to MyApplication.IMIFI_PHONE_IP at
				// udp_port before any audio.
				clientSocket.send(helloPacket);
				System.out.println("clientSocket  created");
				int size=0;
				recorder.startRecording();
				Log.i("IMIFIPhoneService", "recordBufferSize---flag-----"+isSend);
				while (isSend) {
					recorder.read(recordBytes, 0, recordBytes.length);
					// Each read is cut into 320-byte frames, 20 ms at 16000 bytes per second,
					// matching the 20 ms sleep; a 1280-byte buffer gives 4 frames, and a remainder
					// under 320 bytes is not sent.
					size = recordBytes.length / 320;  // 16k  a=640 : 8K a=320			 
					Log.i("IMIFIPhoneService", "recordBufferSize---run-----"+recordBytes.length);
					for (int j = 0; isSend&&j < size; j++) {
						byte[] body = new byte[320];
						for (int m = j * 320; m < (j + 1) * 320; m++) {
							body[m % 320] = recordBytes[m];
						}

						if (voice != null && voice.length == 512) { // 用此长度来 判断广播是否压缩
						}
						// DataPacket_1 combines the frame with the IMSI bytes into the datagram
						// payload.
						DataPacket_1 dataPacket = new DataPacket_1(body,
								imsi.getBytes());
						byte[] com = dataPacket.getAllData();
						DatagramPacket sendPacket = new DatagramPacket(com,
								com.length, inetAddress, udp_port);
						clientSocket.send(sendPacket);
						System.out.println("<-----------发送语音数据----------->");
						Thread.sleep(20);
					}
				}
			} catch (SocketException e) {
				Log.i("IMIFIPhoneService", "1");
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("IMIFIPhoneService", "2");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("IMIFIPhoneService", "3");
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("IMIFIPhoneService", "4");
			}catch (Exception e) {
				e.printStackTrace();
				Log.i("IMIFIPhoneService", "5");
			}
		}
	}

	/**
	 * Last received voice payload; ReceiveVoiceThread replaces it with a 512-byte array per
	 * packet, and VoiceThread's constructor sizes it to the recording buffer.
	 */
	byte[] voice=null;
	class ReceiveVoiceThread extends Thread {
		private AudioTrack player = null;
		private byte[] reciveBytes = null;
		private boolean isReceive=true;
		public ReceiveVoiceThread() {
			AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// 532 bytes hold the 20-byte header plus the 512-byte payload copied below; the track
			// buffer is twice that, 1064 bytes.
			int playerBufferSize = 532;
			player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, playerBufferSize*2,AudioTrack.MODE_STREAM);
			reciveBytes = new byte[playerBufferSize];
			player.setStereoVolume(3.0f, 3.0f);
		}
		public void setIsContinue(){	
			if(isContinue==false){
				isContinue=true;
			}
		}
		/**
		 * isReceive makes a second call a no-op and ends the receive loop; the track is stopped,
		 * then released.
		 */
		public void cancle(){
			if(isReceive){
				isReceive=false;
				player.stop();
				player.release(); // 不关闭会造成未监听到音量键盘的情况
			}
		}
		@Override
		public void run() {
			super.run();
			// 接受语音
			while(isReceive){
				try {
					// Until VoiceThread has set clientSocket the loop does nothing; receive blocks
					// until a datagram arrives or cancle closes the socket.
					if (clientSocket != null) {
						DatagramPacket receivePacket = new DatagramPacket(
								reciveBytes, reciveBytes.length);
						if(!clientSocket.isClosed())
							clientSocket.receive(receivePacket);
						// getData returns the whole 532-byte receive array, so bytes 20 to 531 are
						// copied whatever the datagram length.
						byte[] buffer = receivePacket.getData();
						if (buffer[0] == 0x01&& buffer[1] == 0x01) {
							// 心跳消息包
						}
						if (buffer[0] == 0x00 && buffer[1] == 0x08) {
							// 心跳应答消息包
						}
						// Type bytes 0x03 0x08 mark voice; the two checks above take no action.
						if (buffer[0] == 0x03 && buffer[1] == 0x08) {
							voice=new byte[512];
							for(int i=20;i<buffer.length;i++){
								voice[i-20]=buffer[i];
							}
							System.out.println("----------------收到语音数据-----------------------");

							int offset=0;
							int writelen = 0;
							// A full write moves offset to 512 and ends the loop, and a shorter
							// one breaks out, so each packet gets at most one write; play is
							// called after each successful write while the track is initialized.
							while(offset <voice.length){
								if(player!=null&&isReceive){
									writelen=player.write(voice, offset, voice.length);
								}
								if((writelen>0)){
									if(player!=null&&isReceive){
										if(player.getState() == AudioTrack.STATE_INITIALIZED){
											player.play();
										}
										
									} 
								}
								offset+=writelen;
								 if((writelen<voice.length)){ // 是否发生数据溢出 如果  true 则跳出此次服务器下发的流
									break;
								}
							}
						}
					}
				}catch (SocketException e) {
					// Socket errors, including a receive on a socket closed by cancle, are logged
					// and the loop continues while isReceive holds.
					Log.i("info","1");
					System.out.println("SocketException");
					e.printStackTrace();
				}catch (UnknownHostException e) {
					e.printStackTrace();
					Log.i("info","2");
					System.out.println("UnknownHostException");
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("IOException");
					Log.i("info","3");
				}
			}
		}
	}
}
