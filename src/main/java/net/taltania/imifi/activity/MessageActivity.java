/*
 * Runs a text-message conversation with one phone number over AT commands sent to the gateway's
 * modem port. Stored messages for the number come from DBManager and are shown through
 * AdapterMessage. A background MessageThread keeps one socket open and polls it every 100 ms. Each
 * decoded reply goes to splitMessage, which posts results to the handler so the UI changes happen
 * on the main thread. Sending works by a hand-off: onClick stores the row and passes the text to
 * the thread, which asks the modem for the service centre, builds a PDU and writes AT+CMGS. A
 * +CMTI notice gives an index that the thread reads with AT+CMGR and then deletes with AT+CMGD.
 */
package net.taltania.imifi.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterMessage;
import net.taltania.imifi.adapter.bill.MultiNumberFragment;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.util.message.PduPack;
import net.taltania.imifi.util.message.PduUnpack;
import net.taltania.imifi.view.CustomProgressDialog;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
	private CustomProgressDialog pdialog = null;
	/**
	 * Volatile because the UI thread clears it in onDestroy and myfinish while MessageThread reads
	 * it; once it is false the loop ends after its current pass and the socket is closed.
	 */
	private volatile boolean isRun = true;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;

	private Button saveBtn = null;
	private TextView titleText = null;
	private ListView messageListView = null;
	private EditText message_num = null;
	private EditText editText = null;
	private Button sendBtn = null;

	/**
	 * Replaced by a database query after each send, and appended to in memory by addListInfo for
	 * each received text.
	 */
	private List<SMSMessage> allMessage = new ArrayList<SMSMessage>();
	private AdapterMessage messageAdapter = null;
	/**
	 * Handler codes: 8 means the module confirmed a send, 9 carries received text in msg.obj.
	 */
	private final int INT_ME_DATA = 8;
	private final int INT_OTHER_DATA = 9;
	/**
	 * The target number, shared with MessageThread, which reads it as the PDU destination address
	 * when a send is pending.
	 */
	private String phone = null;

	private MessageThread messageThread = null;
	/**
	 * Further handler codes, for showing or dismissing the progress dialog and for a send or
	 * connection failure.
	 */
	private final int SHOW_DIALOG = 1003;
	private final int DISMISS_DIALOG = 1004;
	private final int INT_SEND_ERROR = 1005;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_layout);

		// Views must be looked up first, because initData uses them right away.
		initview();
		initData();
	}

	private void initData() {
		titleText.setText("爱米菲短信");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		// When the input gains focus with a number set, the conversation is reloaded from the
		// database and scrolled to its last row; if the input method reports inactive, the
		// keyboard is requested first, and the reload is the same in both branches.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					if (phone != null) {
						InputMethodManager imm = (InputMethodManager) getApplicationContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						boolean isOpen = imm.isActive();// isOpen若返回true，则表示输入法打开
						if (isOpen) {
							DBManager db = new DBManager(MessageActivity.this);
							List<SMSMessage> msgList = db.queryMessageAsAddress(phone);
							messageAdapter = new AdapterMessage(MessageActivity.this, msgList);
							messageListView.setAdapter(messageAdapter);
							messageListView.setSelection(msgList.size() - 1);
						} else {
							imm.showSoftInput(editText, 0);
							DBManager db = new DBManager(MessageActivity.this);
							List<SMSMessage> msgList = db.queryMessageAsAddress(phone);
							messageAdapter = new AdapterMessage(MessageActivity.this, msgList);
							messageListView.setAdapter(messageAdapter);
							messageListView.setSelection(msgList.size() - 1);
						}
					}
				}
			}
		});

		// The thread reads phone only when a send is pending, and a send needs a tap, so starting
		// it before phone is read is harmless.
		messageThread = new MessageThread();
		messageThread.start();

		phone = getIntent().getStringExtra("phone");
		if (phone != null) {
			// Spaces are stripped so the address shown and queried is in compact form.
			phone = phone.replaceAll(" ", "");
			message_num.setText(phone);
			DBManager db = new DBManager(this);
			List<SMSMessage> msgList = db.queryMessageAsAddress(phone);
			messageAdapter = new AdapterMessage(this, msgList);
			messageListView.setAdapter(messageAdapter);
			messageListView.setSelection(msgList.size() - 1);
		}
		
		// Registered after setText, so it does not fire for the intent's number; from then on
		// every edit replaces phone with the field's raw text, without trimming or stripping
		// spaces.
		message_num.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phone = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void initview() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.sms_Top);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);

		messageListView = (ListView) findViewById(R.id.msg_list);
		editText = (EditText) findViewById(R.id.input_et);
		message_num = (EditText) findViewById(R.id.et_Phone);
		sendBtn = (Button) findViewById(R.id.send);
	}

	@Override
	protected void onDestroy() {
		isRun = false;
		super.onDestroy();
	}

	/**
	 * Clears isRun so the socket loop stops, drops the toolbar views, sets MyApplication.isMessage
	 * false and then true, and finishes with a slide-out animation.
	 */
	private void myfinish() {
		MyApplication.isMessage = false;
		isRun = false;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		MyApplication.isMessage = true;
		finish();
		// 设置activity跳转动画
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		// 系统回收
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;

		case R.id.send:
			// The checks run in order (number, content, live thread); each failure shows a toast
			// and returns before anything is stored.
			String messageNum = message_num.getText().toString().trim();
			String message = editText.getText().toString();

			if (messageNum == null || messageNum.length() <= 0) {
				MyToastInfo.ShowToast(this, "输入联系人电话号码");
				return;
			}

			if (message == null || message.trim().equals("")) {
				MyToastInfo.ShowToast(this, "请输入短信内容");
				return;
			}

			// The thread ends when the connection fails or any exception occurs, and sending is
			// impossible after that.
			if (messageThread == null || !messageThread.isAlive()) {
				MyToastInfo.ShowToast(this, "发送失败");
				return;
			}

			if (messageThread != null) {
				DBManager db = new DBManager(this);
				SMSMessage sms = new SMSMessage();
				sms.setPerson("");
				sms.setContactPhoto(null);
				sms.setAddress(messageNum);
				sms.setBody(message);
				// Type 2 marks an outgoing row; incoming entries built in the handler use type 1.
				sms.setType(2);
				sms.setDate(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date()));

				// The row is stored and shown now, before the module answers; a later confirmation
				// only shows a toast.
				messageThread.setMessage(message);
				editText.setText("");

				db.insertOneMessage(sms);
				// The list is reloaded by phone, the field's raw text, while the row was stored
				// under the trimmed messageNum.
				allMessage = db.queryMessageAsAddress(phone);
				messageAdapter = new AdapterMessage(this, allMessage);
				messageListView.setAdapter(messageAdapter);
				messageListView.setSelection(allMessage.size() - 1);

				// Relies on MultiNumberFragment's static adapter being set, so the conversation
				// list also shows the new row.
				MultiNumberFragment.smsAdapter.changeData(db.queryAllMessage());
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through myfinish to get the same shutdown of the thread and the same
		// animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Synchronized on the activity; called from the handler on the UI thread for incoming texts.
	 */
	private synchronized void addListInfo(final SMSMessage info) {
		if (info != null) {
			allMessage.add(info);
			setData();
		}
	}

	/**
	 * Builds the adapter on first use and otherwise swaps in the list; either way it scrolls to
	 * the last entry.
	 */
	private void setData() {
		if (messageAdapter == null) {
			messageAdapter = new AdapterMessage(MessageActivity.this, allMessage);
			messageListView.setAdapter(messageAdapter);
			messageListView.setSelection(allMessage.size() - 1);
		} else {
			messageAdapter.changeData(allMessage);
			messageListView.setSelection(allMessage.size() - 1);
		}
	}

	/**
	 * 处理模块返回的AT数据（新短信通知、读取的短信、发送结果）
	 * @param data
	 */
	private void splitMessage(String data) {
		// An unsolicited new-message notice such as +CMTI: "SM",3 splits at the comma into two
		// parts, and the second, 3, becomes the index the thread reads next.
		if (data.contains("+CMTI:") && data.contains("SM")) {
			System.out.println("+CMTI:返回---》" + data);
			String s = data.trim();
			String[] strings = s.substring(s.indexOf("+CMTI:"), s.length()).split(",");
			System.out.println("strings[]---》" + Arrays.toString(strings));
			if (strings != null && strings.length >= 2) {
				if (messageThread != null) {
					System.out.println("strings[1]---》" + strings[1]);
					messageThread.setIndex(strings[1]);
				}
			}
		} else if (data.contains("+CMGR:")) {
			System.out.println("+CMGR:---》收到短信");
			System.out.println("+CMGR:---》" + data);
			String[] ms = data.trim().split("\n");
			if (ms != null && ms.length >= 2) {
				PduUnpack pack = new PduUnpack(ms[1]);
				String content = pack.getMsgContent();
				if (content == null || content.trim().equals("")) {

				} else {
					System.out.println("content---》" + pack.getMsgContent());
					Message msg = new Message();
					msg.obj = content;
					msg.what = INT_OTHER_DATA;
					handler.sendMessage(msg);
				}
			}
		} else if (data.contains("+CMGS:")) {
			handler.sendEmptyMessage(DISMISS_DIALOG);

			String s = data.trim();
			System.out.println("--->" + s);
			if (s.contains("OK")) {
				System.out.println("yes");
				Message msg = new Message();
				msg.what = INT_ME_DATA;
				handler.sendMessage(msg);
			} else {
				System.out.println("no");
				handler.sendEmptyMessage(INT_SEND_ERROR);
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so MessageThread's posts run
	 * there; messages are ignored once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (MessageActivity.this != null && !MessageActivity.this.isFinishing()) {
				switch (msg.what) {
				case INT_ME_DATA:
					MyToastInfo.ShowToast(MessageActivity.this, "已发送");
					// the row was stored and shown, and the field cleared, when send was tapped
					break;

				// Received texts carry only type and body and are added to the in-memory list, not
				// to the database.
				case INT_OTHER_DATA:
					String other = (String) msg.obj;
					if (other != null && !other.trim().equals("")) {
						SMSMessage otherInfo = new SMSMessage();
						otherInfo.setType(1);
						otherInfo.setBody(other);
						addListInfo(otherInfo);
					}
					break;

				case SHOW_DIALOG:
					if (MessageActivity.this != null && !MessageActivity.this.isFinishing()) {
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(MessageActivity.this);
						}
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if (MessageActivity.this != null && !MessageActivity.this.isFinishing() && pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;
				case INT_SEND_ERROR:
					MyToastInfo.ShowToast(MessageActivity.this, "发送失败");
					break;
				default:
					break;
				}
			}
		};
	};

	class MessageThread extends Thread {

		/**
		 * index is set by splitMessage, which runs on this thread; message is set from the UI
		 * through setMessage; sentMessage is a snapshot of the text being sent.
		 */
		private volatile String index = null;
		private volatile String message = null;
		private volatile String sentMessage = null;

		public MessageThread() {
			super();
		}

		/**
		 * 设置接收到短信的index，以供读取短信内容
		 * @param index
		 */
		public void setIndex(String index) {
			this.index = index;
		}

		@Override
		public void run() {
			super.run();
			Socket mmSocket = null;
			InputStream mmInStream;
			OutputStream mmOutStream;
			try {
				// The connect blocks this thread; any failure falls into the catch, which reports
				// INT_SEND_ERROR.
				mmSocket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().atPort);
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();

				if (MyApplication.getInstance().gatewayIp == null || mmOutStream == null) {

				} else {
					// Each command is an ASCII string turned to hex, with 0D0A (CR LF) added, then
					// turned back to bytes; these CNMI settings make the module report new
					// messages as +CMTI with storage and index.
					String atCommend = ByteUtils.toHexString("AT+CNMI=3,1,0,1,0") + "0D0A";
					System.out.println(atCommend);
					mmOutStream.write(ByteUtils.hexStringToBytes(atCommend));
				}

				while (isRun) {

					if (MyApplication.getInstance().gatewayIp == null)
						continue;

					if (mmInStream != null) {
						// Reads exactly the bytes available after each 100 ms pause, so a reply
						// split across reads reaches splitMessage in pieces.
						Thread.sleep(100);
						if (mmInStream != null && mmInStream.available() > 0) {
							byte[] buffer = new byte[mmInStream.available()];
							mmInStream.read(buffer);
							String atData = ByteUtils.Bytes2HexString(buffer);
							atData = ByteUtils.decode(atData);
							System.out.println("返回---》" + atData);

							splitMessage(atData);
						}
					}

					// A pending text triggers AT+CSCA?; bytes read in the 500 ms that follow go to
					// this parser and not to splitMessage, and if the reply lacks OK or two comma
					// parts, message stays set and the query repeats on the next pass.
					if (message != null) {
						mmOutStream.flush();
						if (mmOutStream != null) {
							String atCommend = ByteUtils.toHexString("AT+CSCA?") + "0D0A";
							System.out.println(atCommend);
							mmOutStream.write(ByteUtils.hexStringToBytes(atCommend));
							if (mmInStream != null) {
								Thread.sleep(500);
								if (mmInStream.available() > 0) {
									byte[] buffer = new byte[mmInStream.available()];
									mmInStream.read(buffer);
									String atData = ByteUtils.Bytes2HexString(buffer);
									atData = ByteUtils.decode(atData);
									System.out.println("命令AT+CSCA?返回---》" + atData);

									if (atData != null && !atData.trim().equals("") && atData.contains("OK")) {
										atData = atData.replaceAll("OK", "").trim();
										String[] strings = atData.split(",");
										if (strings.length == 2) {
											// For a reply like +CSCA: "+123",145, the text after
											// the last + up to before the closing quote gives 123
											// as the service centre, and 145 is converted to a
											// one-byte hex header for PduPack.
											String header = ByteUtils.intToHexString(Integer.valueOf(strings[1]), 1);
											String add = strings[0].substring(strings[0].lastIndexOf("+") + 1, strings[0].length() - 1);
											final PduPack pdu = new PduPack(header);
											pdu.setMsgCoding(8);
											pdu.setSmsc(add);
											pdu.setAddr(phone);
											// Snapshot of the text so the identity check below
											// knows which text was sent.
											sentMessage = message;
											pdu.setMsgContent(sentMessage);

											mmOutStream.flush();
											if (mmOutStream != null) {
												// The length comes from the built PDU; the 50 ms
												// pause gives the module time to prompt before the
												// PDU body is written, and the +CMGS result is
												// picked up by the next poll.
												String commend = ByteUtils.toHexString("AT+CMGS=" + pdu.getmsgLen()) + "0D0A";
												mmOutStream.write(ByteUtils.hexStringToBytes(commend));
												System.out.println("命令AT+CMGS---》" + commend);
												Thread.sleep(50);
												// PDU数据以Ctrl+Z(0x1A)结束
												String atCommendS = ByteUtils.toHexString(pdu.getCodedResult()) + "1A";
												mmOutStream.write(ByteUtils.hexStringToBytes(atCommendS));
											}

											// Cleared only if message is still the same string
											// object, so a newer text set through setMessage
											// during the send is kept for the next pass.
											synchronized (this) {
												if (message == sentMessage) {
													message = null;
												}
											}
										}
									}
								}
							}
						}
					}

					// Without a pending index, the pass ends here and polling resumes.
					if (index == null || index.trim().equals("")) {
						continue;
					}

					mmOutStream.flush();
					if (mmOutStream != null) {
						// Reads the stored message at the index, then waits 400 ms in total for
						// the reply.
						String commend = ByteUtils.toHexString("AT+CMGR=" + index) + "0D0A";
						mmOutStream.write(ByteUtils.hexStringToBytes(commend));
					}

					Thread.sleep(100);
					if (mmInStream != null) {
						Thread.sleep(300);
						if (mmInStream.available() > 0) {
							byte[] buffer3 = new byte[mmInStream.available()];
							mmInStream.read(buffer3);
							String atData = ByteUtils.Bytes2HexString(buffer3);
							atData = ByteUtils.decode(atData);

							splitMessage(atData);

							// Deleted and cleared only when a +CMGR reply arrived; otherwise index
							// stays set and the read is retried on the next pass.
							if (atData.contains("+CMGR:")) {
								if (mmOutStream != null) {
									String commend = ByteUtils.toHexString("AT+CMGD=" + index + ",0") + "0D0A";
									mmOutStream.write(ByteUtils.hexStringToBytes(commend));
								}

								index = null;
							}
						}
					}
				}

				// The finally block closes the socket again, which covers the exception path.
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (Exception e) {
				// Any exception, including an interrupted sleep or a number that fails to parse,
				// ends the thread, and onClick then refuses to send.
				handler.sendEmptyMessage(INT_SEND_ERROR);
			} finally {
				if (mmSocket != null) {
					try {
						mmSocket.close();
					} catch (Exception e2) {
					}
				}
			}
		}

		/**
		 * Synchronized on the thread object, matching the block that clears message after a send.
		 */
		public synchronized void setMessage(String message) {
			this.message = message;
		}

	}
}
