/*
 * Background service that keeps one socket open to the device's AT port and acts on what the modem
 * sends. A worker loop connects only while MyApplication has a gatewayIp and getDevice is true,
 * which ImifiConnectReceiver sets. On the first pass it sends the setup commands, then it polls
 * for output every 300 ms. An incoming call, shown by RING with +CLIP, opens the answer screen and
 * plays a ringtone. A +CMTI notice makes it request that message with AT+CMGR, and a +CMGR reply
 * is unpacked as a PDU, stored and shown as a notification. Worker results reach the main thread
 * through the Handler. Bound clients get the service from ServiceBinder and write dial, hang-up,
 * answer and tone commands to the same output stream.
 */
package net.taltania.imifi.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.AnswerPhoneActivity_1;
import net.taltania.imifi.adapter.bill.MultiNumberFragment;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.RequestExecutor;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.util.message.PduUnpack;

public class PhoneService extends Service {

    /**
     * Volatile so that the worker thread sees the stop flag that onDestroy sets on the main
     * thread.
     */
    volatile boolean threadDisable = false;

    private MediaPlayer mMediaPlayer = null;

    private ServiceBinder serviceBinder = new ServiceBinder();

    /**
     * Makes the setup commands go out only once, on the first pass that has a stream.
     */
    private boolean isFirst = true;

    /**
     * Vibration pattern: no delay, then 500 ms of vibration.
     */
    private final static long[] VIBRATE = { 0, 500 };

    private final int INTENT_PHONE = 366566;

    private final int INTENT_MSG = 366567;

    /**
     * One fixed ID, so each new message notification replaces the previous one.
     */
    private final int NOTIFICATION_ID = 366568;

    protected void newPhoneView(String phone) {
        Intent intent = new Intent(getBaseContext(), AnswerPhoneActivity_1.class);
        // NEW_TASK is needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("phone", phone);
        getApplication().startActivity(intent);
    }

