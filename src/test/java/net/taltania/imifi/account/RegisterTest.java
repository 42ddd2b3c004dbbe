package net.taltania.imifi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MailLoginActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.web.WebService;

/** Register by phone (SMS or voice code) or by e-mail, then log in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerByPhoneSmsCodeThenLogIn() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(login, "注册");
        Activity reg = Acc.open(login, RegisterActivity.class);
        Acc.type(reg, R.id.imifi_register_phone_edit, "13800052001");
        Acc.click(reg, R.id.imifi_register_phone_get_code_btn);
        Acc.waitToast("已向手机发送了验证码，请查收");
        Acc.type(reg, R.id.imifi_register_phone_code_edit, WebService.lastCode("13800052001"));
        Acc.type(reg, R.id.imifi_register_phone_pwd_edit, "regpwd1");
        Acc.type(reg, R.id.imifi_register_phone_pwd_edit_repit, "regpwd1");
        AppRunner.tap(reg, "提交");
        assertTrue(AppRunner.runUntil(reg::isFinishing, 10000));
        assertEquals("注册成功", Acc.toast());
        AppRunner.settle();
        Acc.type(login, R.id.imifi_phonelogin_account_edit, "13800052001");
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "regpwd1");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        assertTrue(AppRunner.runUntil(login::isFinishing, 10000));
        assertTrue(MyApplication.getInstance().isLogin);
        AppRunner.assertNoCleartext();
    }

    @Test
    public void registerByEmailCodeThenLogInByEmail() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(login, "注册");
        Activity reg = Acc.open(login, RegisterActivity.class);
        AppRunner.tap(reg, "邮箱注册");
        Acc.type(reg, R.id.imifi_register_mail_edit, "j5.user@mail.example");
        Acc.click(reg, R.id.imifi_register_mail_get_code_btn);
        Acc.waitToast("已向邮箱发送了验证码，请查收");
        Acc.type(reg, R.id.imifi_register_pwd_edit, "regpwd2");
        Acc.type(reg, R.id.imifi_register_pwd_edit_repit, "regpwd2");
        Acc.type(reg, R.id.imifi_register_mail_code_edit, WebService.lastCode("j5.user@mail.example"));
        AppRunner.tap(reg, "提交");
        assertTrue(AppRunner.runUntil(reg::isFinishing, 10000));
        AppRunner.settle();
        AppRunner.tap(login, "邮箱登录");
        Activity mail = Acc.open(login, MailLoginActivity.class);
        Acc.type(mail, R.id.imifi_maillogin_account_edit, "j5.user@mail.example");
        Acc.type(mail, R.id.imifi_maillogin_pwd_edit, "regpwd2");
        Acc.click(mail, R.id.imifi_maillogin_btn);
        assertTrue(AppRunner.runUntil(mail::isFinishing, 10000));
        assertTrue(MyApplication.getInstance().isLogin);
        AppRunner.assertNoCleartext();
    }

    @Test
    public void registerRefusesWithoutAgreementMismatchOrCodeAndChecksVoiceCode() {
        AppRunner.account("13800052003", "taken03");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(login, "注册");
        Activity reg = Acc.open(login, RegisterActivity.class);
        Acc.type(reg, R.id.imifi_register_phone_edit, "13800052004");
        Acc.type(reg, R.id.imifi_register_phone_pwd_edit, "regpwd4");
        Acc.type(reg, R.id.imifi_register_phone_pwd_edit_repit, "regpwd5");
        Acc.type(reg, R.id.imifi_register_phone_code_edit, "123456");
        Acc.click(reg, R.id.imifi_register_phone_checkbox);
        AppRunner.tap(reg, "提交");
        assertEquals("您还没同意爱米菲用户协议", Acc.toast());
        Acc.click(reg, R.id.imifi_register_phone_checkbox);
        AppRunner.tap(reg, "提交");
        assertEquals("两次密码输入不一致", Acc.toast());
        Acc.type(reg, R.id.imifi_register_phone_pwd_edit_repit, "regpwd4");
        AppRunner.tap(reg, "提交");
        assertEquals("请获取验证码", Acc.toast());

        Acc.click(reg, R.id.imifi_register_phone_get_yuyincode_btn);
        Acc.waitToast("已向手机发送了验证码，请查收");
        Acc.type(reg, R.id.imifi_register_phone_code_edit, "x" + WebService.lastCode("13800052004"));
        AppRunner.tap(reg, "提交");
        Acc.waitToast("验证码错误");
        assertFalse(reg.isFinishing());
        Acc.type(reg, R.id.imifi_register_phone_code_edit, WebService.lastCode("13800052004"));
        AppRunner.tap(reg, "提交");
        assertTrue(AppRunner.runUntil(reg::isFinishing, 10000));
        assertEquals("注册成功", Acc.toast());

        AppRunner.settle();
        AppRunner.tap(login, "注册");
        reg = Acc.open(login, RegisterActivity.class);
        Acc.type(reg, R.id.imifi_register_phone_edit, "13800052003");
        Acc.click(reg, R.id.imifi_register_phone_get_code_btn);
        Acc.waitToast("请稍后再试或是手机号已经被注册");
    }
}
