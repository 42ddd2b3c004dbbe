package net.taltania.imifi.simbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BindSimBoxActivity;
import net.taltania.imifi.activity.EditSimActivity;
import net.taltania.imifi.activity.MyRegionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.router.Router;

/** The SIM-box manager (MyRegionActivity), reached from the home menu's "卡盒管理". */
@RunWith(RobolectricTestRunner.class)
public class SimBoxManagerTest {
    private static final String ROUTER_IMSI = Router.imsi();

    @Before
    public void setUp() {
        Steps.freshProcess();
    }

    @After
    public void tearDown() {
        Router.setImsi(ROUTER_IMSI);
        AppRunner.endServices();
    }

    @Test
    public void addBoxEditSimNumberUnbindBox() {
        String phone = "13970020001";
        String auth = Steps.user(phone);
        Activity region = Steps.fromMenu(phone, "卡盒管理");
        assertTrue(region instanceof MyRegionActivity);
        assertTrue(Steps.shows(region, "您还未绑定卡盒，赶快去绑定吧", 5000));

        AppRunner.tap(region, "添加卡盒");
        Activity bind = AppRunner.follow(region);
        assertTrue(bind instanceof BindSimBoxActivity);
        ((EditText) bind.findViewById(R.id.simBox_imsi)).setText("SB2016000003");
        Steps.press(bind, "绑定卡盒");
        assertTrue(AppRunner.runUntil(bind::isFinishing, 5000));
        AppRunner.settle();
        // the box and its SIMs: a number, or the IMSI from its 5th digit on when it has none
        assertTrue(Steps.shows(region, "SB2016000003", 5000));
        assertTrue(Steps.shows(region, "13800138004", 5000));
        assertTrue(Steps.shows(region, "11234500005", 5000));

        AppRunner.tap(region, "11234500005");
        Activity edit = AppRunner.follow(region);
        assertTrue(edit instanceof EditSimActivity);
        assertEquals("11234500005", ((EditText) edit.findViewById(R.id.simBox_imsi)).getHint().toString());
        ((EditText) edit.findViewById(R.id.simBox_imsi)).setText("13800138005");
        AppRunner.tap(edit, "保存");
        assertTrue(AppRunner.runUntil(edit::isFinishing, 5000));
        AppRunner.settle();
        assertTrue(Steps.shows(region, "13800138005", 5000));

        // a long press on the box's header
        region.findViewById(R.id.sim_box_manager).performLongClick();
        AppRunner.tapDialog("确定");
        assertTrue(Steps.shows(region, "您还未绑定卡盒，赶快去绑定吧", 5000));
        assertEquals(404, Steps.boxes(auth).get("code").getAsInt());
    }

    /** The flag of the first SIM of the user's first box at the web service: 1 idle, 0 in service. */
    private static int simFlag(String auth) {
        return Steps.boxes(auth).getAsJsonArray("response").get(0).getAsJsonObject()
                .getAsJsonArray("cards").get(0).getAsJsonObject().get("flag").getAsInt();
    }

