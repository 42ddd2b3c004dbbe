/*
 * Lets the user create or edit a reservation with a start and end date, a country picked by
 * operator code, phone and data toggles and a device picked in one of two modes, then posts it or
 * deletes it over HTTP through Volley. onCreate binds the views, then fills them from a passed
 * Reservation parcelable (edit mode, which also shows the delete button) or sets defaults, then
 * attaches the switch listeners. onClick routes the taps and onActivityResult takes the results of
 * the country and device pickers. The fields begin, end, opscode, phone, data and imsi are the
 * shared form state that the save action posts. Submitting and deleting each run through an
 * AsyncTask that detaches the button's listener and shows a progress dialog via the Handler; the
 * Volley callbacks reattach the listener and dismiss the dialog.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.Reservation;
import net.taltania.imifi.model.State;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.WiperSwitch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * @Title: ReservationActicvity.java
 * @Description: 预约申请界面
 */
public class ReservationActicvity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Progress dialog the handler creates on the first SHOW_DIALOG and reuses after that;
	 * onDestroy dismisses it if it is still showing.
	 */
	private CustomProgressDialog pdialog = null;
	private LinearLayout beginLayout = null;
	private LinearLayout endLayout = null;
	private LinearLayout stateLayout = null;
	private TextView stateText = null;

	private LinearLayout boxLayout = null;
	private LinearLayout normalLayout = null;
	private TextView boxTipsText = null;
	private TextView normalTipsText = null;
	private TextView boxText = null;
	private TextView normalText = null;

	private WiperSwitch phoneWiper = null;
	private WiperSwitch dataWiper = null;
	private TextView beginTextView = null;
	private TextView endText = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private Button deleteBtn = null;

	/**
	 * Start and end as values from TimeUtil.getTime4; zero means not chosen, which the
	 * device-picker branches of onClick check before opening.
	 */
	private long begin;
	private long end;
	/**
	 * Flags posted as "phone" and "data": 1 when the matching switch is on, 0 when it is off.
	 */
	private int phone = 0;
	private int data = 0;
	/**
	 * Operator code of the chosen country. It stays null until the country picker returns or edit
	 * mode finds a match, and save and the device pickers refuse to go on while it is null.
	 */
	private String opscode;
	/**
	 * Tells the shared date dialog which date to write: 1 for begin, any other value for end.
	 * onClick sets it just before showing the dialog.
	 */
	private int type = 1;
	/**
	 * Date picker of the dialog's current content; it is looked up again each time the dialog is
	 * shown because the content view is set anew.
	 */
	private DatePicker picker = null;
	private AlertDialog dialog = null;
	private Display display = null;
	@SuppressWarnings("deprecation")
	private WindowManager windowManager = null;
	/**
	 * Device identifier taken from the reservation being edited or returned by SelectPhoneActivity
	 * as "misi". It is posted as imsi3g, and string concatenation turns a null into the text
	 * "null".
	 */
	private String imsi = null;
	/**
	 * Message codes the handler switches on: show the progress dialog, dismiss it, or toast a
	 * timeout and then dismiss.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_TIME_OUT = 2;
	/**
	 * Reservation passed in the intent; non-null means edit mode, which shows the delete button,
	 * selects the update URL and adds the id to the form.
	 */
	private Reservation reservation = null;
	/**
	 * Copied from the reservation in edit mode, -1 when creating.
	 */
	private int reservationId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservation_layout);
		// Views must be bound before initData fills them and before addListener attaches to the
		// switches, or those calls would hit null fields.
		initview();
		initData();
		addListener();
	}

	private void addListener() {
		// Keeps phone in step with the switch: the callback applies the new state to the switch
		// again and stores 1 or 0.
		phoneWiper.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				phoneWiper.setChecked(checkState);
				if (checkState) {
					phone = 1;
				} else {
					phone = 0;
				}
			}

		});
		// Same pattern for the data flag.
		dataWiper.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				dataWiper.setChecked(checkState);
				if (checkState) {
					data = 1;
				} else {
					data = 0;
				}
			}
		});
	}

	private void initData() {
		titleText.setText("高级服务设置");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText("添加");
		beginLayout.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		endLayout.setOnClickListener(this);
		stateLayout.setOnClickListener(this);
		boxLayout.setOnClickListener(this);
		normalLayout.setOnClickListener(this);
		dataWiper.setChecked(false);
		phoneWiper.setChecked(false);
		saveBtn.setOnClickListener(this);
		// The reservation extra decides the mode; when it is absent the form defaults to data on
		// and phone off.
		reservation = (Reservation) getIntent().getParcelableExtra(
				"reservation");
		if (reservation != null) {
			// 说明是修改预约
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setText("删除");
			deleteBtn.setOnClickListener(this);
			reservationId = reservation.getId();
			begin = reservation.getBegin();
			// Stored timestamps are shown as text; save later parses the begin and end text again
			// with TimeUtil.getTime4 rather than using these fields.
			String beignChar = TimeUtil.TimeStamp2Date(begin);
			beginTextView.setText(beignChar);
			end = reservation.getEnd();
			String endChar = TimeUtil.TimeStamp2Date(end);
			endText.setText(endChar);
			if (reservation.getImsi() != null) {
				imsi = reservation.getImsi();
			}
			if (reservation.getPhone() == 1) {
				phoneWiper.setChecked(true);
				phone = 1;
			} else {
				phoneWiper.setChecked(false);
				phone = 0;
			}
			if (reservation.getData() == 1) {
				dataWiper.setChecked(true);
				data = 1;
			} else {
				dataWiper.setChecked(false);
				data = 0;
			}
			// Reads the locally stored "states" JSON and scans for the entry whose ops_code equals
			// the reservation's, compared as strings. opscode is set only on a match, so a missing
			// file or no match leaves save blocked until a country is chosen.
			String res = ReadFile.getFile("states");
			System.out.println("res-->" + res);
			if (res != null) {
				List<State> states = JsonUtil.createJsonToListBean(res,
						State.class);
				if (states != null) {
					for (State state : states) {
						// 根据ops_code查找国家名称
						if (state.getOps_code().equals("" + reservation.getOps_code())) {
							stateText.setText(state.getZh_name());
							opscode = "" + reservation.getOps_code();
							break;
						}
					}
				}
			}
		} else {
			// New reservation: data on, phone off; phone keeps its initial 0.
			dataWiper.setChecked(true);
			phoneWiper.setChecked(false);
			data = 1;
		}
	}

	private void initview() {
		// The back button, save and delete buttons and the title are looked up inside the
		// action-bar layout; the rest come from the activity content.
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_reservation_item_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		deleteBtn = (Button) actionbarLayout.findViewById(R.id.title_right_detlet_btn);
		beginLayout = (LinearLayout) findViewById(R.id.imifi_reservation_item_begin_layout);
		endLayout = (LinearLayout) findViewById(R.id.imifi_reservation_item_end_layout);
		stateLayout = (LinearLayout) findViewById(R.id.imifi_reservation_item_state_layout);
		normalLayout = (LinearLayout) findViewById(R.id.imifi_reservation_item_normal_layout);
		boxLayout = (LinearLayout) findViewById(R.id.imifi_reservation_item_box_layout);
		normalTipsText = (TextView) findViewById(R.id.imifi_reservation_item_normal_tips);
		boxTipsText = (TextView) findViewById(R.id.imifi_reservation_item_box_tips);
		normalText = (TextView) findViewById(R.id.imifi_reservation_item_normal_text);
		boxText = (TextView) findViewById(R.id.imifi_reservation_item_box_text);
		phoneWiper = (WiperSwitch) findViewById(R.id.imifi_reservation_item_phone_switch);
		dataWiper = (WiperSwitch) findViewById(R.id.imifi_reservation_item_data_switch);
		beginTextView = (TextView) findViewById(R.id.imifi_reservation_item_begin_text);
		endText = (TextView) findViewById(R.id.imifi_reservation_item_end_text);
		stateText = (TextView) findViewById(R.id.imifi_reservation_item_state_text);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed first.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Used by the back button, the back key and both success callbacks. Because saveBtn is cleared
	 * here, the submit callback's finally block, which runs after this on success, skips
	 * re-binding it.
	 */
	private void myfinish() {
		beginLayout = null;
		endLayout = null;
		stateText = null;
		phoneWiper = null;
		dataWiper = null;
		beginTextView = null;
		endText = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		// Slide-out animation that mirrors the in_from_right/out_to_left used when the pickers are
		// opened.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			// Save reads both dates from the displayed text, so dates from edit mode and from the
			// dialog go through the same parsing.
			String beginStr = beginTextView.getText().toString();
			if (beginStr != null) {
				begin = TimeUtil.getTime4(beginStr);
			} else {
				begin = 0;
			}

			String endStr = endText.getText().toString();
			if (endStr != null) {
				end = TimeUtil.getTime4(endStr);
			} else {
				end = 0;
			}
			// Dates are checked before the country: begin must be strictly less than end, so
			// picking the same day for both yields equal values and is rejected.
			if (begin >= end) {
				MyToastInfo.ShowToast(this, "开始时间必须要小于结束时间");
			} else if (opscode == null) {
				MyToastInfo.ShowToast(this, "请先选择国家");
			} else {
				new CommitTask().execute();
			}
			break;
		// Delete acts only in edit mode, which is also the only mode that shows the button.
		case R.id.title_right_detlet_btn:
			if (reservation != null) {
				// 那就是需要删除预约信息了
				new DeleteTask().execute();
			}
			break;
		case R.id.imifi_reservation_item_begin_layout:
			// type tells the confirm branch below which field to fill.
			type = 1;
			showUserIconDialogView();
			break;
		case R.id.imifi_reservation_item_end_layout:
			type = 2;
			showUserIconDialogView();
			break;
		case R.id.imifi_reservation_item_state_layout:
			// Request codes 108, 109 and 110 each tie a picker to its branch in onActivityResult.
			Intent ii1 = new Intent(this, SelectStateActivity.class);
			startActivityForResult(ii1, 108);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_reservation_item_box_layout:
			// The two device branches differ only in the type extra (2 here, 1 for normal) and the
			// request code; both need dates and a country first because these are passed to the
			// picker.
			if (begin == 0) {
				MyToastInfo.ShowToast(this, "请先选择开始时间");
			} else if (end == 0) {
				MyToastInfo.ShowToast(this, "请先选择结束时间");
			} else if (opscode == null) {
				MyToastInfo.ShowToast(this, "请先选择国家");
			} else {
				Intent ii3 = new Intent(this, SelectPhoneActivity.class);
				ii3.putExtra("opscode", opscode);
				ii3.putExtra("begin", begin);
				ii3.putExtra("end", end);
				ii3.putExtra("type", 2);
				startActivityForResult(ii3, 110);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.imifi_reservation_item_normal_layout:
			if (begin == 0) {
				MyToastInfo.ShowToast(this, "请先选择开始时间");
			} else if (end == 0) {
				MyToastInfo.ShowToast(this, "请先选择结束时间");
			} else if (opscode == null) {
				MyToastInfo.ShowToast(this, "请先选择国家");
			} else {
				Intent ii2 = new Intent(this, SelectPhoneActivity.class);
				ii2.putExtra("opscode", opscode);
				ii2.putExtra("begin", begin);
				ii2.putExtra("end", end);
				ii2.putExtra("type", 1);
				startActivityForResult(ii2, 109);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		// The date dialog's cancel and confirm buttons reach this method because
		// showUserIconDialogView registers the activity as their listener.
		case R.id.dialog_date_cancel:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		case R.id.dialog_date_positive:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (picker != null) {
				int y = picker.getYear();
				// DatePicker months are zero-based, hence the +1; month and day are then padded to
				// two digits, so month index 2 becomes 03 and day 5 becomes 05.
				int m = picker.getMonth() + 1;
				int d = picker.getDayOfMonth();
				String month = null;
				String day = null;
				System.out.println("y:" + y + " m:" + m + " d:" + d);
				if (m < 10) {
					month = "0" + m;
				} else {
					month = m + "";
				}
				if (d < 10) {
					day = "0" + d;
				} else {
					day = d + "";
				}
				String birthday;
				// The year-month-day text with its unit characters is both shown and parsed by
				// TimeUtil.getTime4 into the stored value.
				birthday = y + "年" + month + "月" + day + "日";
				if (type == 1) {
					begin = TimeUtil.getTime4(birthday);
					beginTextView.setText(birthday);
				} else {
					end = TimeUtil.getTime4(birthday);
					endText.setText(birthday);
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through myfinish so the cleanup and exit animation match the back
		// button; returning true stops the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * <p>
	 * @Title: showUserIconDialogView
	 * @Description: 显示日期选择套件
	 */
	private void showUserIconDialogView() {
		// The dialog is built once and reused, but its layout is set on every show, so the buttons
		// and the picker are looked up again each time.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this,
					R.style.Dialog_Translucent_NoTitle).create();
		}
		dialog.show();
		Window window = dialog.getWindow();
		// 设置布局
		window.setContentView(R.layout.dialog_date_picker);
		Button cancelBtn = (Button) window.findViewById(R.id.dialog_date_cancel);
		Button positiveBtn = (Button) window
				.findViewById(R.id.dialog_date_positive);
		picker = (DatePicker) window.findViewById(R.id.dialog_date_picker);
		// Blocking descendant focus keeps the picker's inner fields from taking focus, so values
		// change only through the picker's own controls.
		picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Calendar calendar = Calendar.getInstance();
		picker.updateDate(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		cancelBtn.setOnClickListener(this);
		positiveBtn.setOnClickListener(this);
		// 设置窗口位置
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		// 设置窗口大小
		if (windowManager == null) {
			windowManager = getWindowManager();
		}
		if (display == null) {
			display = windowManager.getDefaultDisplay();
		}
		// The dialog sits at the bottom and is stretched to the full display width.
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = display.getWidth();
		window.setAttributes(p);
		// 不允许选择今天之前的日期
		picker.init(calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (isDateBefore(view)) {
							Calendar mCalendar = Calendar.getInstance();
							view.init(
									mCalendar.get(Calendar.YEAR),
									mCalendar.get(Calendar.MONTH),
									mCalendar.get(Calendar.DAY_OF_MONTH),
									this);
						}
					}

					// Builds a calendar at midnight of the picked day and compares it with the
					// current instant. At 10:00, picking yesterday gives yesterday 00:00, which is
					// earlier, so the picker snaps back. Today at 00:00 also counts as earlier,
					// but resetting it to today changes nothing.
					private boolean isDateBefore(DatePicker tempView) {
						Calendar mCalendar = Calendar.getInstance();
						Calendar tempCalendar = Calendar.getInstance();
						tempCalendar.set(tempView.getYear(),tempView.getMonth(),tempView.getDayOfMonth(), 0, 0, 0);
						return tempCalendar.before(mCalendar);
					}
				});
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code maps to one picker; results are ignored unless the picker returned
		// RESULT_OK.
		if (requestCode == 108) {
			// 说明是选择了国家
			if (resultCode == RESULT_OK) {
				// With the default argument, a missing opscode extra gives an empty string, which
				// passes the null checks on save.
				String state = data.getExtras().getString("state", "");
				opscode = data.getExtras().getString("opscode", "");
				if (state != null) {
					stateText.setText(state);
				}
			}
		} else if (requestCode == 109) {
			if (resultCode == RESULT_OK) {
				// The normal and box choices exclude each other: taking one clears the other's
				// text and overwrites imsi, so the last pick is what gets posted.
				imsi = data.getExtras().getString("misi", "");
				String normalPhone = data.getExtras().getString("phone", "");
				if (normalPhone != null) {
					normalText.setText(normalPhone);
				}
				boxText.setText("");
			}
		} else if (requestCode == 110) {
			if (resultCode == RESULT_OK) {
				imsi = data.getExtras().getString("misi", "");
				String boxPhone = data.getExtras().getString("phone", "");
				if (boxPhone != null) {
					boxText.setText(boxPhone);
				}
				normalText.setText("");
			}
		}
	}

	/**
	 * The background step only queues the Volley request. onPostExecute does nothing because the
	 * outcome arrives in the Volley listeners, which restore the button and dismiss the dialog.
	 */
	class CommitTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Detaching the save listener stops repeat submits while a request is pending.
			saveBtn.setOnClickListener(null);
			handler.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		protected String doInBackground(String... pr) {
			commitJONByVolley();
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			// 按钮与进度框在请求返回后恢复
		}
	}

	/**
	 * Mirrors CommitTask for deletion, with the delete button detached until the response arrives.
	 */
	class DeleteTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			deleteBtn.setOnClickListener(null);
			handler.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		protected String doInBackground(String... pr) {
			DeleteJONByVolley();
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			// 按钮与进度框在请求返回后恢复
		}
	}

	/**
	 * Created without a looper argument, so it runs on the thread that built the activity.
	 * Messages are ignored once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ReservationActicvity.this == null
					|| ReservationActicvity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (ReservationActicvity.this != null
						&& !ReservationActicvity.this.isFinishing()) {
					// Built on the first show and reused for later requests.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(
								ReservationActicvity.this);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (ReservationActicvity.this != null
						&& !ReservationActicvity.this.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(ReservationActicvity.this, "连接超时！");
				// A timeout toasts first and then queues a separate dismiss message.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		}
	};

	/**
	 * <p>
	 * @Title: commitJONByVolley
	 * @Description: 提交添加预约
	 */
	private void commitJONByVolley() {
		// Builds the POST form from the shared fields, with every value as a string. The country's
		// opscode is sent as habitId and note is always "ok".
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", ""
				+ MyApplication.getInstance().getAuthorize_id());
		form.put("begin", begin + "");
		form.put("end", end + "");
		form.put("userId", "" + MyApplication.getInstance().getUserId());
		form.put("habitId", "" + opscode);
		form.put("phone", "" + phone);
		form.put("data", "" + data);
		form.put("note", "ok");
		form.put("imsi3g", imsi + "");
		String url = null;
		// Edit mode adds the reservation id and posts to the update endpoint; otherwise the create
		// endpoint is used.
		if (reservation != null) {
			form.put("id", "" + reservation.getId());
			url = "https://www.service.example/app/yuding/upd";
		} else {
			url = "https://www.service.example/app/yuding";
		}
		System.out.println(form);
		System.out.println(url);
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						try {
							// Only code 200 counts as success and closes the screen. A response
							// without "code" shows no toast, but the finally block still restores
							// the button and dismisses the dialog.
							if (response != null) {
								if (response.has("code")) {
									int code = response.getInt("code");
									if (code == 200) {
										MyToastInfo.ShowToast(
												ReservationActicvity.this,
												"提交成功");
										myfinish();
									} else {
										MyToastInfo.ShowToast(
												ReservationActicvity.this,
												"提交失败");
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							if (saveBtn != null) {
								saveBtn.setOnClickListener(ReservationActicvity.this);
							}
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					// Network or server failures get a generic toast and the same
					// restore-and-dismiss steps as the success path.
					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(ReservationActicvity.this,
								"网络或者服务器异常");
						if (saveBtn != null) {
							saveBtn.setOnClickListener(ReservationActicvity.this);
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, Request.Method.POST);
		// A stored cookie is attached only when it is non-empty.
		String localCookieStr = AppUtils
				.getLocalCookie(ReservationActicvity.this);
		// 判断是否为空字符串
		if (!localCookieStr.equals("")) {
			// 如果cookie不为空，那就设置发送cookie
			jsonRequest.setSendCookie(localCookieStr);
		}
		System.out.println("localCookieStr set-->" + !localCookieStr.equals(""));
		// Adding the request to the application's queue sends it asynchronously; the listeners
		// above run when it completes.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the reservation extra again each time the screen resumes, so it keeps matching the
		// intent that started the activity.
		reservation = (Reservation) getIntent().getParcelableExtra(
				"reservation");
	}

	/**
	 * <p>
	 * @Title: DeleteJONByVolley
	 * @Description: 删除预约
	 */
	private void DeleteJONByVolley() {
		// Sends only authorize_id and the reservation id; reservation must be non-null, which
		// onClick checks before starting DeleteTask.
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", ""
				+ MyApplication.getInstance().getAuthorize_id());
		form.put("id", reservation.getId() + "");
		String url = "https://www.service.example/app/yuding/del";
		System.out.println(form);
		System.out.println(url);
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						try {
							if (response != null) {
								if (response.has("code")) {
									int code = response.getInt("code");
									// Same response handling as submit. myfinish does not clear
									// deleteBtn, so the finally block reattaches its listener even
									// after a successful delete.
									if (code == 200) {
										MyToastInfo.ShowToast(
												ReservationActicvity.this,
												"删除成功");
										myfinish();
									} else {
										MyToastInfo.ShowToast(
												ReservationActicvity.this,
												"删除失败");
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							if (deleteBtn != null) {
								deleteBtn.setOnClickListener(ReservationActicvity.this);
							}
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(ReservationActicvity.this,
								"网络或者服务器异常");
						if (deleteBtn != null) {
							deleteBtn.setOnClickListener(ReservationActicvity.this);
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, Request.Method.POST);
		// Cookie handling and queueing match commitJONByVolley.
		String localCookieStr = AppUtils
				.getLocalCookie(ReservationActicvity.this);
		// 判断是否为空字符串
		if (!localCookieStr.equals("")) {
			// 如果cookie不为空，那就设置发送cookie
			jsonRequest.setSendCookie(localCookieStr);
		}
		System.out.println("localCookieStr set-->" + !localCookieStr.equals(""));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
}
