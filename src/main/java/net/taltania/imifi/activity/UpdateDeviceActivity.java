/*
 * Manages device firmware on one screen. On creation it fetches the newest version number and
 * download address from a remote text file in the background, and lists firmware files cached in a
 * local folder. The user can download the newest file into that folder, delete cached files, or
 * pick one and send it to the connected device over a TCP socket. The list adapter reports each
 * pick through onCheckedChanged, which sets filePath, checkVersionName and isCheck for the update
 * button to read. The download and send tasks share the progress bar: values 0 to 100 are
 * percentages, 101 signals failure, and leaving the screen is allowed only at 0 or 100.
 */
package net.taltania.imifi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.FirmwareVersionAdapter;
import net.taltania.imifi.model.FirmwareVersion;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.GlobalPar;
import net.taltania.imifi.util.MyToastInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateDeviceActivity extends BaseActivity implements
		View.OnClickListener, FirmwareVersionAdapter.FirmwareCheckdeChangeListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private Button updataBtn = null;
	private Button downloadBtn = null;
	/**
	 * Stop flag for the send loop. It is reset in SendFileTask.onPreExecute and set when the
	 * finish command goes out, when the device flag drops, or when the UI thread sees 100.
	 */
	private boolean canceled;

	/**
	 * Ensures the finish command is written only once per send, the first time progress reaches
	 * 100.
	 */
	private boolean isSend = false;
	private ProgressBar bar = null;
	private TextView currentDeviceCodeText = null;
	private TextView newestDeviceCodeText = null;
	private TextView show_update_info = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button refreshBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private ListView lv_device_code = null;
	/**
	 * Current device version from the intent extra "FirmwareVersion"; null makes the screen show a
	 * failure message instead.
	 */
	private String firmwareVersion = null;
	/**
	 * Filled by getFirmwareInfo from the remote file and left null if that fails, which onClick
	 * reports as a network error.
	 */
	private String newCurrentFirmwareVersion = null;
	private String newCurrentFirmwareUrl = null;
	private String checkVersionName = null;
	/**
	 * Path of the file to send. A list pick sets it, and a download also overwrites it with the
	 * new file's path.
	 */
	private String filePath = null;
	private int progress = 0;
	private boolean isCheck = false;
	/**
	 * Limits the success toast to the first successful update; it is never reset, so later updates
	 * in the same screen only change the status text.
	 */
	private boolean once = true;
	private FirmwareVersionAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_device);
		// Read before initWidget because initWidget puts it on screen.
		firmwareVersion = getIntent().getStringExtra("FirmwareVersion");
		initWidget();
		initListener();
	}

	private void initListener() {
		updataBtn.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		// The adapter starts from the files already on disk and calls back into this activity when
		// a checkbox changes.
		adapter = new FirmwareVersionAdapter(UpdateDeviceActivity.this,
				showAllFiles(), this);
		lv_device_code.setAdapter(adapter);
		lv_device_code.setOnItemLongClickListener(this);
		lv_device_code.setOnItemClickListener(this);
	}

	private void initWidget() {
		updataBtn = (Button) findViewById(R.id.firmware_update_btn);
		downloadBtn = (Button) findViewById(R.id.download_firmware);
		bar = (ProgressBar) findViewById(R.id.update_pbr);
		currentDeviceCodeText = (TextView) findViewById(R.id.imifi_current_device_code);
		newestDeviceCodeText = (TextView) findViewById(R.id.imifi_newest_device_code);
		lv_device_code = (ListView) findViewById(R.id.lv_device_code);
		show_update_info = (TextView) findViewById(R.id.show_update_info);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_device_action_bar);

		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		refreshBtn = (Button) actionbarLayout.findViewById(R.id.imifi_refresh_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		titleText.setText("设备固件版本更新");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);

		if (firmwareVersion != null) {
			currentDeviceCodeText.setText(firmwareVersion);
		} else {
			currentDeviceCodeText.setText("当前固件版本号获取失败");
		}
		// The newest-version label stays empty until this background fetch finishes.
		new getNewFirmwareTask().execute();

	}

	/**
	 * Returns true when a download is needed: the folder is missing, it is empty, or no file name
	 * contains the newest version string. The loop stops at the first match, so files [a, b_v2]
	 * with version v2 give true after a, then false and a break at b_v2. Callers must make sure
	 * newCurrentFirmwareVersion is not null, as onClick does.
	 */
	private boolean checkIsDownLoadNew() {
		boolean result = false;
		File fileFolder = new File(GlobalPar.getFileCacheDectory() + "firmware");
		if (!fileFolder.exists()) {
			result = true;
		} else if (fileFolder.isDirectory()
				&& fileFolder.listFiles().length == 0) {
			result = true;
		} else {
			File[] files = fileFolder.listFiles();
			for (File f : files) {
				System.out.println(f.getName());
				if (!f.getName().contains(newCurrentFirmwareVersion)) {
					result = true;
				} else {
					result = false;
					break;
				}
			}

		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			// A transfer counts as running while the bar is strictly between 0 and 100; onKeyDown
			// applies the same rule.
			if (bar.getProgress() == 0 || bar.getProgress() == 100) {
				finish();
			} else {
				MyToastInfo.ShowToast(UpdateDeviceActivity.this, "固件更新中请勿退出");
			}

			break;
		case R.id.download_firmware:
			if (newCurrentFirmwareVersion != null) {
				if (checkIsDownLoadNew()) {
					new DownLoadFileTask().execute();
				} else {
					MyToastInfo.ShowToast(UpdateDeviceActivity.this,
							"已经下载到最新固件，无需下载");
				}
			} else {
				MyToastInfo.ShowToast(UpdateDeviceActivity.this, "网络异常，未获取到最新版本号");
			}
			break;
		case R.id.firmware_update_btn:
			// Updating requires the shared getDevice flag on MyApplication; otherwise the user is
			// asked to connect.
			if (MyApplication.getDevice) {
				if (isCheck) {
					// Compares the displayed current version with the selected file name minus its
					// first seven characters, so names shorter than seven characters make
					// substring throw. If they are equal, the user must confirm in
					// showAlertDialog; otherwise sending starts at once.
					if (TextUtils
							.equals(
									currentDeviceCodeText.getText().toString()
											.trim(),
									checkVersionName
											.substring(
													7,
													checkVersionName.length())
											)) {
						showAlertDialog();
					} else {
						new SendFileTask().execute();
					}
				} else {
					MyToastInfo.ShowToast(UpdateDeviceActivity.this, "请选择固件版本");
				}
			} else {
				MyToastInfo.ShowToast(UpdateDeviceActivity.this, "请连接设备");
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, even when leaving is refused; other keys go to the
		// superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bar.getProgress() == 0 || bar.getProgress() == 100) {
				finish();
			} else {
				MyToastInfo.ShowToast(UpdateDeviceActivity.this, "固件更新中请勿退出");
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 获取固件远程信息
	 */
	private void getFirmwareInfo() {

		HttpPost getMethod = new HttpPost(
				"https://www.vendor.example/firmware/iMiFiVer.ini");
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(getMethod); // 发起请求

			String firmMsg = EntityUtils.toString(response.getEntity(), "utf-8"); // 获取服务器响应内容

			// Expects key=value lines ending in \n or \r\n: the first line's value is the newest
			// version, the second line's value is the download URL. Only the text between the
			// first and second "=" is kept. A reply with fewer than two lines or no "=" is caught
			// here, and the fields set before the failure remain.
			String[] list = firmMsg.split("\r?\n");
			newCurrentFirmwareVersion = list[0].split("=")[1];
			newCurrentFirmwareUrl = list[1].split("=")[1];

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists only the plain files of the firmware folder, with size in megabytes. For example,
	 * 1,572,864 bytes becomes 1.5 and prints as "1.50", and pattern "#.00" prints 0.5 as ".50". A
	 * missing folder makes listFiles return null, and the exception that follows is caught, so an
	 * empty list is returned.
	 */
	public List<FirmwareVersion> showAllFiles() {
		List<FirmwareVersion> files = new ArrayList<FirmwareVersion>();
		try {
			File dir = new File(GlobalPar.getFileCacheDectory() + "firmware");
			File[] fs = dir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				if (!fs[i].isDirectory()) {
					FirmwareVersion firmwareVersion = new FirmwareVersion();
					firmwareVersion.setFilePath(fs[i].getAbsolutePath());
					firmwareVersion.setName(fs[i].getName());
					DecimalFormat df = new DecimalFormat("#.00");
					double size = fs[i].length();
					firmwareVersion.setSize(df.format(size / 1024 / 1024));
					files.add(firmwareVersion);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * The task's result is unused; onPostExecute shows whatever version getFirmwareInfo stored,
	 * which is empty text if the fetch failed.
	 */
	class getNewFirmwareTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			getFirmwareInfo();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			newestDeviceCodeText.setText(newCurrentFirmwareVersion);

		}

	}

	// 选择check
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked,
			FirmwareVersion firmwareVersion, boolean current) {
		// A passed button is unchecked when current is false. The selection fields below are
		// updated on every callback, so the last callback decides which file gets sent.
		if (buttonView!=null&&!current) {
			buttonView.setChecked(false);
		}
		filePath = firmwareVersion.getFilePath();
		checkVersionName = firmwareVersion.getName();
		isCheck = isChecked;
		
		Log.i("UpdateDeviceActivity", "filePath111==" + filePath);

	}

	/**
	 * 显示选择版本与目前版本相同对话框
	 */
	private void showAlertDialog() {
		// The dialog is shown before its views are looked up, and touching outside does not close
		// it. "Update" closes it and starts the same SendFileTask as a mismatched version would.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView title_str = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView message_str = (TextView) dialog.findViewById(R.id.dialog_all_message);
		title_str.setText("更新提醒");
		message_str.setVisibility(View.VISIBLE);
		message_str.setText("所选择的固件版本与当前版本相同" + "\r\n" + "是否需要更新固件？");
		Button dialog_all_cancel = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button dialog_all_positive = (Button) dialog.findViewById(R.id.dialog_all_positive);
		dialog_all_cancel.setText("取消");
		dialog_all_positive.setText("更新");
		dialog_all_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog_all_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				new SendFileTask().execute();

			}
		});

	}

	/**
	 * 删除固件版本
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		final String[] items = { "删除", "取消" };
		new AlertDialog.Builder(UpdateDeviceActivity.this, 3).setTitle("删除固件版本")
				.setCancelable(false)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the file behind the long-pressed row, then reloads the list from
						// disk so the row disappears.
						if (TextUtils.equals("删除", items[which])) {
							FirmwareVersion firmwareVersion = (FirmwareVersion) adapter
									.getItem(position);
							if (firmwareVersion != null) {
								deleteFirmwareFile(firmwareVersion.getFilePath());
								adapter.update(showAllFiles(), null);
							}

						}
					}
				}).show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	/**
	 * 选择固件版本
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles the row's check_update box so tapping anywhere on the row acts like tapping the
		// box.
		CompoundButton check = (CompoundButton) view
				.findViewById(R.id.check_update);
		check.setChecked(!check.isChecked());
		
	}

	/**
	 * Does nothing for a directory or a path that does not exist; the result of delete is ignored.
	 */
	public void deleteFirmwareFile(String path) {
		File file = new File(path);
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Lets the finally blocks close streams that may be null or already closed; close failures are
	 * only printed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载固件task
	 */
	private class DownLoadFileTask extends AsyncTask<String, Integer, String> {
		/**
		 * Remembers the local path so a failure can delete the partial file. fileName is the last
		 * URL segment, used as the local name and passed to adapter.update.
		 */
		String firmwarePath2 = null;// 文件路径
		String fileName = null;

		public DownLoadFileTask() {

		}

		@Override
		protected void onPreExecute() {
			// Disabled until onProgressUpdate receives 100 or 101, so a second download cannot
			// start meanwhile.
			downloadBtn.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			int count;
			int numread = 0;
			InputStream fileInputStream = null;
			FileOutputStream fos = null;

			try {
				URL url = new URL(newCurrentFirmwareUrl);

				// Takes the text after the last "/", for example "a/b/fw.bin" gives "fw.bin".
				fileName = newCurrentFirmwareUrl.substring(
						newCurrentFirmwareUrl.lastIndexOf("/") + 1,
						newCurrentFirmwareUrl.length());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				fileInputStream = conn.getInputStream();
				File fileFolder = new File(GlobalPar.getFileCacheDectory()
						+ "firmware");
				if (!fileFolder.exists()) {
					fileFolder.mkdirs();
				}
				File file = new File(fileFolder, fileName);
				// An older file with the same name is replaced, not appended to.
				if (file.exists()) {
					file.delete();
				}
				fos = new FileOutputStream(file);

				filePath = file.getAbsolutePath();
				firmwarePath2 = filePath;
				Log.i("MyDeviceActivity", filePath);
				count = 0;
				byte[] buf = new byte[1024 * 1024];
				while ((numread = fileInputStream.read(buf)) != -1) {
					count += numread;
					// progress是已下载程度 100%
					progress = length > 0 ? (int) (((float) count / length) * 100) : 0;

					fos.write(buf, 0, numread);
					// 更新进度
					if (numread <= 0) {
						publishProgress(100);
						break;
					}
					publishProgress(progress);
				}
				// Closed here on success and again in finally; closing a stream a second time is
				// harmless.
				fos.close();
				fileInputStream.close();
				if (length <= 0) {
					publishProgress(100);
				}

			} catch (Exception e) {
				System.out.println("接收消息错误" + "\n");
				// 101 tells onProgressUpdate to report the failure and remove the partial file.
				publishProgress(101);
			} finally {
				closeQuietly(fos);
				closeQuietly(fileInputStream);
			}

			return null;
		}

		// 改变progressBar的显示进度，要分情况
		@Override
		protected void onProgressUpdate(Integer... progresses) {

			// Runs on the UI thread. 100 marks completion: the list is refreshed and the button
			// re-enabled. 101 resets the bar, deletes the partial file and also re-enables the
			// button.
			if ((progresses[0]) != 101) {
				bar.setProgress(progresses[0]);
				show_update_info.setText("固件下载中。。。" + progresses[0] + "%...");
				if (progresses[0] == 100) {
					show_update_info.setText("固件下载完成。");
					adapter.update(showAllFiles(), fileName);
					downloadBtn.setEnabled(true);
				}
			} else {
				bar.setProgress(0);
				show_update_info.setText("固件下载中失败，请检查网络");
				MyToastInfo
						.ShowToast(UpdateDeviceActivity.this, "固件下载中失败，请检查网络");
				deleteFirmwareFile(firmwarePath2);
				adapter.update(showAllFiles(), null);
				downloadBtn.setEnabled(true);
			}

			super.onProgressUpdate(progresses);
		}

		// 正常下载完成调用
		@Override
		protected void onPostExecute(String result) {
		}

		// 手动调用cancel()时调用
		@Override
		protected void onCancelled() {
			bar.setProgress(0);
		}

	}

	/**
	 * task 发送固件
	 */
	private class SendFileTask extends AsyncTask<String, Integer, String> {
		public SendFileTask() {

		}

		@Override
		protected void onPreExecute() {
			// The list is locked so the selection cannot change during a transfer.
			// onProgressUpdate unlocks it on 100 or 101, and onPostExecute re-enables the button.
			updataBtn.setEnabled(false);
			lv_device_code.setEnabled(false);
			System.out.println("SendFileTask");
			// Clears the flags left by a previous send so the loop and the finish command work
			// again.
			canceled = false;
			isSend = false;
			bar.setProgress(0);
			show_update_info.setText("固件更新中。。");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			BufferedInputStream bis = null;
			Socket socket = null;
			try {
				socket = new Socket();
				// The device's address and port come from the shared MyApplication instance.
				socket.connect(new InetSocketAddress(
						MyApplication.getInstance().gatewayIp,
						MyApplication.getInstance().tcpPort));
				InputStream mmInStream = socket.getInputStream();

				OutputStream dos = socket.getOutputStream();
				if (dos != null) {
					// Sends the fixed start command, waits 100 ms, then reads whatever has
					// arrived. The file is streamed only if that reply contains the expected hex
					// marker.
					byte[] updataBytes = ByteUtils
							.hexStringToBytes("414141410D000000");
					dos.write(updataBytes);
				}
				if (mmInStream != null) {
					Thread.sleep(100);
					if (mmInStream.available() > 0) {

						byte[] buffer = new byte[mmInStream.available()];
						mmInStream.read(buffer);
						String data = ByteUtils.Bytes2HexString(buffer);
						System.out.println("data-->" + data);
						if (data.contains("414141410D01000100")) {
							System.out.println("filePath==" + filePath);
							String strSDCardPath = filePath;
							File file = new File(strSDCardPath);

							bis = new BufferedInputStream(new FileInputStream(
									file));
							// available() of the file stream serves as the total size for the
							// percentage.
							int sumlength = bis.available();
							System.out.println("length--" + sumlength);
							// The buffered wrapper needs a flush after each frame, which the loop
							// does.
							dos = new DataOutputStream(
									new BufferedOutputStream(dos));

							byte[] filecontent = null;
							String hexstr = null;
							byte[] bytes = null;
							int numread = 0;
							int count = 0;
							// Spins until stopped. The first chunk, up to 1000 bytes, is sent
							// while count is 0. Each later chunk is sent only after a device reply
							// contains the acknowledgement marker.
							while (!canceled) {
								if (MyApplication.getDevice) {

									if (count == 0) {
										bytes = new byte[1000];
										numread = bis.read(bytes);
										count = count + numread;
										filecontent = new byte[numread];
										for (int i = 0; i < filecontent.length; i++) {
											filecontent[i] = bytes[i];
										}
										hexstr = ByteUtils.Bytes2HexString(filecontent);

										// A frame is the fixed header, then intToHexString of the
										// chunk's byte count with argument 2, then the chunk as
										// hex. A full chunk gives 2000 hex characters and a count
										// of 1000.
										String commend = "414141410E00"
												+ ByteUtils
														.intToHexString(
																hexstr.length() / 2,
																2);
										dos.write(ByteUtils
												.hexStringToBytes(commend
														+ hexstr));
										System.out.println("发送开始更新固件的命令");
										dos.flush();

									}
									if (mmInStream.available() > 0) {

										byte[] b = new byte[mmInStream
												.available()];
										mmInStream.read(b);
										String data1 = ByteUtils
												.Bytes2HexString(b);

										if (data1
												.contains("414141410E01000100")) {

											bytes = new byte[1000];
											numread = bis.read(bytes);

											// At end of file read returns -1, nothing more is
											// sent, and the loop waits for progress to hit 100.
											if (numread != -1) {
												count = count + numread;

												filecontent = new byte[numread];
												for (int i = 0; i < filecontent.length; i++) {
													filecontent[i] = bytes[i];
												}

												hexstr = ByteUtils
														.Bytes2HexString(filecontent);
												String commend1 = "414141410E00"
														+ ByteUtils
																.intToHexString(
																		hexstr.length() / 2,
																		2);
												dos.write(ByteUtils
														.hexStringToBytes(commend1
																+ hexstr));
												dos.flush();

											}
										}
									}
									// Bytes read over total size, for example 5,000 of 20,000
									// gives 25; it reaches 100 once every byte has been read.
									progress = (int) (((float) count / sumlength) * 100);
									// 更新进度
									publishProgress(progress);
									// On the first 100 the finish command is written and the loop
									// stops.
									if ((progress == 100) && !isSend) {

										if (dos != null) {
											System.out.println("发送固件更新完成的命令");
											byte[] updataBytes1 = ByteUtils
													.hexStringToBytes("414141410F000000");
											dos.write(updataBytes1);
											dos.flush();
											canceled = true;
										}
										isSend = true;
									}

								} else {
									// If the device flag drops mid-transfer, the failure is
									// reported and the loop ends.
									publishProgress(101);
									Log.i("UpdateDeviceActivity", "设备更新中断开连接");
									canceled = true;
								}
							}
						}
					}
				}
				dos.close();
				bis.close();

			} catch (Exception e) {
				publishProgress(101);
				Log.i("UpdateDeviceActivity", "设备更新中断开连接");
			} finally {
				// Runs on every path, so the socket is always released.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		// 改变progressBar的显示进度，要分情况
		@Override
		protected void onProgressUpdate(Integer... progresses) {
			// At 100 the UI thread also sets canceled and unlocks the list. 101 resets the bar to
			// 0, which allows leaving the screen again.
			if (progresses[0] != 101) {
				bar.setProgress(progresses[0]);
				show_update_info.setText("固件更新中。。已完成" + progresses[0] + "%");
				if (progresses[0] == 100) {
					canceled = true;
					show_update_info.setText("固件更新成功");
					if (once) {
						MyToastInfo.ShowToast(UpdateDeviceActivity.this,
								"固件更新成功");
						once = false;
					}
					lv_device_code.setEnabled(true);
				}
			} else {
				bar.setProgress(0);
				show_update_info.setText("固件更新失败。请检查网络");
				MyToastInfo.ShowToast(UpdateDeviceActivity.this,
						"固件更新失败。请检查网络");
				lv_device_code.setEnabled(true);
			}

			super.onProgressUpdate(progresses);
		}

		// 正常完成调用
		@Override
		protected void onPostExecute(String result) {
			// doInBackground always returns normally, so the button is re-enabled after both
			// success and failure.
			updataBtn.setEnabled(true);
		}

		// 手动调用cancel()时调用
		@Override
		protected void onCancelled() {

			// Returning the bar to 0 lets the back button and back key close the screen again.
			bar.setProgress(0);
		}
	}
}