    @Test
    public void enableSimThenDisableIt() {
        String phone = "13970020002";
        String auth = Steps.user(phone);
        Steps.bindDevice(auth, Router.sn());
        Steps.bindBox(auth, "SB2016000004");
        // once switched, the router's modem runs on the box's SIM
        Router.setImsi("460001234500006");
        Activity region = Steps.fromMenu(phone, "卡盒管理");
        assertTrue(Steps.shows(region, "13800138006", 5000));
        Steps.joinRouterWifi();
        int restarts = Router.restarts();

        // enable: the router is the user's own (its SN), then the web service, then the router restarts
        AppRunner.tap(region, "数据");
        assertTrue(AppRunner.runUntil(() -> Steps.dialog("启用SIM卡提示") != null, 5000));
        AppRunner.tapDialog("确定");
        assertTrue(AppRunner.runUntil(() -> simFlag(auth) == 0 && Router.restarts() == restarts + 1, 5000));
        assertEquals("sim卡切换中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // a minute later the router's modem is asked for its SIM (AT+CIMI): the box's
        assertTrue(AppRunner.runUntil(() -> Steps.dialog("启用语音和数据服务提示") != null, 75000));
        AppRunner.tapDialog("数据服务");

        // disable: the modem still runs on the SIM, so the service menu offers to stop it
        AppRunner.tap(region, "数据");
        assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "请选择要执行的操作".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 停用卡盒服务
        assertTrue(AppRunner.runUntil(() -> Steps.dialog("停用SIM卡提示") != null, 5000));
        AppRunner.tapDialog("确定");
        assertTrue(AppRunner.runUntil(() -> simFlag(auth) == 1 && Router.restarts() == restarts + 2, 5000));
        assertTrue(MyApplication.getInstance().sim_list.isEmpty());
        // the user leaves before the minute is up: the screen's late notice then goes nowhere
        region.finish();
        AppRunner.assertNoCleartext();
    }

    @Test
    public void enablingNeedsTheUsersOwnRouter() {
        String phone = "13970020003";
        String auth = Steps.user(phone);
        Steps.bindDevice(auth, "MF1608009999");
        Steps.bindBox(auth, "SB2016000008");
        Activity region = Steps.fromMenu(phone, "卡盒管理");
        assertTrue(Steps.shows(region, "13800138009", 5000));
        // on mobile data: no router
        Steps.leaveRouterWifi();
        AppRunner.tap(region, "数据");
        assertEquals("未连接爱米菲设备，不能启动服务", ShadowToast.getTextOfLatestToast());
        // on the router's Wi-Fi, but the router is not the one bound to the account
        Steps.joinRouterWifi();
        AppRunner.tap(region, "数据");
        assertTrue(AppRunner.runUntil(() -> "未连接自己的爱米菲设备，不能启动服务".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, simFlag(auth));
        assertFalse(MyApplication.click);
    }

    @Test
    public void bindingRefusesEmptyUnknownOrTakenSerial() {
        Steps.bindBox(Steps.user("13970020005"), "SB2016000009");
        String phone = "13970020004";
        String auth = Steps.user(phone);
        Activity region = Steps.fromMenu(phone, "卡盒管理");
        AppRunner.tap(region, "添加卡盒");
        Activity bind = AppRunner.follow(region);
        Steps.press(bind, "绑定卡盒");
        assertEquals("请输入卡盒序列号", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.simBox_imsi)).setText("SB2099999999");
        Steps.press(bind, "绑定卡盒");
        assertTrue(AppRunner.runUntil(() -> "卡盒不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
        ((EditText) bind.findViewById(R.id.simBox_imsi)).setText("SB2016000009");
        Steps.press(bind, "绑定卡盒");
        assertTrue(AppRunner.runUntil(() -> "该卡盒已被绑定".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(bind.isFinishing());
        assertEquals(404, Steps.boxes(auth).get("code").getAsInt());
    }

    @Test
    public void dialRefusedForSimInDataService() {
        String phone = "13970020006";
        String auth = Steps.user(phone);
        Steps.bindBox(auth, "SB2016000010");
        int sim = Steps.boxes(auth).getAsJsonArray("response").get(0).getAsJsonObject()
                .getAsJsonArray("cards").get(0).getAsJsonObject().get("id").getAsInt();
        Steps.get("https://www.cardbox.example/app/orderbindsimboxphone?authorize_id=" + auth + "&id=" + sim + "&boxid=&flag=1");
        Activity region = Steps.fromMenu(phone, "卡盒管理");
        assertTrue(Steps.shows(region, "13800138011", 5000));
        AppRunner.tap(region, "拨号");
        assertEquals("同一张SIM卡不能同时开启两个服务", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(region).getNextStartedActivity());
    }
}
