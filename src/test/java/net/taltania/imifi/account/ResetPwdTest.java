package net.taltania.imifi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MailLoginActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.activity.ResetPwdActivity;
import net.taltania.imifi.util.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.web.WebService;

/** Reset the password by phone code or by e-mail, then log in with the new password. */
@RunWith(RobolectricTestRunner.class)
public class ResetPwdTest {

    @Test
    public void resetByPhoneCodeThenOnlyTheNewPasswordLogsIn() {
        AppRunner.account("13800053001", "oldpwd1");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(login, "忘记密码？");
        Activity reset = Acc.open(login, ResetPwdActivity.class);
        Acc.type(reset, R.id.imifi_register_phone_edit, "13800053001");
        Acc.click(reset, R.id.imifi_register_phone_get_code_btn);
        Acc.waitToast("已向手机发送了验证码，请查收");
        Acc.type(reset, R.id.imifi_register_phone_code_edit, WebService.lastCode("13800053001"));
        Acc.type(reset, R.id.imifi_register_phone_pwd_edit, "newpwd1");
        Acc.type(reset, R.id.imifi_register_phone_pwd_edit_ok, "newpwd1");
        AppRunner.tap(reset, "提交");
        assertTrue(AppRunner.runUntil(reset::isFinishing, 10000));
        assertEquals("修改成功", Acc.toast());
        AppRunner.settle();
        Acc.type(login, R.id.imifi_phonelogin_account_edit, "13800053001");
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "oldpwd1");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        Acc.waitToast("用户名不存在或是密码错误");
        Acc.type(login, R.id.imifi_phonelogin_pwd_edit, "newpwd1");
        Acc.click(login, R.id.imifi_phonelogin_btn);
        assertTrue(AppRunner.runUntil(login::isFinishing, 10000));
        assertTrue(MyApplication.getInstance().isLogin);
        AppRunner.assertNoCleartext();
    }

    @Test
    public void resetByEmailThenLogInByEmailWithTheNewPassword() {
        Acc.mailAccount("j6.user@mail.example", "oldpwd2");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(login, "忘记密码？");
        Activity reset = Acc.open(login, ResetPwdActivity.class);
        AppRunner.tap(reset, "邮箱找回");
        Acc.type(reset, R.id.imifi_reset_mail_pwd_edit, "j6.user@mail.example");
        AppRunner.tap(reset, "提交");
        assertTrue(AppRunner.runUntil(reset::isFinishing, 10000));
        assertEquals("邮件已发送，请查收", Acc.toast());
        // the user follows the mail's reset link, outside the app
        Acc.get("https://www.reset-service.example/forgotpwd2modify?phone=j6.user@mail.example&code="
                + WebService.lastCode("j6.user@mail.example") + "&pwd=" + MD5Util.Md5("newpwd2"));
        AppRunner.settle();
        AppRunner.tap(login, "邮箱登录");
        Activity mail = Acc.open(login, MailLoginActivity.class);
        Acc.type(mail, R.id.imifi_maillogin_account_edit, "j6.user@mail.example");
        Acc.type(mail, R.id.imifi_maillogin_pwd_edit, "newpwd2");
        Acc.click(mail, R.id.imifi_maillogin_btn);
        assertTrue(AppRunner.runUntil(mail::isFinishing, 10000));
        assertTrue(MyApplication.getInstance().isLogin);
    }

    @Test
    public void resetRefusesUnknownAccountsRepeatsAndMismatch() {
        Acc.mailAccount("j6.again@mail.example", "oldpwd3");
        AppRunner.account("13800053004", "oldpwd4");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "登录");
        Activity login = Acc.open(main, PhoneLoginActivity.class);
        AppRunner.tap(login, "忘记密码？");
        Activity reset = Acc.open(login, ResetPwdActivity.class);
        Acc.type(reset, R.id.imifi_register_phone_edit, "13800053003");
        Acc.click(reset, R.id.imifi_register_phone_get_code_btn);
        Acc.waitToast("发送失败");
        Acc.type(reset, R.id.imifi_register_phone_code_edit, "123456");
        Acc.type(reset, R.id.imifi_register_phone_pwd_edit, "newpwd3");
        Acc.type(reset, R.id.imifi_register_phone_pwd_edit_ok, "newpwd4");
        AppRunner.tap(reset, "提交");
        assertEquals("请获取验证码", Acc.toast());
        Acc.type(reset, R.id.imifi_register_phone_edit, "13800053004");
        Acc.click(reset, R.id.imifi_register_phone_get_code_btn);
        Acc.waitToast("已向手机发送了验证码，请查收");
        AppRunner.tap(reset, "提交");
        assertEquals("两次密码输入不相同", Acc.toast());

        AppRunner.tap(reset, "邮箱找回");
        Acc.type(reset, R.id.imifi_reset_mail_pwd_edit, "nobody@mail.example");
        AppRunner.tap(reset, "提交");
        Acc.waitToast("邮箱还未注册，无法重置密码");
        Acc.type(reset, R.id.imifi_reset_mail_pwd_edit, "j6.again@mail.example");
        AppRunner.tap(reset, "提交");
        assertTrue(AppRunner.runUntil(reset::isFinishing, 10000));

        AppRunner.settle();
        AppRunner.tap(login, "忘记密码？");
        reset = Acc.open(login, ResetPwdActivity.class);
        AppRunner.tap(reset, "邮箱找回");
        Acc.type(reset, R.id.imifi_reset_mail_pwd_edit, "j6.again@mail.example");
        AppRunner.tap(reset, "提交");
        Acc.waitToast("请不要重复点击获取邮件，邮件30分钟发送一次");
    }
}
