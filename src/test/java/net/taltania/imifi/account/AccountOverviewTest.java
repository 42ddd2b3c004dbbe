package net.taltania.imifi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BindDeviceActivity;
import net.taltania.imifi.activity.DonateActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.MyAccountActvity;
import net.taltania.imifi.activity.PersonActivity;
import net.taltania.imifi.activity.RechargeFrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account overview and its links; bind and unbind the router; donate data. */
@RunWith(RobolectricTestRunner.class)
public class AccountOverviewTest {

    /** Logs in from the home tab, then 我的 → 我的账户. */
    private static Activity toAccount(String phone, String pwd) {
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, pwd);
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "我的账户");
        return Acc.open(main, MyAccountActvity.class);
    }

    private static void waitText(Activity a, int id, String text) {
        TextView v = (TextView) a.findViewById(id);
        if (!AppRunner.runUntil(() -> text.contentEquals(v.getText()), 10000)) {
            throw new AssertionError("expected \"" + text + "\", saw \"" + v.getText() + "\"");
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the link, checks the screen it opens, and comes back. */
    private static void link(Activity account, String label, Class<? extends Activity> cls) {
        AppRunner.tap(account, label);
        Acc.open(account, cls).finish();
        AppRunner.settle();
    }

    @Test
    public void overviewShowsBalancePhoneDataDevicePackagesAndLinks() {
        AppRunner.account("13800055001", "acct001");
        String auth = Acc.auth("13800055001", "acct001");
        Acc.recharge(auth);
        Acc.buyPackage(auth);
        Acc.bind(auth, "I5ACCOUNT001");
        Activity account = toAccount("13800055001", "acct001");
        waitText(account, R.id.imifi_my_account_money_text, "账户余额：￥50.00元RMB");
        waitText(account, R.id.imifi_my_account_name, "13800055001");
        waitText(account, R.id.imifi_my_account_flow_text, "可用流量：3072.00MB");
        waitText(account, R.id.imifi_my_account_devicename, "I5ACCOUNT001");
        ListView packages = (ListView) account.findViewById(R.id.imifi_my_account_package_list_view);
        assertEquals(1, packages.getAdapter().getCount());
        View row = packages.getAdapter().getView(0, null, packages);
        assertEquals("全球季卡 3GB", text(row, R.id.package_type));
        assertEquals("3072MB", text(row, R.id.package_size));
        assertEquals("是", text(row, R.id.package_status));

        link(account, "账户", PersonActivity.class);
        link(account, "绑定设备", BindDeviceActivity.class);
        link(account, "充值 >", RechargeFrameActivity.class);
        link(account, "转赠 >", DonateActivity.class);
    }

    @Test
    public void bindRouterBySnThenUnbindIt() {
        AppRunner.account("13800055002", "acct002");
        String auth = Acc.auth("13800055002", "acct002");
        Activity account = toAccount("13800055002", "acct002");
        AppRunner.tap(account, "绑定设备");
        Activity bind = Acc.open(account, BindDeviceActivity.class);
        Acc.type(bind, R.id.imifi_bind_device_sn_edit, "I5BIND000002");
        Acc.click(bind, R.id.imifi_cancel_bind_device_btn);
        assertTrue(AppRunner.runUntil(bind::isFinishing, 10000));
        assertEquals("绑定成功", Acc.toast());
        AppRunner.settle();
        waitText(account, R.id.imifi_my_account_devicename, "I5BIND000002");
        assertEquals("I5BIND000002", Acc.status(auth).get("seq").getAsString());

        AppRunner.tap(account, "绑定设备");
        bind = Acc.open(account, BindDeviceActivity.class);
        assertEquals("I5BIND000002", ((TextView) bind.findViewById(R.id.imifi_bind_device_sn_edit)).getText().toString());
        assertFalse(bind.findViewById(R.id.imifi_bind_device_sn_edit).isEnabled());
        Acc.click(bind, R.id.imifi_cancel_bind_device_btn);
        Acc.click(bind, R.id.dialog_all_positive);
        assertTrue(AppRunner.runUntil(bind::isFinishing, 10000));
        assertEquals("解除绑定成功", Acc.toast());
        AppRunner.settle();
        waitText(account, R.id.imifi_my_account_devicename, "");
        assertEquals("", Acc.status(auth).get("seq").getAsString());
        AppRunner.assertNoCleartext();
    }

    @Test
    public void bindRefusesShortSnAndAnotherUsersDevice() {
        AppRunner.account("13800055003", "acct003");
        AppRunner.account("13800055004", "acct004");
        Acc.bind(Acc.auth("13800055004", "acct004"), "I5BIND000004");
        Activity account = toAccount("13800055003", "acct003");
        AppRunner.tap(account, "绑定设备");
        Activity bind = Acc.open(account, BindDeviceActivity.class);
        Acc.type(bind, R.id.imifi_bind_device_sn_edit, "I5BIND");
        Acc.click(bind, R.id.imifi_cancel_bind_device_btn);
        assertEquals("请输入正确的SN号", Acc.toast());
        Acc.type(bind, R.id.imifi_bind_device_sn_edit, "I5BIND000004");
        Acc.click(bind, R.id.imifi_cancel_bind_device_btn);
        Acc.waitToast("该设备已被其他用户绑定");
        assertFalse(bind.isFinishing());
    }

    @Test
    public void donateDataToAnotherDevice() {
        AppRunner.account("13800055005", "acct005");
        AppRunner.account("13800055006", "acct006");
        String giver = Acc.auth("13800055005", "acct005"), taker = Acc.auth("13800055006", "acct006");
        Acc.buyPackage(giver);
        Acc.bind(taker, "I5DONATE0006");
        Activity account = toAccount("13800055005", "acct005");
        AppRunner.tap(account, "转赠 >");
        Activity donate = Acc.open(account, DonateActivity.class);
        Acc.type(donate, R.id.seq, "I5DONATE0006");
        Acc.type(donate, R.id.num, "2");
        Acc.click(donate, R.id.donateButton);
        assertEquals("你将向I5DONATE0006设备转赠流量200M",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_message)).getText().toString());
        Acc.click(donate, R.id.dialog_all_positive);
        Acc.waitToast("赠送成功，已赠送200M");
        assertEquals("200.00MB", Acc.status(taker).get("flow").getAsString());
        assertEquals("2872.00MB", Acc.status(giver).get("flow").getAsString());
        // back closes the screen and brings the account screen forward, not a second one
        Acc.click(donate, R.id.imifi_back_btn);
        assertTrue(donate.isFinishing());
        assertTrue((shadowOf(donate).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void donateRefusesEmptyAmountShortSerialUnknownDeviceAndTooMuch() {
        AppRunner.account("13800055007", "acct007");
        AppRunner.account("13800055008", "acct008");
        Acc.bind(Acc.auth("13800055008", "acct008"), "I5DONATE0008");
        Activity account = toAccount("13800055007", "acct007");
        AppRunner.tap(account, "转赠 >");
        Activity donate = Acc.open(account, DonateActivity.class);
        Acc.type(donate, R.id.seq, "I5DONATE0008");
        Acc.click(donate, R.id.donateButton);
        assertEquals("流量值小于100M不能转赠", Acc.toast());
        Acc.type(donate, R.id.num, "99999999999");
        Acc.click(donate, R.id.donateButton);
        assertEquals("请输入正确的份数", Acc.toast());
        Acc.type(donate, R.id.num, "1");
        Acc.type(donate, R.id.seq, "I5DON");
        Acc.click(donate, R.id.donateButton);
        assertEquals("序列号错误，无法转赠", Acc.toast());
        Acc.type(donate, R.id.seq, "I5NOBODY0000");
        Acc.click(donate, R.id.donateButton);
        Acc.click(donate, R.id.dialog_all_positive);
        Acc.waitToast("该设备未绑定用户");
        Acc.type(donate, R.id.seq, "I5DONATE0008");
        Acc.click(donate, R.id.donateButton);
        Acc.click(donate, R.id.dialog_all_positive);
        Acc.waitToast("可用流量不足");
    }
}
