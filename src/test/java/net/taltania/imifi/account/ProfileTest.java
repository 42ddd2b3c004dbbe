package net.taltania.imifi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.InfoSaveActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.MyAccountActvity;
import net.taltania.imifi.activity.PersonActivity;
import net.taltania.imifi.activity.UserNameSettingActivity;
import net.taltania.imifi.util.ReadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile (PersonActivity and its editors), and log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Logs in from the home tab, then 我的 → 我的账户 → 账户. */
    private static Activity toPerson(MainActivity main, String phone, String pwd) {
        AppRunner.login(main, phone, pwd);
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "我的账户");
        Activity account = Acc.open(main, MyAccountActvity.class);
        AppRunner.tap(account, "账户");
        return Acc.open(account, PersonActivity.class);
    }

    private static void waitText(Activity a, int id, String text) {
        TextView v = (TextView) a.findViewById(id);
        if (!AppRunner.runUntil(() -> text.contentEquals(v.getText()), 10000)) {
            throw new AssertionError("expected \"" + text + "\", saw \"" + v.getText() + "\"");
        }
    }

    /** Opens the row's editor, saves the text there and waits for the profile to show it. */
    private static void edit(Activity person, String row, String text, int shownIn) {
        AppRunner.tap(person, row);
        Activity info = Acc.open(person, InfoSaveActivity.class);
        Acc.type(info, R.id.imifi_info_save_edit, text);
        AppRunner.tap(info, "保存");
        assertTrue(AppRunner.runUntil(info::isFinishing, 10000));
        AppRunner.settle();
        waitText(person, shownIn, text);
    }

    @Test
    public void profileShowsAccountAndChangesSexAndName() {
        AppRunner.account("13800054001", "prof001");
        Activity person = toPerson(AppRunner.toMain(), "13800054001", "prof001");
        waitText(person, R.id.imifi_person_email_text, "13800054001");
        waitText(person, R.id.imifi_person_phone_text, "13800054001");
        waitText(person, R.id.imifi_person_sex_text, "女");
        AppRunner.tap(person, "性别");
        Acc.click(person, R.id.dialog_boy_btn);
        Acc.waitToast("修改成功");
        waitText(person, R.id.imifi_person_sex_text, "男");

        AppRunner.tap(person, "姓名");
        Activity name = Acc.open(person, UserNameSettingActivity.class);
        Acc.type(name, R.id.imifi_user_name_first_edit, "张");
        AppRunner.tap(name, "保存");
        assertEquals("请输入完整姓名", Acc.toast());
        Acc.type(name, R.id.imifi_user_name_last_edit, "三");
        AppRunner.tap(name, "保存");
        assertTrue(AppRunner.runUntil(name::isFinishing, 10000));
        AppRunner.settle();
        waitText(person, R.id.imifi_person_name_text, "张 三");
    }

    @Test
    public void profileEditsPhoneIdAndAddress() {
        AppRunner.account("13800054002", "prof002");
        Activity person = toPerson(AppRunner.toMain(), "13800054002", "prof002");
        waitText(person, R.id.imifi_person_phone_text, "13800054002");
        AppRunner.tap(person, "手机号");
        Activity info = Acc.open(person, InfoSaveActivity.class);
        AppRunner.tap(info, "保存");
        assertEquals("请输入新的手机号", Acc.toast());
        info.finish();
        AppRunner.settle();
        edit(person, "手机号", "13900054002", R.id.imifi_person_phone_text);
        edit(person, "身份证/护照", "E12345678", R.id.imifi_person_identify_text);
        edit(person, "详细地址", "上海市浦东新区世纪大道1号", R.id.imifi_person_address_text);
        AppRunner.assertNoCleartext();
    }

    @Test
    public void changePasswordLogOutThenLogInWithTheNewOne() {
        AppRunner.account("13800054003", "prof003");
        MainActivity main = AppRunner.toMain();
        Activity person = toPerson(main, "13800054003", "prof003");
        waitText(person, R.id.imifi_person_phone_text, "13800054003");
        AppRunner.tap(person, "修改密码");
        Activity info = Acc.open(person, InfoSaveActivity.class);
        Acc.type(info, R.id.imifi_info_save_edit, "abc");
        AppRunner.tap(info, "保存");
        assertEquals("密码格式错误", Acc.toast());
        Acc.type(info, R.id.imifi_info_save_edit, "prof333");
        AppRunner.tap(info, "保存");
        assertTrue(AppRunner.runUntil(info::isFinishing, 10000));
        AppRunner.settle();

        AppRunner.tap(person, "退出登录");
        Acc.click(person, R.id.dialog_girl_btn);
        AppRunner.settle();
        assertTrue(person.isFinishing());
        assertFalse(MyApplication.getInstance().isLogin);
        assertFalse(Acc.prefs().getBoolean("islogin", true));
        assertNull(ReadFile.getFile("userdate"));
        AppRunner.tap(main, "首页");
        waitText(main, R.id.login_state, "未登录");
        AppRunner.login(main, "13800054003", "prof333");
        assertTrue(MyApplication.getInstance().isLogin);
        AppRunner.assertNoCleartext();
    }
}
