package net.taltania.imifi.simbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BindSimBoxActivity;
import net.taltania.imifi.activity.EditSimActivity;
import net.taltania.imifi.activity.MyRegionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: the SIM-box manager (MyRegionActivity), reached from the home menu's "卡盒管理". */
@RunWith(RobolectricTestRunner.class)
public class SimBoxManagerTest {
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

        Steps.find(region.getWindow().getDecorView(), "SB2016000003");
        View header = region.findViewById(R.id.sim_box_manager);
        header.performLongClick();
        Steps.tapDialog("确定");
        assertTrue(Steps.shows(region, "您还未绑定卡盒，赶快去绑定吧", 5000));
        assertEquals(404, Steps.boxes(auth).get("code").getAsInt());
    }
}
