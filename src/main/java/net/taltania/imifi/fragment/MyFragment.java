/*
 * Drives a profile-style tab: it inflates its layout, hooks ten rows to one click handler, and
 * sends each click to another screen, a dial dialog or a version check. Most account rows open
 * their screen only when the application object reports a logged-in user, and otherwise open the
 * phone login screen. The version check reads the installed versionName into curVersion, fetches
 * version JSON through Volley, stores the latest version and url on the application object, and
 * compares the two. When the installed version is older, it creates an UpdateManager with
 * appUpdateCb, whose callbacks show the update prompt or the failure prompt, or hand over to the
 * manager's update.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.AboutActivity;
import net.taltania.imifi.activity.FluxHistoryActivity_1;
import net.taltania.imifi.activity.FluxSettingActivity;
import net.taltania.imifi.activity.HelpActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ManagerShoppingAddress;
import net.taltania.imifi.activity.MyAccountActvity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.activity.ProductOrderActivity;
import net.taltania.imifi.activity.VipFunctionActivity;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.UpdateManager;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 我的 页面
 */
public class MyFragment extends Fragment implements OnClickListener {
    /**
     * Row views looked up in initView; each stays null until onActivityCreated has run.
     */
    private LinearLayout myAccount = null;
    private LinearLayout vipFunction = null;
    private LinearLayout orderQuery = null;
    private LinearLayout history_flow = null;
    private LinearLayout serviceTel = null;
    private LinearLayout questionHelp = null;
    private LinearLayout aboutUs = null;
    private LinearLayout versionUpdate = null;
    private LinearLayout managerShopppingAddress = null;
    private LinearLayout imifi_flow_setting = null;
    /**
     * Host activity captured in onActivityCreated; initView looks views up through it and onClick
     * ignores clicks while it is null.
     */
    private Activity activity = null;
    /**
     * Installed versionName, filled by getCurrentVersion just before the version request so that
     * the response handler and the update dialog can read it.
     */
    private String curVersion = null;
    /**
     * Created only in checkApkVersion; the update dialog's positive button, the retry dialog and
     * the download callbacks all call through it, so they rely on checkApkVersion having run
     * first.
     */
    private UpdateManager updateMan = null;
    /**
     * Progress dialog and bar read by the download callbacks and the retry dialog; every use first
     * checks updateDialog for null.
     */
    private Dialog updateDialog = null;
    private ProgressBar bar = null;
    public MyFragment() {

    }

