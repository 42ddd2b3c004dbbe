/*
 * Shows a list of countries fetched from a remote JSON endpoint and returns the chosen one's id,
 * Chinese name and price to the calling activity. onCreate binds the views, sets up the action
 * bar, then queues a Volley request. The response callback parses the response array into Country
 * objects, caches the raw array through ReadFile and hands the list to setData, which builds or
 * refreshes the adapter. A Handler shows and dismisses the progress dialog around the request. The
 * right title button reads the adapter's selected id, looks it up in the list, sets the result and
 * closes through myfinish.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterSelectedCountry;
import net.taltania.imifi.model.Country;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryActivity extends BaseActivity implements View.OnClickListener {

    private ListView countryListView = null;

    private CustomProgressDialog pdialog = null;

    private RelativeLayout actionbarLayout = null;
    private ImageButton backBtn = null;
    private Button saveBtn = null;
    private TextView titleText = null;

    private List<Country> countrys = null;
    private AdapterSelectedCountry adapterSelectedCountry = null;

    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_SWITCH_ACTICITY = 3;
    private final int INT_TIME_OUT = 4;

    /**
     * Built on the main thread in a field initializer, so it runs its messages on the UI thread,
     * and every dialog change goes through it. Messages that arrive after finishing has begun are
     * dropped by the isFinishing check, so a late network callback cannot show a dialog on a
     * closing screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (SelectCountryActivity.this == null
                    || SelectCountryActivity.this.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case SHOW_DIALOG:
                    if (SelectCountryActivity.this != null
                            && !SelectCountryActivity.this.isFinishing()) {
                        // The dialog is created on first show and reused after that; myfinish sets
                        // it back to null.
                        if (pdialog == null) {
                            pdialog = new CustomProgressDialog(SelectCountryActivity.this);
                        }
                        if (pdialog != null && !pdialog.isShowing()) {
                            pdialog.show();
                        }
                    }
                    break;
                case DISMISS_DIALOG:
                    if (SelectCountryActivity.this != null
                            && !SelectCountryActivity.this.isFinishing()) {
                        if (pdialog != null && pdialog.isShowing()) {
                            pdialog.dismiss();
                        }
                    }
                    break;
                case INT_GET_INFO_FAILED:
                    MyToastInfo.ShowToast(SelectCountryActivity.this, "无法获取数据");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                case INT_SWITCH_ACTICITY:
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    Intent intent = new Intent();
                    intent.setClass(SelectCountryActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
                case INT_TIME_OUT:
                    MyToastInfo.ShowToast(SelectCountryActivity.this, "连接超时！");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_country_layout);

        initview();
        initData();
        getBannerJONByVolley();
    }

    private void initData() {
        backBtn.setVisibility(View.VISIBLE);
        saveBtn.setVisibility(View.VISIBLE);
        titleText.setText("选择国家或者地区");
        saveBtn.setText("确定");
        backBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }

    private void initview() {
        countryListView = (ListView) findViewById(R.id.imifi_secect_country_list_view);
        actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_secect_country_action_bar);
        backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
        saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
        titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
    }

    /**
     * Shows the progress dialog, then queues a request. Both the success and the error callback
     * end by dismissing the dialog, so it stays up only for the request's round trip.
     */
    private void getBannerJONByVolley() {
        handler.sendEmptyMessage(SHOW_DIALOG);
        VolleyUtil jsonRequest = new VolleyUtil("http://api.example/openserprice", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // 解析得到的结果
                System.out.println("response=" + response);
                try {
                    if (response != null) {
                        // The code starts at -1, so a response without a code field counts as a
                        // failure. Only an explicit 200 goes on to parse the list.
                        int code = -1;
                        if (response.has("code")) {
                            code = response.getInt("code");
                        }
                        if (code == 200) {
                            JSONArray countrysResponse = response.getJSONArray("response");

                            // A null conversion result skips both the cache write and setData, so
                            // the list view keeps whatever adapter it already had.
                            countrys = JsonUtil.createJsonToListBean(countrysResponse.toString(), Country.class);
                            if (countrys != null) {
                                // The raw array is saved under the key "countrys" only after it
                                // has parsed into a non-null list.
                                ReadFile.putStr("countrys", countrysResponse.toString());
                                setData();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after a JSONException as well as after success, so a malformed body
                    // still closes the dialog.
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MyToastInfo.ShowToast(SelectCountryActivity.this, "网络或者服务器异常");
                handler.sendEmptyMessage(DISMISS_DIALOG);
            }
        }, null, 0);

        // Each attempt times out after 10 s, and one retry is allowed. Before retrying, Volley
        // grows the timeout by timeout × 1.0, so the retry waits 20 s, about 30 s in all before
        // onErrorResponse runs.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * Guards against a response that lands after the screen began finishing, or after myfinish
     * cleared the list. The first call creates the adapter and attaches it. Later calls pass the
     * new list to changeData instead of replacing the adapter.
     */
    protected void setData() {
        if (SelectCountryActivity.this == null || SelectCountryActivity.this.isFinishing()
                || countrys == null) {
            return;
        }

        if (adapterSelectedCountry == null) {
            adapterSelectedCountry = new AdapterSelectedCountry(this, countrys);
            if (countryListView != null && adapterSelectedCountry != null) {

                countryListView.setAdapter(adapterSelectedCountry);
            }
        } else {
            adapterSelectedCountry.changeData(countrys);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imifi_back_btn:
                myfinish();
                break;
            // When nothing is selected, all three extras go back as empty strings, so the caller
            // still receives RESULT_OK with every key present.
            case R.id.title_right_btn:
                String id = null;
                String name = null;
                String price = null;
                if (adapterSelectedCountry != null) {
                    id = adapterSelectedCountry.getSelectedId();
                }
                if (countrys != null && id != null) {
                    // The loop does not stop at a match, so if two countries share an id, the last
                    // one's name and price are returned.
                    for (Country country : countrys) {
                        if (id.equals(country.getId())) {
                            name = country.getZh_name();
                            price = country.getPrice();
                        }
                    }
                }
                Intent intent = new Intent();
                if (name != null) {
                    intent.putExtra("name", name);
                } else {
                    intent.putExtra("name", "");
                }
                if (id != null) {
                    intent.putExtra("id", id);
                } else {
                    intent.putExtra("id", "");
                }

                // The price follows the id here: with an id that matched no country, the price is
                // put as null while the name becomes an empty string.
                if (id != null) {
                    intent.putExtra("price", price);
                } else {
                    intent.putExtra("price", "");
                }
                setResult(RESULT_OK, intent);
                myfinish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key routes it through myfinish, so the hardware back key plays the
        // same left-to-right exit animation as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            myfinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nulls the views and data before finishing, so guards such as setData's null check stop work
     * on this instance. It then finishes with the slide-out animation and requests a garbage
     * collection.
     */
    private void myfinish() {
        countryListView = null;
        pdialog = null;
        actionbarLayout = null;
        backBtn = null;
        saveBtn = null;
        titleText = null;

        countrys = null;
        adapterSelectedCountry = null;
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        System.gc();
    }
}
