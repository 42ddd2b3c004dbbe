/*
 * Lets the user pick a start-to-end date range on a month calendar and returns it to the caller as
 * yyyy-MM-dd strings. onCreate binds the views, initData sets up the title bar, range mode and the
 * current month, and addListener records each range the calendar reports into startTime and
 * endTime. The previous and next buttons page the calendar and rewrite the month header from the
 * string it returns. Confirm accepts the range only when the start date falls after the moment
 * seven days from now; otherwise a one-button dialog explains the rule.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.taltania.imifi.R;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.view.CalendarView;

public class SelectDateActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backBtn = null;
    private Button saveBtn = null;
    private TextView titleText = null;
    private ImageButton imagePreviousButton = null;
    private ImageButton imageNextButton = null;

    private String startTime = null;
    private String endTime = null;

    private TextView dateText = null;
    private CalendarView timeData = null;
    /**
     * Created in initData and shared by the calendar listener and the confirm check, so the stored
     * strings and the parse in onClick use the same pattern.
     */
    private SimpleDateFormat format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_date_layout);

        // Order matters: initData and addListener dereference the views that initview looks up, so
        // calling either one first would throw a NullPointerException.
        initview();
        initData();
        addListener();
    }

    private void addListener() {
        timeData.setOnItemClickListener(new CalendarView.OnItemClickListener() {

            @Override
            public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
                // Only range mode stores dates. A single tap just shows the tapped day in a toast
                // and leaves any earlier range in place.
                if (timeData.isSelectMore()) {
                    Toast.makeText(getApplicationContext(),
                            format.format(selectedStartDate) + "到"
                                    + format.format(selectedEndDate), Toast.LENGTH_SHORT)
                            .show();
                    startTime = format.format(selectedStartDate);
                    endTime = format.format(selectedEndDate);
                } else {
                    Toast.makeText(getApplicationContext(), format.format(downDate),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void initData() {
        saveBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);

        format = new SimpleDateFormat("yyyy-MM-dd");

        titleText.setText("预约时间段");
        saveBtn.setText("确定");

        saveBtn.setOnClickListener(this);
        imagePreviousButton.setOnClickListener(this);
        imageNextButton.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        // Range mode makes the calendar report a start and an end date to the click listener.
        timeData.setSelectMore(true);

        Calendar caldNow = Calendar.getInstance();
        timeData.setCalendarData(caldNow.getTime());

        // The header starts from the current time as formatted by TimeUtil; the paging buttons
        // later replace it.
        Long timeStamp= caldNow.getTimeInMillis();
        String date4 = TimeUtil.TimeStamp2Date4(timeStamp);
        dateText.setText(date4);
    }

    private void initview() {
        RelativeLayout actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_selected_date_bar);

        backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
        saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
        titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);

        imagePreviousButton = (ImageButton) findViewById(R.id.imifi_selected_date_previous_btn);
        imageNextButton = (ImageButton) findViewById(R.id.imifi_selected_date_next_btn);
        timeData = (CalendarView) findViewById(R.id.imifi_selected_date_calendar);
        dateText = (TextView) findViewById(R.id.imifi_selected_date_time_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imifi_back_btn:
                myfinish();
                break;
            case R.id.title_right_btn:
                // The listener sets both fields together, so after any range pick both hold a
                // date.
                if (startTime == null && endTime == null) {
                    MyToastInfo.ShowToast(this, "请选择时间段");
                } else {
                    // the start date has to lie more than a week from now
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
                    calendar.setTimeZone(timeZone);
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    Date date = calendar.getTime();
                    try {
                        // Adds seven days to the current instant and compares it with the start
                        // date parsed at midnight. If now plus seven days lands on day D at 15:00,
                        // a start on day D parses to 00:00 of D. That is not after the limit, so
                        // the dialog opens, while a start on day D+1 is accepted.
                        if (date.before(format.parse(startTime))) {
                            Intent intent = new Intent();
                            if (startTime != null) {
                                intent.putExtra("start", startTime);
                            } else {
                                intent.putExtra("start", "");
                            }
                            if (endTime != null) {
                                intent.putExtra("end", endTime);
                            } else {
                                intent.putExtra("end", "");
                            }
                            setResult(RESULT_OK, intent);
                            myfinish();
                        } else {
                            showAlertDialog();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.imifi_selected_date_previous_btn:
                // The calendar returns the new month as a hyphen-separated string. Its first two
                // parts, year and month, are shown with the Chinese year and month suffixes.
                String clickLeftMonth = timeData.clickLeftMonth();
                String[] clickLeftMlength = clickLeftMonth.split("-");
                dateText.setText(clickLeftMlength[0] + "年" + clickLeftMlength[1] + "月");
                break;
            case R.id.imifi_selected_date_next_btn:
                String clickRightMonth = timeData.clickRightMonth();
                String[] clickRightMonthlength = clickRightMonth.split("-");
                dateText.setText(clickRightMonthlength[0] + "年" + clickRightMonthlength[1] + "月");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key sends it through myfinish, so it gets the same exit animation as
        // the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            myfinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops the view references, then finishes with the left-to-right slide animation and requests
     * a garbage collection; no result is set on this path.
     */
    private void myfinish() {
        backBtn = null;
        saveBtn = null;
        titleText = null;
        imagePreviousButton = null;
        imageNextButton = null;
        dateText = null;
        timeData = null;

        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        System.gc();
    }

    /**
     * The window background is made transparent so only the layout's own drawing shows. The
     * message line is hidden, and the single button only dismisses the dialog, leaving the user on
     * the calendar to choose again.
     */
    private void showAlertDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_single);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_single_title);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_single_message);

        dialogTitle.setText("预约服务时间必须要选择在一周后");
        dialogMessage.setVisibility(View.GONE);

        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_single_cancel);
        cancelBtn.setText("确定");

        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