    public
    @Override
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: activity must be set before initView uses it, and initView must run
        // before setListener, which calls methods on every row field and would throw
        // NullPointerException on any that is still null.
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        initView();
        initData();
        setListener();
    }

    private void initData() {

    }

    /**
     * One listener serves all ten rows; onClick tells them apart by view id, so each id looked up
     * in initView needs a matching case there.
     */
    private void setListener() {
        myAccount.setOnClickListener(this);
        vipFunction.setOnClickListener(this);
        orderQuery.setOnClickListener(this);
        history_flow.setOnClickListener(this);
        serviceTel.setOnClickListener(this);
        questionHelp.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        imifi_flow_setting.setOnClickListener(this);
        versionUpdate.setOnClickListener(this);
        managerShopppingAddress.setOnClickListener(this);
    }

    private void initView() {
        // Lookups go through the activity rather than the fragment's own view, which relies on the
        // inflated layout already being part of the activity's view hierarchy by
        // onActivityCreated; an id missing from it yields null and makes setListener throw.
        myAccount = (LinearLayout) activity.findViewById(R.id.my_account);
        vipFunction = (LinearLayout) activity.findViewById(R.id.vip_function);
        orderQuery = (LinearLayout) activity.findViewById(R.id.order_query);
        history_flow = (LinearLayout) activity.findViewById(R.id.history_flow);
        serviceTel = (LinearLayout) activity.findViewById(R.id.service_tel);
        questionHelp = (LinearLayout) activity.findViewById(R.id.question_help);
        aboutUs = (LinearLayout) activity.findViewById(R.id.about_us);
        versionUpdate = (LinearLayout) activity.findViewById(R.id.version_update);
        managerShopppingAddress = (LinearLayout) activity.findViewById(R.id.manager_shopping_address);
        imifi_flow_setting = (LinearLayout) activity.findViewById(R.id.imifi_flow_setting);

    }

    public void onDetach() {
        super.onDetach();

    }

    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * 拨打客服电话
     */
    protected void dialServicePhone() {
        // The confirmation dialog reuses the shared dialog_all layout and only swaps in this
        // action's title, message and button labels.
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_all);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.show();
        TextView titleText = (TextView) dialog
                .findViewById(R.id.dialog_all_title);
        TextView messageText = (TextView) dialog
                .findViewById(R.id.dialog_all_message);
        titleText.setText(getString(R.string.dial_tips));
        // The shown message and the dialed number both come from the service_phone string
        // resource, so changing that one string changes both.
        messageText.setText(getString(R.string.service_phone));
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
        Button positiveBtn = (Button) dialog
                .findViewById(R.id.dialog_all_positive);
        cancelBtn.setText(getString(R.string.dial_cancle));
        positiveBtn.setText(getString(R.string.dial_ok));
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_CALL places the call without a confirmation screen, which needs the
                // CALL_PHONE permission; without it startActivity throws a SecurityException.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri
                        .parse("tel:" + getString(R.string.service_phone)));
                startActivity(intent);
            }
        });

    }

    /**
     * 获取当前版本，并检查更新
     */
    protected void checkAndUpdateVersion() {
        // Offline, no request is sent and only a toast appears; online, curVersion is read before
        // the request so the response handler has a value to compare against.
        if (NetWorkUtil.isNetWorkConnected(activity)) {
            getCurrentVersion();
            getVersionJSONByVolley();

        } else {
            MyToastInfo.ShowToast(activity,
                    getString(R.string.network_wrong_info_1));
        }

    }

    /**
     * 获取最新版本JSON
     */
    private void getVersionJSONByVolley1() {
        // Sends the same request as getVersionJSONByVolley, but both listeners have empty bodies,
        // so any response or error is dropped without feedback.
        String wearaddr = "https://www.app-vendor.example/androidappversion";

        VolleyUtil jsonRequest = new VolleyUtil(wearaddr,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {

                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError arg0) {

            }
        }, null, 1);
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);

    }

    /**
     * 获取最新版本JSON
     */
    private void getVersionJSONByVolley() {
        // The response is expected to look like {"code":200,"response":{"version":...,"url":...}};
        // the listener below reads exactly these keys.
        String wearaddr = "https://www.app-vendor.example/androidappversion";

        VolleyUtil jsonRequest = new VolleyUtil(wearaddr,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // A null object, a missing code or a code other than 200 ends the
                            // handler silently with no toast; for example {"code":500} shows
                            // nothing at all.
                            if (jsonObject != null
                                    && jsonObject.has("code")) {
                                int i = jsonObject
                                        .getInt("code");
                                // returncode==200 获取成功
                                if (i == 200) {
                                    if (jsonObject.has("response")) {
                                        // getJSONObject throws JSONException when "response" is
                                        // not an object, which lands in the catch below and shows
                                        // the failure toast.
                                        JSONObject subJsonObj = jsonObject
                                                .getJSONObject("response");
                                        if (subJsonObj != null) {
                                            // A missing version or url key leaves the matching
                                            // application field as it was, so a value from an
                                            // earlier check can take part in the comparison.
                                            if (subJsonObj.has("version")) {
                                                MyApplication.getInstance().latestVersion = subJsonObj
                                                        .getString("version");
                                            }
                                            if (subJsonObj.has("url")) {
                                                MyApplication.getInstance().latestVersionUrl = subJsonObj
                                                        .getString("url");
                                            }
                                            // A negative result from compareVersions leads on to
                                            // checkApkVersion; zero or positive shows the toast
                                            // saying the installed version is already the latest.
                                            if (UpdateManager.compareVersions(curVersion, MyApplication
                                                            .getInstance().latestVersion) < 0) {
                                                checkApkVersion();
                                            } else {
                                                MyToastInfo.ShowToast(
                                                        getActivity(), "当前版本已是最新版本");
                                            }
                                        }

                                    }

                                }

                            }

                        } catch (JSONException e) {
                            // Parse failures are logged and then reported with the same toast the
                            // error listener uses, so the user sees one message for every failure
                            // path.
                            Log.i("info", e.getMessage());
                            MyToastInfo.ShowToast(activity, "检查更新失败，请稍后重试");
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError arg0) {
                // Network and server errors delivered by Volley end here with the generic retry
                // toast.
                MyToastInfo.ShowToast(activity, "检查更新失败，请稍后重试");
            }
        }, null, 1);
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);

    }

    /**
     * 检查是否有新版本
     */
    private void checkApkVersion() {
        // Stores the manager so later dialogs and callbacks can reach it; appUpdateCb is how the
        // manager reports back, and the update prompt appears only if it calls
        // checkUpdateCompleted with true.
        updateMan = new UpdateManager(getActivity(), appUpdateCb);
    }

    /**
     * 弹框提示是否更新，updateInfo显示更新版本信息
     */
    private void showAlertVersionDialog(CharSequence updateInfo) {
        // Update prompt that only the buttons can close, since outside touches are turned off; its
        // text combines curVersion with the update information passed in by the callback.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_all);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView titleText = (TextView) dialog
                .findViewById(R.id.dialog_all_title);
        TextView messageText = (TextView) dialog
                .findViewById(R.id.dialog_all_message);
        titleText.setText("版本更新");

        messageText.setText("当前版本：" + curVersion + "，发现最新版本为："
                + updateInfo + "是否需要更新");
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
        Button positiveBtn = (Button) dialog
                .findViewById(R.id.dialog_all_positive);
        cancelBtn.setText("忽略");
        positiveBtn.setText("更新");
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The prompt is dismissed before the progress step and the download start, so the
                // download goes through updateMan, which checkApkVersion has set by the time this
                // callback can run.
                dialog.dismiss();
                showProgressbarDialog();
                // 下载
                updateMan.downloadPackage(MainActivity.nm);
            }
        });
    }

    /**
     * Callbacks from UpdateManager; they run on whatever thread the manager uses, and each one
     * checks updateDialog before touching it.
     */
    private UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
        public void downloadProgressChanged(int progress) {
            // Progress values are applied only while the progress dialog exists and is showing;
            // otherwise they are ignored.
            if (updateDialog != null && updateDialog.isShowing()) {
                System.out.println("progress--->" + progress);
                bar.setProgress(progress);
            }
        }

        public void downloadCanceled() {

        }

        // The progress dialog is closed first in both outcomes; success hands over to
        // updateMan.update(), and failure opens the retry dialog without showing errorMsg.
        public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            if (sucess) {
                updateMan.update();
            } else {
                showAlertVersionDialog2();
            }
        }

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
            // When hasUpdate is false nothing is shown, so this path gives no "already latest"
            // toast.
            if (hasUpdate) {
                showAlertVersionDialog(updateInfo);
            }
        }

    };

    private void showProgressbarDialog()
    {
    }

    /**
     * 下载失败，显示对话框
     */
    private void showAlertVersionDialog2()
    {
        // Failure dialog: its title and message come from string resources, and its positive
        // button restarts the download through the same updateMan.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_all);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.show();
        TextView titleText = (TextView) dialog
                .findViewById(R.id.dialog_all_title);
        TextView messageText = (TextView) dialog
                .findViewById(R.id.dialog_all_message);
        titleText.setText(getResources().getText(R.string.dialog_error_title));
        messageText.setText(getResources().getText(
                R.string.dialog_downfailed_msg));
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
        Button positiveBtn = (Button) dialog
                .findViewById(R.id.dialog_all_positive);
        cancelBtn.setText("忽略");
        positiveBtn.setText("重新更新");
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The progress dialog is reset to 0 and shown again only if it exists and is
                // hidden; this happens before the storage check below.
                if (updateDialog != null && !updateDialog.isShowing()) {
                    bar.setProgress(0);
                    updateDialog.show();
                }
                // Unlike the first download started from showAlertVersionDialog, this retry path
                // downloads only when external storage reports MEDIA_MOUNTED, and otherwise shows
                // a toast.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    updateMan.downloadPackage(MainActivity.nm);
                } else {
                    MyToastInfo.ShowToast(getActivity(),
                            "没有sd卡，无法下载");
                }
            }
        });
    }

    protected void getCurrentVersion() {
        try {
            // Reads this app's own versionName from the package manager with flags 0; if the
            // package lookup fails, "1.0.0" is used so the later comparison still has a value.
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            curVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            curVersion = "1.0.0";
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while activity is null; each branch below uses it for intents and for
        // overridePendingTransition.
        if(activity!=null){
            switch (v.getId()) {
                //我的账户
                case R.id.my_account:
                    // Login gate used by most rows: when isLogin is true the target screen opens,
                    // otherwise PhoneLoginActivity does; both branches apply the same
                    // right-to-left slide right after startActivity.
                    if(MyApplication.getInstance().isLogin){
                        Intent intent_my_account=new Intent(activity,MyAccountActvity.class);
                        startActivity(intent_my_account);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else {
                        Intent intent_login = new Intent(activity, PhoneLoginActivity.class);
                        startActivity(intent_login);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }

                    break;
                //VIP特权
                case  R.id.vip_function:
                    if(MyApplication.getInstance().isLogin){
                        Intent intent_vip_function=new Intent(activity,VipFunctionActivity.class);
                        startActivity(intent_vip_function);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else {
                        Intent intent_login = new Intent(activity, PhoneLoginActivity.class);
                        startActivity(intent_login);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }
                    break;
                //历史流量查询
                case R.id.history_flow:
                    if(MyApplication.getInstance().isLogin){
                        // Opens the flux history screen despite the variable name; the gate is the
                        // same as for the other account rows.
                        Intent intent_vip_function=new Intent(activity,FluxHistoryActivity_1.class);
                        startActivity(intent_vip_function);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else {
                        Intent intent_login = new Intent(activity, PhoneLoginActivity.class);
                        startActivity(intent_login);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }
                    break;
                //订单查询
                case R.id.order_query:
                    if(MyApplication.getInstance().isLogin){
                        Intent intent_order_query=new Intent(activity,ProductOrderActivity.class);
                        startActivity(intent_order_query);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }else {
                        Intent intent_login = new Intent(activity, PhoneLoginActivity.class);
                        startActivity(intent_login);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }
                    break;
                //客服电话
                case R.id.service_tel:
                    // Dialing needs no login; a confirmation dialog is shown first.
                    dialServicePhone();
                    break;
                //问题帮助
                case R.id.question_help:
                    // Help and about open with no login check.
                    Intent intent_question_help=new Intent(activity,HelpActivity.class);
                    startActivity(intent_question_help);
                    activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    break;
                case R.id.version_update:
                    // Runs the connectivity check, version read and version request described
                    // above.
                    checkAndUpdateVersion();
                    break;
                case R.id.about_us:
                    Intent intent_about_us=new Intent(activity,AboutActivity.class);
                    startActivity(intent_about_us);
                    activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    break;
                //爱米菲流量设置
                case R.id.imifi_flow_setting:
                    if(MyApplication.getInstance().isLogin){
                        // Two checks in turn: not logged in sends the user to login, while logged
                        // in but with the static getDevice flag false shows a toast and opens
                        // nothing.
                        if(MyApplication.getDevice){
                            Intent intent_my_flow_setting = new Intent(activity, FluxSettingActivity.class);
                            startActivity(intent_my_flow_setting);
                            activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);

                        }else {
                            MyToastInfo.ShowToast(getContext(), "请链接爱米菲");
                        }

                    }else {
                        Intent intent_login = new Intent(activity, PhoneLoginActivity.class);
                        startActivity(intent_login);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }
                    break;
                //我的收货地址
                case R.id.manager_shopping_address:
                    if(MyApplication.getInstance().isLogin){
                        // Address management uses the same login gate as the other account rows.
                        Intent intent_my_account=new Intent(activity,ManagerShoppingAddress.class);
                        startActivity(intent_my_account);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else {
                        Intent intent_login = new Intent(activity, PhoneLoginActivity.class);
                        startActivity(intent_login);
                        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    }

                    break;
                // Any other view id is ignored.
                default:
                    break;

            }

        }

    }
}
