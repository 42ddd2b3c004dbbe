package net.taltania.imifi.simbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.util.MD5Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the SIM-box tests share: a user's account as earlier visits left it, the phone's Wi-Fi, dialogs. */
final class Steps {
    static final String PWD = "abc123";

    private Steps() {
    }

    /** The app's process as it starts: its globals as their declarations set them. */
    static void freshProcess() {
        MyApplication.click = false;
        MyApplication.getDevice = false;
        MyApplication.isConnectService = false;
    }

    /** An account (logged in at the web service, as the app does) whose authorize_id is returned. */
    static String user(String phone) {
        AppRunner.account(phone, PWD);
        JsonObject r = get("https://www.shop.example/login?name=" + phone + "&passwd=" + MD5Util.Md5(PWD));
        return r.getAsJsonObject("response").get("authorize_id").getAsString();
    }

    /** The user bound the router (its SN) to the account earlier. */
    static void bindDevice(String auth, String sn) {
        get("https://api.device-portal.example/app/updateuserbindseq?authorize_id=" + auth + "&seq=" + sn);
    }

    /** The user bound a SIM box earlier. */
    static void bindBox(String auth, String seq) {
        get("https://cardbox.example/app/userbindsimbox?authorize_id=" + auth + "&id=0&seq=" + seq + "&phone=");
    }

    /** The user bought the VIP pack earlier (the payment provider's notice came in). */
    static void vip(String auth) {
        JsonObject r = get("https://www.service.example/app/vipspeedlimit?authorize_id=" + auth + "&type=1");
        String id = r.getAsJsonObject("response").getAsJsonObject("detail").get("id").getAsString();
        stubs.web.WebService.notifyPaid(id);
    }

    /** The web service's list of the user's boxes (userbindsimboxlist0). */
    static JsonObject boxes(String auth) {
        return get("https://www.cardbox.example/app/userbindsimboxlist0?authorize_id=" + auth);
    }

    static JsonObject get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone, on mobile data, joins the router's Wi-Fi: Android's connectivity
     * broadcast tells the home page, which finds the router.
     */
    static void joinRouterWifi() {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        stickyConnectivity();
        if (!AppRunner.runUntil(() -> MyApplication.getDevice, 5000)) {
            throw new AssertionError("the home page did not find the router");
        }
    }

    /** The phone leaves the router's Wi-Fi for mobile data: its links break, the home page marks the router absent. */
    static void leaveRouterWifi() {
        stubs.router.Router.dropLinks();
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        stickyConnectivity();
        if (!AppRunner.runUntil(() -> !MyApplication.getDevice, 5000)) {
            throw new AssertionError("the home page still has the router");
        }
        AppRunner.runUntil(() -> false, 1000); // the home page's reader sees its broken link and ends
    }

    /**
     * Android's connectivity broadcast is sticky: a receiver that registers for it hears the
     * current state at once (IMIFIPhoneService's receiver sets its "network up" flag from it).
     */
    static void stickyConnectivity() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** From the start, logged in, to the home menu's entry with that text, tapped as a user does. */
    static Activity fromMenu(String phone, String entry) {
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, PWD);
        View text = AppRunner.find(main.getWindow().getDecorView(), entry);
        ((ViewGroup) text.getParent()).findViewById(R.id.index_menu_icon).performClick();
        return AppRunner.follow(main);
    }

    /** Presses the button that shows the text (a title may show the same words). */
    static void press(Activity a, String text) {
        View b = button(a.getWindow().getDecorView(), text);
        if (b == null) {
            throw new AssertionError("no button \"" + text + "\" on " + AppRunner.describe(a));
        }
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button as a finger does, so a button that takes no clicks ignores it. */
    static void touch(Activity a, String text) {
        View b = button(a.getWindow().getDecorView(), text);
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View button(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = button(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Lays the screen out (lists make their rows) and lets the main looper run. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen shows the text. */
    static boolean shows(Activity a, String text, long ms) {
        boolean shown = AppRunner.runUntil(() -> {
            layout(a);
            return AppRunner.find(a.getWindow().getDecorView(), text) != null;
        }, ms);
        if (!shown) {
            System.out.println("\"" + text + "\" not shown on " + AppRunner.describe(a));
        }
        return shown;
    }

    /** The shown dialog (the newest first) that holds the text, or null. */
    static Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && AppRunner.find(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }
}
