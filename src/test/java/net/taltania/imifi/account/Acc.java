package net.taltania.imifi.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.util.MD5Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account tests share: the user's typing and taps, and the web service as others reach it. */
final class Acc {
    private static final String WEB = "https://www.service.example/";

    private Acc() {
    }

    /** Types into a field as a user does: the field takes the focus first. */
    static void type(Activity a, int id, String text) {
        EditText e = (EditText) a.findViewById(id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e);
        e.setText(text);
    }

    /** Taps the view with this id on the screen or, failing that, on the dialog shown last. */
    static void click(Activity a, int id) {
        if (a.findViewById(id) != null) {
            a.findViewById(id).performClick();
        } else {
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(id).performClick();
        }
        AppRunner.runUntil(() -> true, 0); // lets the tap's posted work run
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the toast; fails with the toast seen instead. */
    static void waitToast(String text) {
        if (!AppRunner.runUntil(() -> text.equals(toast()), 10000)) {
            throw new AssertionError("expected toast \"" + text + "\", saw \"" + toast() + "\"");
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /** The screen started from this one, after checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Activity next = AppRunner.follow(from);
        if (next == null || next.getClass() != cls) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + next);
        }
        return cls.cast(next);
    }

    // ---- the web service, reached as the user's mail, a payment provider or another phone would ----

    static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An e-mail account, made as the register screen makes one. */
    static void mailAccount(String email, String pwd) {
        AppRunner.prepare();
        get(WEB + "sendemail?email=" + email);
        get(WEB + "emailreg?email=" + email + "&valicode=" + stubs.web.WebService.lastCode(email)
                + "&pwd=" + MD5Util.Md5(pwd));
    }

    /** The account's authorize_id, from a log-in. */
    static String auth(String account, String pwd) {
        JsonObject r = JsonParser.parseString(get(WEB + "login?name=" + account + "&passwd=" + MD5Util.Md5(pwd)))
                .getAsJsonObject();
        return r.getAsJsonObject("response").get("authorize_id").getAsString();
    }

    /** The account's state as getuserstatus gives it. */
    static JsonObject status(String auth) {
        return JsonParser.parseString(get(WEB + "app/getuserstatus?authorize_id=" + auth)).getAsJsonObject()
                .getAsJsonObject("response");
    }

    /** Pays 50 yuan into the account: an Alipay order that the provider reports paid. */
    static void recharge(String auth) {
        String info = JsonParser.parseString(get(WEB + "appalisign?authorize_id=" + auth + "&id=1"))
                .getAsJsonObject().get("response").getAsString();
        Matcher m = Pattern.compile("out_trade_no=\"([^\"]+)\"").matcher(info);
        m.find();
        stubs.web.WebService.notifyPaid(m.group(1));
    }

    /** Buys the first season package (3 GB), paid through the provider. */
    static void buyPackage(String auth) {
        JsonObject r = JsonParser.parseString(get(WEB + "paypackmall?authorize_id=" + auth + "&type=0&id=1"))
                .getAsJsonObject().getAsJsonObject("response");
        if (r.get("id").getAsInt() != 0) {
            stubs.web.WebService.notifyPaid(r.get("id").getAsString());
        }
    }

    /** Binds a device to the account, as another phone of the user would. */
    static void bind(String auth, String seq) {
        get(WEB + "app/updateuserbindseq?authorize_id=" + auth + "&seq=" + seq);
    }
}
