/*
 * Lets a user book service days for a region. Both the date range and the selected days default to
 * the 30-day window that starts seven days from today, and the booking is posted to a server. The
 * region and the date range come back through the public setters setLocationData and setTimeData,
 * after the two picker screens opened from onClick return. The date adapter calls back into
 * listOnClic whenever the selection changes, which reprices the booking. The commit button checks
 * login, dates, selected days and region, then sends the booking with Volley. A main-thread
 * Handler shows and hides the progress dialog and, on a 200 reply, the order-detail screen opens.
 */
package net.taltania.imifi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import net.taltania.imifi.activity.SelectCountryActivity;
import net.taltania.imifi.activity.SelectDateActivity;
import net.taltania.imifi.activity.ServiceOrderDetailActivity;
import net.taltania.imifi.adapter.AdapterDate;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.HorizontalListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both button clicks and the date adapter's selection callbacks, so one instance is the
 * listener for the views and for AdapterDate.
 */
public class ScheduleFragment extends Fragment implements View.OnClickListener, ListOnClickListener {
    private CustomProgressDialog pdialog = null;
    private Activity activity = null;
    private HorizontalListView dateListView = null;
    private LinearLayout zoneBtn = null;
    private LinearLayout dateBtn = null;
    private TextView zoneText = null;
    private TextView dateText = null;
    private LayoutInflater inflater = null;
    private AdapterDate adapterDate = null;
    private String cityId = null;
    private String cityName = null;
    private String cityPrice = null;
    private String startTime = null;
    private String endTime = null;
    private TextView cityNameText = null;
    private TextView citypriceText = null;
    private TextView sumPriceText = null;
    private Button commitBtn = null;
    /**
     * Total price as formatted by listOnClic; stays "0" until a region price and a selection have
     * both been applied, and is passed on to the order-detail screen.
     */
    private String summoney = "0";
    /**
     * what codes for the handler below; each is handled only while the hosting activity is alive.
     */
    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_SWITCH_ACTICITY = 3;
    private final int INT_TIME_OUT = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is cached because the handler and the transition calls use it after
        // callbacks, and the handler treats a null value as "do nothing".
        activity = getActivity();
        inflater = LayoutInflater.from(getActivity());
        // initview must run first: initData registers listeners and writes text on the views it
        // looks up.
        initview();
        initData();
    }

    private void initData() {
        zoneBtn.setOnClickListener(this);
        dateBtn.setOnClickListener(this);
        commitBtn.setOnClickListener(this);
        // The default window runs from seven days ahead to 36 days ahead in GMT+8, which is 30
        // inclusive days (days 7 through 36). That is why the adapter is given 30 cells starting
        // at startTime.
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 设置时区
        cd.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        cd.add(Calendar.DATE, 7);
        startTime = sdf.format(cd.getTime());
        cd.add(Calendar.DATE, 29);
        endTime = sdf.format(cd.getTime());
        dateText.setText(startTime + "\n" + endTime);
        if (adapterDate == null) {
            adapterDate = new AdapterDate(getActivity(), startTime, 30, this);
            dateListView.setAdapter(adapterDate);
        } else {
            adapterDate.changeData(startTime, 30);
        }
        // Placeholder labels until a region is chosen; the price stays unknown, so listOnClic
        // refuses to total.
        cityNameText.setText("地区");
        citypriceText.setText("￥--/天");
    }

    private void initview() {
        // Views are looked up through the activity rather than the fragment's own root. This works
        // here because onActivityCreated runs after the layout inflated in onCreateView is
        // attached.
        dateListView = (HorizontalListView) getActivity().findViewById(R.id.schedule_date_list);
        zoneBtn = (LinearLayout) getActivity().findViewById(R.id.schedule_zone_btn);
        dateBtn = (LinearLayout) getActivity().findViewById(R.id.schedule_date_btn);
        zoneText = (TextView) getActivity().findViewById(R.id.schedule_zone_text);
        dateText = (TextView) getActivity().findViewById(R.id.schedule_date_text);
        cityNameText = (TextView) getActivity().findViewById(R.id.imifi_schedule_city_name);
        citypriceText = (TextView) getActivity().findViewById(R.id.imifi_schedule_city_price);
        sumPriceText = (TextView) getActivity().findViewById(R.id.imifi_schedule_city_sumprice);
        commitBtn = (Button) getActivity().findViewById(R.id.imifi_schedule_service_commit_btn);
        allPrice = (TextView) getActivity().findViewById(R.id.mifi_schedule_city_all_sumprice);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.out.println("onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("onDetach()");
    }

    private void setData() {
        if (startTime != null && endTime != null) {
            try {
                // The span is inclusive, so a start and end four days apart give five day cells. A
                // ParseException from bad date text leaves the adapter as it was.
                int days = TimeUtil.daysBetween(startTime, endTime) + 1;
                System.out.println("days-->" + days);
                if (adapterDate == null) {
                    adapterDate = new AdapterDate(getActivity(), startTime, days, this);
                    dateListView.setAdapter(adapterDate);
                } else {
                    adapterDate.changeData(startTime, days);
                }
                // Rebuilding the range clears any previous selection, so the user has to pick days
                // again after changing dates.
                adapterDate.clearList();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.schedule_date_btn:
                Intent ii2 = new Intent(getActivity(), SelectDateActivity.class);
                // The request is started from the activity, not the fragment, so codes 101 and 100
                // come back to the hosting activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(ii2, 101);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.schedule_zone_btn:
                Intent ii = new Intent(getActivity(), SelectCountryActivity.class);
                getActivity().startActivityForResult(ii, 100);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.imifi_schedule_service_commit_btn:
                // Checks run in order (login, then the date range, then at least one selected day,
                // then a non-blank region id), and each failure shows its own toast. If the
                // adapter is null, nothing happens at all.
                if (MyApplication.getInstance().isLogin) {
                    if (startTime != null && endTime != null) {
                        if (adapterDate != null) {
                            List<String> datas = adapterDate.getList();
                            if (datas != null && datas.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                // Joins the selected entries with commas and then drops the final
                                // comma, so ["1","3"] becomes "1,3".
                                for (String position : datas) {
                                    sb.append(position).append(",");
                                }
                                String content = sb.toString();
                                content = content.substring(0, content.length() - 1);
                                if (cityId != null && !cityId.trim().equals("")) {
                                    commitJONByVolley(startTime.trim(), endTime.trim(), content.trim(), cityId);
                                } else {
                                    MyToastInfo.ShowToast(getActivity(), "请选择预约的地区");
                                }
                            } else {
                                MyToastInfo.ShowToast(getActivity(), "请选择预约的时间点");
                            }
                        }
                    } else {
                        MyToastInfo.ShowToast(getActivity(), "请选择时间段");
                    }
                } else {
                    MyToastInfo.ShowToast(getActivity(), "请先登录账户，再预约");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created on the main thread, so the dialog and toasts are always touched on the UI thread.
     * Every case returns early once the activity is gone or finishing, which avoids showing a
     * dialog on a dead window.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (ScheduleFragment.this.activity == null || ScheduleFragment.this.activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (ScheduleFragment.this.activity != null && !ScheduleFragment.this.activity.isFinishing()) {
                        // The dialog is created lazily and reused; the isShowing check keeps
                        // repeated SHOW_DIALOG messages from stacking windows.
                        if (pdialog == null)
                            pdialog = new CustomProgressDialog(ScheduleFragment.this.activity);
                        if (pdialog != null && !pdialog.isShowing()) {
                            pdialog.show();
                        }
                    }
                    break;
                case DISMISS_DIALOG:
                    if (ScheduleFragment.this.activity != null && !ScheduleFragment.this.activity.isFinishing()) {
                        if (pdialog != null && pdialog.isShowing())
                            pdialog.dismiss();
                    }
                    break;
                case INT_GET_INFO_FAILED:
                    // Failure cases post DISMISS_DIALOG instead of dismissing directly, so the
                    // dismissal runs after the toast in queue order.
                    MyToastInfo.ShowToast(ScheduleFragment.this.activity, "无法获取数据");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                case INT_TIME_OUT:
                    MyToastInfo.ShowToast(ScheduleFragment.this.activity, "连接超时！");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Stores the chosen region. Only when the price is non-blank does it update the per-day label
     * and recompute the total through the same path as a date tap. A blank price leaves the
     * previous price label in place.
     */
    public void setLocationData(String id, String name, String price) {
        this.cityId = id;
        this.cityName = name;
        this.cityPrice = price;
        zoneText.setText(cityName);
        cityNameText.setText(cityName);
        if (cityPrice != null && !cityPrice.trim().equals("")) {
            citypriceText.setText("￥" + cityPrice + "/天");
            if (adapterDate != null) {
                listOnClic(R.id.schedule_date_btn, null);
            }
        }
    }

    /**
     * A one-day range shows a single line, otherwise start and end on two lines. setData then
     * resizes the day list to the new range.
     */
    public void setTimeData(String start, String end) {
        this.startTime = start;
        this.endTime = end;
        if (startTime != null && endTime != null) {
            if (startTime.trim().equals(endTime.trim())) {
                dateText.setText(startTime);
            } else {
                dateText.setText(startTime + "\n" + endTime);
            }
        }
        setData();
    }

    private TextView allPrice = null;

    private void commitJONByVolley(String start, String end, String content, String cityId) {
        // The dialog is shown before the request is queued. Both the success and error listeners
        // post DISMISS_DIALOG, so it is always taken down.
        handler.sendEmptyMessage(SHOW_DIALOG);
        Map<String, String> form = new HashMap<String, String>();
        // Dates are converted with TimeUtil.getTime2 before sending. The "str" field packs the
        // region id with the selected days, so region 5 with days "1,3" becomes "id5:[1,3]".
        form.put("begin", TimeUtil.getTime2(start));
        form.put("end", TimeUtil.getTime2(end));
        form.put("str", "id" + cityId + ":[" + content + "]");
        form.put("id", "0");
        form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
        VolleyUtil jsonRequest = new VolleyUtil("https://www.shop.example/app/savepreorder",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                // A Cookie in the body is saved and sent with later requests, as
                                // done below for this one.
                                if (response.has("Cookie")) {
                                    AppUtils.setLocalCookie(ScheduleFragment.this.getActivity(), response.getString("Cookie"));
                                }
                                // Navigation needs code, response.id and response.detail.str all
                                // present. With code 200 it opens the order details, and any other
                                // code toasts the server's str. If a nested field is missing there
                                // is no message: either nothing is shown, or getJSONObject throws
                                // and the exception is only printed.
                                if (response.has("code")) {
                                    int code = response.getInt("code");
                                    JSONObject jsonObject = response.getJSONObject("response");
                                    if (jsonObject.has("id")) {
                                        String id = jsonObject.getString("id");
                                        if (jsonObject.has("detail")) {
                                            JSONObject detailJson = jsonObject.getJSONObject("detail");
                                            if (detailJson.has("str")) {
                                                String str = detailJson.getString("str");
                                                if (code == 200) {
                                                    swtichActivity(id, str);
                                                } else {
                                                    MyToastInfo.ShowToast(getActivity(), str);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            handler.sendEmptyMessage(DISMISS_DIALOG);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                        MyToastInfo.ShowToast(getActivity(), "网络异常，请重新连接");
                    }
                }, form, 1);
        String localCookieStr = AppUtils.getLocalCookie(getActivity());
        // The stored cookie is attached only when non-empty, so the first request goes out without
        // one.
        if (!localCookieStr.equals("")) {
            jsonRequest.setSendCookie(localCookieStr);
        }
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    @Override
    public void listOnClic(int Rid, Object obj) {
        switch (Rid) {
            case R.id.schedule_date_btn:
                System.out.println("this.cityPrice" + cityPrice);
                // Total = per-day price × number of selected days, rounded half-up to two places.
                // For example, a price of "12.5" with 3 days gives 37.5, which the "#.00" pattern
                // shows as "37.50". The discount shown is always 0.0, so the paid amount equals
                // the total.
                if (cityPrice != null && !cityPrice.trim().equals("")) {
                    List<String> datas = adapterDate.getList();
                    int size = datas.size();
                    // A non-numeric price makes parseDouble throw NumberFormatException, which is
                    // not caught here.
                    double singlePrice = Double.parseDouble(cityPrice);
                    BigDecimal one = new BigDecimal(singlePrice);
                    BigDecimal two = new BigDecimal(size);
                    BigDecimal result = one.multiply(two);
                    DecimalFormat df = new DecimalFormat("#.00");
                    double f1 = result.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    summoney = df.format(f1);
                    sumPriceText.setText("合计金额" + summoney + "元，本次优惠" + 0.0 + "元");
                    allPrice.setText("实际付款￥" + summoney + "元");
                } else {
                    MyToastInfo.ShowToast(getActivity(), "请选择地区");
                    return;
                }
                break;

            default:
                break;
        }
    }

    private void swtichActivity(String id, String str) {
        // Opens the order details only if the adapter can give a selected-days string. money
        // carries the whole displayed label, while summoney carries just the formatted number.
        if (adapterDate != null && adapterDate.getListStr() != null) {
            Intent ii = new Intent(getActivity(), ServiceOrderDetailActivity.class);
            ii.putExtra("id", id);
            ii.putExtra("location", zoneText.getText().toString());
            ii.putExtra("days", adapterDate.getListStr());
            ii.putExtra("money", allPrice.getText().toString());
            ii.putExtra("summoney", summoney);
            ii.putExtra("str", str);
            getActivity().startActivity(ii);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }
}
