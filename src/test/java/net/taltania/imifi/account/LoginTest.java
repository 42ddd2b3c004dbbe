package net.taltania.imifi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MailLoginActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.MyAccountActvity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.util.ReadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with phone and password, and log in by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void phoneLoginFromHomeRowKeepsUserAndShowsBalance() {
        AppRunner.account("13800051001", "secret1");
        Acc.recharge(Acc.auth("13800051001", "secret1"));
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, "13800051001", "secret1");
        TextView state = (TextView) main.findViewById(R.id.login_state);
        assertTrue(AppRunner.runUntil(() -> "50.00 元".contentEquals(state.getText()), 10000));
        assertTrue(ReadFile.getFile("userdate").contains("\"phone\":\"13800051001\""));
        assertEquals("13800051001", Acc.prefs().getString("phoneAccount", null));
        assertEquals(1, Acc.prefs().getInt("mode", 0));
        AppRunner.assertNoCleartext();
    }

    @Test
    public void loginFromMeTabWithoutRememberForgetsAccount() {
        AppRunner.account("13800051002", "secret2");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "我的账户");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        ((CheckBox) login.findViewById(R.id.imifi_auto_phonelogin_btn)).setChecked(false);
        Acc.type(login, R.id.imifi_phonelogin_account_edit, "13800051002");
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "secret2");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        assertTrue(AppRunner.runUntil(login::isFinishing, 10000));
        assertEquals("", Acc.prefs().getString("phoneAccount", null));
        assertTrue(MyApplication.getInstance().isLogin);
        AppRunner.settle();
        AppRunner.tap(main, "我的账户");
        Acc.open(main, MyAccountActvity.class);
    }

    @Test
    public void shopTabAsksForLoginAndGetsItsResult() {
        AppRunner.account("13800051003", "secret3");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "商城");
        assertEquals(888, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        Acc.type(login, R.id.imifi_phonelogin_account_edit, "13800051003");
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "secret3");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        assertTrue(AppRunner.runUntil(login::isFinishing, 10000));
        // what MainActivity's onActivityResult(888) gets: OK opens the shop tab
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(MyApplication.getInstance().isLogin);
    }

    @Test
    public void loginRefusesEmptyFieldsBadFormatAndWrongPassword() {
        AppRunner.account("13800051004", "secret4");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        Acc.click(login, R.id.imifi_phonelogin_btn);
        assertEquals("账号或者密码不能为空", Acc.toast());
        Acc.type(login, R.id.imifi_phonelogin_account_edit, "13800051004");
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "abc");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        assertEquals("密码格式错误", Acc.toast());
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "secret5");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        Acc.waitToast("用户名不存在或是密码错误");
        assertFalse(login.isFinishing());
        assertFalse(MyApplication.getInstance().isLogin);
        assertFalse(Acc.prefs().getBoolean("islogin", false));
    }

    @Test
    public void mailLoginFromPhoneLoginScreen() {
        Acc.mailAccount("j4.user@mail.example", "secret6");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity phone = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(phone, "邮箱登录");
        Activity mail = Acc.open(phone, MailLoginActivity.class);
        Acc.type(mail, R.id.imifi_maillogin_account_edit, "13800051005");
        Acc.type(mail, R.id.imifi_maillogin_pwd_edit, "secret6");
        Acc.click(mail, R.id.imifi_maillogin_btn);
        assertEquals("账号格式不对，请输入正确的邮箱", Acc.toast());
        Acc.type(mail, R.id.imifi_maillogin_account_edit, "j4.user@mail.example");
        Acc.click(mail, R.id.imifi_maillogin_btn);
        assertTrue(AppRunner.runUntil(mail::isFinishing, 10000));
        AppRunner.settle();
        TextView state = (TextView) main.findViewById(R.id.login_state);
        assertTrue(AppRunner.runUntil(() -> "0.00 元".contentEquals(state.getText()), 10000));
        assertEquals(2, Acc.prefs().getInt("mode", 0));
        assertEquals("j4.user@mail.example", Acc.prefs().getString("mailAccount", null));
        assertTrue(ReadFile.getFile("userdate").contains("j4.user@mail.example"));
        AppRunner.assertNoCleartext();
    }
}
