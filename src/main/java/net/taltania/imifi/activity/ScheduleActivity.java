/*
 * Drives a booking screen where the user picks a region and a window of days, ticks days in a
 * horizontal list, sees a running total, and submits a pre-order. onCreate binds the views, seeds
 * a 30-day window starting seven days ahead and wires the clicks, and every onResume re-fetches
 * the account status and stores the balance in MyApplication. Region and date range come back from
 * SelectCountryActivity and SelectDateActivity through onActivityResult, and each change rebuilds
 * the AdapterDate or recomputes the total. Network calls post SHOW_DIALOG and DISMISS_DIALOG to
 * the shared handler around the progress dialog, and a cookie from each response is saved and
 * replayed on later requests. A successful submission opens ServiceOrderDetailActivity with the
 * server's order data.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterDate;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.HorizontalListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预定页面
 * 
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener,
        ListOnClickListener {

    /**
     * Action bar views; myfinish sets these four to null before finishing.
     */
    private RelativeLayout actionbarLayout = null;
    private ImageButton backBtn = null;
    private Button saveBtn = null;
    private TextView titleText = null;
    /**
     * Created lazily by the handler's SHOW_DIALOG case and reused for every later request.
     */
    private CustomProgressDialog pdialog = null;

    private HorizontalListView dateListView = null;
    private LinearLayout zoneBtn = null;
    private LinearLayout dateBtn = null;
    private TextView zoneText = null;
    private TextView dateText = null;
    private LayoutInflater inflater = null;
    /**
     * Holds the visible day cells and the user's selected days; initDate creates it with this
     * activity as its click listener, so it is already set whenever listOnClic is called back.
     */
    private AdapterDate adapterDate = null;

    /**
     * Region id, name and per-day price from SelectCountryActivity; cityPrice stays null until a
     * region is chosen, and listOnClic relies on that to ask for a region first.
     */
    private String cityId = null;
    private String cityName = null;
    private String cityPrice = null;
    /**
     * Window bounds as yyyy-MM-dd strings, first set by initDate and then replaced by setTimeData.
     */
    private String startTime = null;
    private String endTime = null;
    private TextView cityNameText = null;
    private TextView citypriceText = null;
    private TextView sumPriceText = null;
    private Button commitBtn = null;
    /**
     * Last computed total, formatted to two decimals; it stays "0" until a region price and a
     * selection produce a value.
     */
    private String summoney = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_layout);
        initView();
        initDate();
        setClickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        statusJSONByVolley();
    }

    /**
     * 请求登录用户资金信息
     */
    private void statusJSONByVolley() {
        handler.sendEmptyMessage(SHOW_DIALOG);
        Map<String, String> form = new HashMap<String, String>();
        // The form carries only the authorize id; VolleyUtil receives it together with the
        // trailing argument 1, whereas the order request passes null and 0.
        form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
        VolleyUtil jsonRequest = new VolleyUtil("https://api.service.example/app/getuserstatus",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("response=" + response);
                        if (response != null && response.has("code")) {
                            try {
                                // A Cookie field in the body replaces the stored cookie, so the
                                // next request sends it back.
                                if (response.has("Cookie")) {
                                    AppUtils.setLocalCookie(
                                            ScheduleActivity.this,
                                            response.getString("Cookie"));
                                }
                                if (response.getInt("code") == 200) {
                                    JSONObject userResponse = response
                                            .getJSONObject("response");
                                    if (userResponse != null) {
                                        // The inner response object is mapped onto UserData by
                                        // JsonUtil, and only a non-null result reaches setData.
                                        UserData user = JsonUtil
                                                .createJsonBean(userResponse
                                                        .toString(),
                                                        UserData.class);

                                        if (user != null) {
                                            setData(user);
                                        }
                                    }
                                } else {
                                    handler.sendEmptyMessage(DISMISS_DIALOG);
                                }
                            } catch (JSONException e) {
                                handler.sendEmptyMessage(DISMISS_DIALOG);
                            }
                        } else {
                            handler.sendEmptyMessage(DISMISS_DIALOG);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                    }
                }, form, 1);
        // The stored cookie is attached only while the activity is still alive; an empty stored
        // value means no cookie is set on the request.
        if (!isFinishing()) {
            // 获取本地的cookie
            String localCookieStr = AppUtils
                    .getLocalCookie(ScheduleActivity.this);
            if (!localCookieStr.equals("")) {
                // 把本地cookie放到请求里
                jsonRequest.setSendCookie(localCookieStr);
            }
            System.out.println("localCookieStr-->" + localCookieStr);
        }
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * 设置用户信息 1、账户余额
     */
    protected void setData(UserData user) {
        handler.sendEmptyMessage(DISMISS_DIALOG);
        if (!isFinishing() && user != null) {

            if (user.getMoney() != null) {
                MyApplication.getInstance().setCurrentMoney(user.getMoney());
                System.out.println("user.getMoney()--->" + user.getMoney());
            }
        }
    }

    private void setClickListener() {
        backBtn.setOnClickListener(this);
    }

    /**
     * 初始日历时间
     */
    private void initDate() {
        // 设置Action_Title
        titleText.setText(getString(R.string.app_schedule_title));
        backBtn.setVisibility(View.VISIBLE);
        saveBtn.setVisibility(View.GONE);
        zoneBtn.setOnClickListener(this);
        dateBtn.setOnClickListener(this);
        commitBtn.setOnClickListener(this);
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The calendar and the formatter both use GMT+8, so the day that is computed and the day
        // that is printed agree whatever the device zone.
        cd.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        // 开始时间为7天后，结束时间再往后29天（共30天）
        cd.add(Calendar.DATE, 7);
        startTime = sdf.format(cd.getTime());

        // Adding 29 more days gives an inclusive window of 30 days, from day 7 to day 36 counted
        // from today, which matches the 30 passed to the adapter.
        cd.add(Calendar.DATE, 29);
        endTime = sdf.format(cd.getTime());
        dateText.setText(startTime + "\n" + endTime);
        // The adapter is built once; later calls reuse it through changeData.
        if (adapterDate == null) {
            adapterDate = new AdapterDate(this, startTime, 30, this);
            dateListView.setAdapter(adapterDate);
        } else {
            adapterDate.changeData(startTime, 30);
        }
        // Placeholders until a region is chosen; the price keeps the dashes because cityPrice is
        // still null.
        cityNameText.setText("地区");
        citypriceText.setText("￥--/天");
    }

    /**
     * Shows the payable amount; it is set together with sumPriceText each time the total is
     * recomputed.
     */
    private TextView allPrice = null;

    private void initView() {
        actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_schedule_action_bar);
        backBtn = (ImageButton) actionbarLayout
                .findViewById(R.id.imifi_back_btn);
        saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
        titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
        dateListView = (HorizontalListView) findViewById(R.id.schedule_date_list);
        zoneBtn = (LinearLayout) findViewById(R.id.schedule_zone_btn);
        dateBtn = (LinearLayout) findViewById(R.id.schedule_date_btn);
        zoneText = (TextView) findViewById(R.id.schedule_zone_text);
        dateText = (TextView) findViewById(R.id.schedule_date_text);
        cityNameText = (TextView) findViewById(R.id.imifi_schedule_city_name);
        citypriceText = (TextView) findViewById(R.id.imifi_schedule_city_price);
        sumPriceText = (TextView) findViewById(R.id.imifi_schedule_city_sumprice);
        commitBtn = (Button) findViewById(R.id.imifi_schedule_service_commit_btn);
        allPrice = (TextView) findViewById(R.id.mifi_schedule_city_all_sumprice);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // getString with a default turns a missing extra into an empty string, which the
                // length checks below then reject.
                String id = data.getExtras().getString("id", "");
                String name = data.getExtras().getString("name", "");
                String price = data.getExtras().getString("price", "");
                if (id.length() > 0 && name.length() > 0 && price.length() > 0) {
                    setLocationData(id, name, price);
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                String start = data.getExtras().getString("start", "");
                String end = data.getExtras().getString("end", "");
                setTimeData(start, end);
            }
        }
    }

    /**
     * 设置时间
     */
    private void setData() {

        if (startTime != null && endTime != null) {
            try {
                int days = TimeUtil.daysBetween(startTime, endTime) + 1;
                System.out.println("days-->" + days);
                if (adapterDate == null) {
                    adapterDate = new AdapterDate(this, startTime, days, this);
                    dateListView.setAdapter(adapterDate);
                } else {
                    adapterDate.changeData(startTime, days);
                }
                // 当确定好时间后需要 清空选择的时间点
                adapterDate.clearList();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The price is displayed only when it is non-blank, but the total below parses it
     * unconditionally, so a non-numeric price throws NumberFormatException. onActivityResult only
     * passes non-empty values.
     */
    public void setLocationData(String id, String name, String price) {
        cityId = id;
        cityName = name;
        cityPrice = price;
        zoneText.setText(cityName);
        // 计算总金额
        cityNameText.setText(cityName);
        if (cityPrice != null && !cityPrice.trim().equals("")) {
            citypriceText.setText("￥" + cityPrice + "/天");
        }
        if (adapterDate != null) {
            List<String> datas = adapterDate.getList();
            int size = datas.size();
            // The total is the price times the number of selected days, rounded half-up to two
            // places (mode 4 is BigDecimal.ROUND_HALF_UP). A price of 25.5 with 3 days gives
            // 76.50. The #.00 pattern drops the leading zero, so a price of 0.5 for one day shows
            // as .50.
            double singlePrice = Double.parseDouble(cityPrice);
            BigDecimal one = new BigDecimal(singlePrice);
            BigDecimal two = new BigDecimal(size);
            BigDecimal result = one.multiply(two);// 相乘
            DecimalFormat df = new DecimalFormat("#.00");
            double f1 = result.setScale(2, 4).doubleValue();
            summoney = df.format(f1);
            sumPriceText.setText("合计金额" + summoney + "元，本次优惠" + 0.00 + "元");
            allPrice.setText("实际付款￥" + summoney + "元");
        }
    }

    /**
     * A single-day window is shown on one line and a range on two; setData then resizes the list
     * and clears the selection.
     */
    public void setTimeData(String start, String end) {
        startTime = start;
        endTime = end;
        if (startTime != null && endTime != null) {
            if (startTime.trim().equals(endTime.trim())) {
                dateText.setText(startTime);
            } else {
                dateText.setText(startTime + "\n" + endTime);
            }
        }
        setData();
    }

    @Override
    public void onClick(View v) {
        Intent ii = null;
        List<String> datas = null;
        StringBuilder sb = null;
        String content = "";
        switch (v.getId()) {
        case R.id.imifi_back_btn:
            myfinish();
            break;
        case R.id.schedule_zone_btn: {
            ii = new Intent(this, SelectCountryActivity.class);
            // Request codes 100 and 101 route each picker's result to the matching branch of
            // onActivityResult.
            startActivityForResult(ii, 100);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
            break;
        case R.id.schedule_date_btn:
            ii = new Intent(this, SelectDateActivity.class);
            startActivityForResult(ii, 101);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            break;
        case R.id.imifi_schedule_service_commit_btn:
            // 确定预约
            if (MyApplication.getInstance().isLogin) {

                if (startTime != null && endTime != null) {
                    if (adapterDate != null) {
                        datas = adapterDate.getList();
                        if (datas != null && datas.size() > 0) {
                            sb = new StringBuilder();
                            // Selected entries are joined with commas and the trailing comma is
                            // cut off, so entries "3" and "5" become 3,5.
                            for (String postion : datas) {
                                sb.append(postion).append(",");
                            }
                            content = sb.toString();
                            content = content
                                    .substring(0, content.length() - 1);
                            // 请求网络
                            if (cityId != null && !cityId.trim().equals("")) {
                                commitJONByVolley(startTime.trim(),
                                        endTime.trim(), content.trim(), cityId);
                            } else {
                                MyToastInfo.ShowToast(this, "请选择预约的地区");
                            }

                        } else {
                            MyToastInfo.ShowToast(this, "请选择预约的时间点");
                        }
                    }
                } else {
                    MyToastInfo.ShowToast(this, "请选择时间段");
                }
            } else {
                MyToastInfo.ShowToast(this, "请先登录账户，再预约");
            }

            break;
        }
    }

    /**
     * Sends the order as query parameters with no form body. The str parameter packs the region
     * and the days as id, the region id, then the day list in brackets: region 12 with days 3,5
     * gives id12:[3,5]. Both dates pass through TimeUtil.getTime2 before being appended, and id is
     * always sent as 0.
     */
    private void commitJONByVolley(String start, String end, String content,
            String cityId) {
        handler.sendEmptyMessage(SHOW_DIALOG);
        String url = "https://api.service.example/app/savepreorder?authorize_id="
                + MyApplication.getInstance().getAuthorize_id() + "&begin="
                + TimeUtil.getTime2(start) + "&end=" + TimeUtil.getTime2(end)
                + "&str=id" + cityId + ":[" + content + "]&id=0";
        VolleyUtil jsonRequest = new VolleyUtil(url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("response=" + response);
                        if (response != null) {
                            try {
                                if (response.has("Cookie")) {
                                    AppUtils.setLocalCookie(
                                            ScheduleActivity.this,
                                            response.getString("Cookie"));
                                }
                                // Success needs both the outer and the inner code to be 200. The
                                // order id, server money, detail str and detail id are then read,
                                // and navigation happens only if the id and str are non-empty.
                                if (response.has("code")
                                        && response.getInt("code") == 200) {
                                    JSONObject res = response
                                            .getJSONObject("response");
                                    if (res != null
                                            && res.has("code")
                                            && res.getInt("code") == 200) {
                                        String id = res.getString("id");
                                        String money = res.getString("money");
                                        JSONObject detailJson = res
                                                .getJSONObject("detail");
                                        String str = detailJson.getString("str");
                                        int detail_id = detailJson.getInt("id");
                                        if (id != null && !id.isEmpty()
                                                && str != null
                                                && !str.isEmpty()) {
                                            swtichActivity(id, money, str,
                                                    detail_id);
                                        }
                                    } else if (res != null && res.has("code")
                                            && res.getInt("code") == 404
                                            && res.has("detail")) {
                                        // An inner 404 carries its message in detail.str, which is
                                        // shown as a toast.
                                        JSONObject detail = res
                                                .getJSONObject("detail");
                                        if (detail.has("str")) {
                                            MyToastInfo.ShowToast(
                                                    ScheduleActivity.this,
                                                    detail.getString("str"));
                                        }
                                    }
                                } else if (response.has("code")
                                        && response.getInt("code") == 404
                                        && response.has("response")) {
                                    // An outer 404 carries its message in response.detail.str,
                                    // while an outer 500 carries it in message.
                                    JSONObject res = response
                                            .getJSONObject("response");
                                    if (res != null && res.has("detail")) {
                                        JSONObject detail = res
                                                .getJSONObject("detail");
                                        MyToastInfo.ShowToast(
                                                ScheduleActivity.this,
                                                detail.getString("str"));
                                    }
                                } else if (response != null
                                        && response.has("code")
                                        && response.getInt("code") == 500
                                        && response.has("message")) {
                                    MyToastInfo.ShowToast(
                                            ScheduleActivity.this,
                                            response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block dismisses the dialog for every non-null
                                // response, including when a missing field throws JSONException.
                                handler.sendEmptyMessage(DISMISS_DIALOG);
                            }
                        } else {
                            handler.sendEmptyMessage(DISMISS_DIALOG);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Transport failures close the dialog and show a network error toast.
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                        MyToastInfo.ShowToast(ScheduleActivity.this, "网络异常，请重新连接");
                    }
                }, null, 0);
        String localCookieStr = AppUtils.getLocalCookie(ScheduleActivity.this);
        if (!localCookieStr.equals("")) {
            jsonRequest.setSendCookie(localCookieStr);
        }
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);

    }

    /**
     * Finishes with the reverse slide animation, mirroring the forward slide used to open the
     * pickers; System.gc only requests a collection.
     */
    private void myfinish() {
        actionbarLayout = null;
        backBtn = null;
        saveBtn = null;
        titleText = null;
        finish();
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        System.gc();
    }

    /**
     * 跳转和传递参数
     */
    private void swtichActivity(String id, String money, String str,
            int detail_id) {
        // Does nothing when the adapter has no selected-day string. The order screen receives the
        // server's money under both money and summoney, not the locally computed summoney, along
        // with the region name as displayed and the adapter's day string.
        if (adapterDate == null || adapterDate.getListStr() == null) {
            return;
        }
        Intent ii = new Intent(this, ServiceOrderDetailActivity.class);
        ii.putExtra("id", id);
        ii.putExtra("location", zoneText.getText().toString());
        ii.putExtra("days", adapterDate.getListStr());
        ii.putExtra("money", money);
        ii.putExtra("summoney", money);
        ii.putExtra("str", str);
        ii.putExtra("detail_id", detail_id);
        startActivity(ii);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Message codes for handler; in this class only SHOW_DIALOG and DISMISS_DIALOG are ever
     * posted.
     */
    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_SWITCH_ACTICITY = 3;
    private final int INT_TIME_OUT = 4;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_DIALOG:
                // Skipped while finishing. The dialog is created once and is not shown a second
                // time while it is already visible.
                if (!isFinishing()) {
                    if (pdialog == null) {
                        pdialog = new CustomProgressDialog(
                                ScheduleActivity.this);
                    }
                    if (pdialog != null && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                }
                break;

            case DISMISS_DIALOG:
                // The isShowing check makes repeated DISMISS_DIALOG posts do nothing after the
                // first one.
                if (!isFinishing() && pdialog != null && pdialog.isShowing() ) {
                    pdialog.dismiss();
                }
                break;

            // Both failure codes show a toast and then queue a separate DISMISS_DIALOG instead of
            // dismissing inline.
            case INT_GET_INFO_FAILED:
                MyToastInfo.ShowToast(ScheduleActivity.this, "无法获取数据");
                handler.sendEmptyMessage(DISMISS_DIALOG);
                break;

            case INT_SWITCH_ACTICITY:

                break;

            case INT_TIME_OUT:
                MyToastInfo.ShowToast(ScheduleActivity.this, "连接超时！");
                handler.sendEmptyMessage(DISMISS_DIALOG);
                break;
            }
        }

    };

    @Override
    public void listOnClic(int Rid, Object obj) {
        switch (Rid) {
        case R.id.schedule_date_btn:
            System.out.println("this.cityPrice" + cityPrice);
            if (cityPrice != null) {
                List<String> datas = adapterDate.getList();
                // With a price of 10 and no days selected, the product is 0 and the #.00 pattern
                // shows it as .00.
                int size = datas.size();
                double singlePrice = Double.parseDouble(cityPrice);
                BigDecimal one = new BigDecimal(singlePrice);
                BigDecimal two = new BigDecimal(size);
                BigDecimal result = one.multiply(two);// 相乘
                DecimalFormat df = new DecimalFormat("#.00");
                double f1 = result.setScale(2, 4).doubleValue();
                summoney = df.format(f1);
                sumPriceText.setText("合计金额" + summoney + "元，本次优惠" + 0.00 + "元");
                allPrice.setText("实际付款￥" + summoney + "元");
            } else {
                MyToastInfo.ShowToast(this, "请选择地区");
            }
            break;

        }
    }
}