    private void msgNotification(String num, String msgContent) {

        DBManager manager = new DBManager(this);
        // The timestamp is the time the message reached the app, not the time the modem received
        // it.
        manager.insertOneMessage(new SMSMessage("", num, msgContent,
                new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")
                        .format(new Date()),
                1));

        // Refreshes the message list only if that adapter exists; this runs on the main thread
        // through the Handler.
        if (MultiNumberFragment.smsAdapter != null) {
            MultiNumberFragment.smsAdapter.changeData(manager
                    .queryAllMessage());
        }

        // 启动通知栏
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        notification.setSmallIcon(R.drawable.imifi_icon);
        notification.setContentTitle(num);
        notification.setContentText(msgContent);
        notification.setAutoCancel(true);
        notification.setVibrate(VIBRATE);

        notification.setWhen(System.currentTimeMillis());

        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.setComponent(new ComponentName(this.getPackageName(), "net.taltania.imifi.activity.MessageActivity"));
        intent2.putExtra("phone", num);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With request code 0 and FLAG_UPDATE_CURRENT, the extras of the earlier pending intent
        // are replaced, so tapping the notification opens the latest sender.
        PendingIntent contentItent = PendingIntent.getActivity(this, 0, intent2,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notification.setContentIntent(contentItent);

        NotificationManager notiManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        notiManager.notify(NOTIFICATION_ID, notification.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 开始连接socket，获得来电显示
        RequestExecutor.doAsync(new Runnable() {

            @Override
            public void run() {
                try {

                    // The loop ends only when threadDisable is set or when an exception leaves the
                    // try.
                    while (!threadDisable) {
                        if (MyApplication.getInstance().gatewayIp != null && MyApplication.getDevice) {
                            // The socket and its streams are opened on first use and reused on
                            // every later pass.
                            mmSocket = mmSocket == null ? new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().atPort)
                                    : mmSocket;
                            mmInStream = mmInStream == null ? mmSocket.getInputStream()
                                    : mmInStream;
                            mmOutStream = mmOutStream == null ? mmSocket.getOutputStream()
                                    : mmOutStream;
                            if (mmOutStream != null && isFirst == true) {
                                // Each command is turned to hex, then CR LF is added in hex, then
                                // it is turned back to bytes for the write.
                                String atCommend = ByteUtils.toHexString("AT+CNMI=3,1,0,1,0") + "0D0A";
                                mmOutStream.write(ByteUtils.hexStringToBytes(atCommend));
                                mmOutStream.flush();

                                // AT+CMGF=0 selects PDU mode, which is why +CMGR lines are given
                                // to PduUnpack below.
                                String atCommmand1 = ByteUtils.toHexString("AT+CMGF=0") + "0D0A";
                                mmOutStream.write(ByteUtils.hexStringToBytes(atCommmand1));

                                String atCommmand2 = ByteUtils.toHexString("AT+CMGL=0") + "0D0A";
                                mmOutStream.write(ByteUtils.hexStringToBytes(atCommmand2));
                                mmOutStream.flush();
                                isFirst = false;
                            }
                            if (mmInStream != null) {
                                // The 300 ms wait sets the polling rate; one read can hold several
                                // modem responses, so each check below is a separate if.
                                Thread.sleep(300);

                                if (mmInStream.available() > 0) {
                                    byte[] buffer = new byte[mmInStream.available()];
                                    mmInStream.read(buffer);
                                    String data = ByteUtils.Bytes2HexString(buffer);
                                    data = ByteUtils.decode(data).trim();
                                    // 打印出短信的时候
                                    if (data.contains("+CMGL: ")) {
                                    }
                                    // 来电显示
                                    if (data.contains("RING")) {
                                        if (data.contains("+CLIP:")) {
                                            String phone = "";
                                            // For example, with +CLIP: "12345",129 the text before
                                            // the first comma is +CLIP: "12345"; after the colon
                                            // that leaves a space, a quote, the digits and a
                                            // quote; substring(2, length-1) then gives 12345.
                                            String num = data.substring(data.indexOf("+CLIP:")).split(",")[0].split(":")[1];
                                            if (num.length() > 2) {
                                                phone = num.substring(2, num.length() - 1);
                                            }
                                            //向handler发送消息
                                            Message message = new Message();
                                            message.what = INTENT_PHONE;
                                            message.obj = phone;
                                            handler.sendMessage(message);
                                            // The ringtone starts on this worker thread, while the
                                            // call screen is opened through the Handler.
                                            playRingVoice();
                                        }
                                    }
                                    // 新提取到的短信
                                    if (data.contains("+CMTI:")) {
                                        if (data.contains("SM")) {
                                            System.out.println("data : " + data);
                                            data = data.trim();
                                            data = data
                                                    .substring(
                                                            data.indexOf("+CMTI:"),
                                                            data.length());
                                            // For example, with +CMTI: "SM",3 the second part is
                                            // 3, so AT+CMGR=3 is sent; with fewer parts the index
                                            // is left empty.
                                            String[] strings = data.split(",");
                                            String msgCount = "";
                                            if (strings != null
                                                    && strings.length >= 2)
                                                msgCount = strings[1];
                                            String commend = ByteUtils.toHexString("AT+CMGR=" + msgCount) + "0D0A";
                                            mmOutStream.write(ByteUtils.hexStringToBytes(commend));
                                        }
                                    }
                                    // 从短信库中提取出短信
                                    if (data.contains("+CMGR:")) {
                                        data = data.trim();
                                        // The line after the +CMGR header holds the PDU; the text
                                        // was trimmed first, so no blank line comes before it.
                                        String[] ms = data.split("\n");
                                        if (ms != null && ms.length >= 2) {
                                            PduUnpack pack = new PduUnpack(ms[1]);
                                            String content = pack
                                                    .getMsgContent();
                                            // A message with empty content produces no stored
                                            // message and no notification.
                                            if (content != null && !content.trim().equals("")) {

                                                Message message1 = new Message();
                                                message1.what = INTENT_MSG;
                                                Bundle bundle = new Bundle();
                                                bundle.putString("num", pack.getAddress());
                                                bundle.putString("content", content);
                                                message1.setData(bundle);

                                                handler.sendMessage(message1);
                                            }
                                        }
                                    }

                                }
                            }

                        }

                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Any exception leaves the while loop, so after this cleanup the worker ends
                    // and does not reconnect while this service instance lives.
                    if (mmSocket != null) {
                        try {
                            mmInStream.close();
                            mmOutStream.flush();
                            mmSocket.close();
                            mmSocket = null;
                            isFirst = false;
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }

            }
        });
    }

    /**
     * Shared by the worker loop and the at* methods that bound clients call.
     */
    private Socket mmSocket = null;
    private InputStream mmInStream = null;
    private OutputStream mmOutStream = null;

    /**
     * Created while the service is built on the main thread, so handleMessage runs there and can
     * start activities and update adapters.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INTENT_PHONE: // 来电
                    String phone = (String) msg.obj;
                    // 新建一个来电视图展示窗口。
                    newPhoneView(phone);
                    break;
                case INTENT_MSG: // 短信
                    Bundle bundle = msg.getData();
                    msgNotification(bundle.getString("num"),
                            bundle.getString("content")
                    );
                    break;
            }
        }
    };

    /**
     * 拨打电话
     *
     * @param number 号码
     */
    public void atATD(String number) {
        // The trailing semicolon asks for a voice call; if the worker has not connected yet, the
        // command is dropped without notice.
        String at = "ATD" + number + ";" + "\r\n";
        if (mmOutStream != null) {
            try {
                mmOutStream.write(at.getBytes());
                mmOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 挂电话
     */
    public void atATH() {
        String at = "ATH" + "\r\n";
        if (mmOutStream != null) {
            try {
                mmOutStream.write(at.getBytes());
                mmOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 应答
     */
    public void atATA() {
        String at = "ATA\r\n";
        if (mmOutStream != null) {
            try {
                mmOutStream.write(at.getBytes());
                mmOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拨号盘
     *
     * @param number 按键
     */
    public void atVTS(String number) {
        // The digit is sent with a fixed second argument of 10.
        String at = "AT+VTS=" + number + ",10\r\n";
        if (mmOutStream != null) {
            try {
                mmOutStream.write(at.getBytes());
                mmOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker sees the flag on its next loop test, so it can run up to one more 300 ms
        // pass.
        threadDisable = true;
        if (mMediaPlayer != null)
            mMediaPlayer.release();
    }

    public class ServiceBinder extends Binder {

        /**
         * Gives clients in the same process direct access to this service instance.
         */
        public PhoneService getService() {
            return PhoneService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder != null ? serviceBinder : null;
    }

    /**
     * Also releases the player; a later call starts a new player.
     */
    public void stopRingVoice() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    private void playRingVoice() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (mMediaPlayer != null) {
            // Releases the previous player so that only one ringtone plays at a time.
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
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
        // Must be set before prepare; it makes the sound follow the ringer volume.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        mMediaPlayer.setLooping(false);
        // Each step catches its own exceptions, so a failure is logged and returns without sound
        // instead of ending the socket worker that calls this method.
        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
