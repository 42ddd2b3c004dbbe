package net.taltania.imifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.util.MD5Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starts the app as Android does, with the stand-ins of stubs/ running, and walks its screens. */
public final class AppRunner {
    private AppRunner() {
    }

    /** The stand-ins, and what a user grants: the permissions the app asks for. */
    public static void prepare() {
        stubs.web.WebService.start();
        stubs.router.Router.start();
        stubs.relay.Relay.start();
        // an AsyncTask's background part runs at once, as on a phone's idle worker, so its result
        // reaches the main thread before the reply to the request that the background part sent
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi on the router's network: its gateway (first octet in the lowest byte) is this machine
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        onRouterWifi(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** Idles the main looper, letting worker threads answer, until cond holds or ms pass. */
    public static boolean runUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            settle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app's clock run on by ms, as its delayed messages expect. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The launcher's intent, as Android starts the app. */
    public static Activity launch() {
        STACK.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** The screens as Android stacks them: the top one is resumed, those under it stopped. */
    private static final Deque<ActivityController<? extends Activity>> STACK = new ArrayDeque<>();

    /** Creates, starts and resumes the activity that the intent names, stopping the one under it. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        ActivityController<? extends Activity> under = STACK.peek();
        if (under != null && under.get().isFinishing()) {
            STACK.pop().pause().stop().destroy();
            under = STACK.peek();
        }
        if (under != null) {
            under.pause().stop();
        }
        try {
            String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(cls), intent);
            STACK.push(c);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the finished screens on top, and brings back the one under them. */
    public static void settle() {
        boolean closed = false;
        while (!STACK.isEmpty() && STACK.peek().get().isFinishing()) {
            STACK.pop().pause().stop().destroy();
            closed = true;
        }
        if (closed && !STACK.isEmpty()) {
            STACK.peek().restart().resume();
        }
    }

    /** The start as a user makes it: the launcher, past the first-run guide, to MainActivity. */
    public static MainActivity toMain() {
        prepare();
        Activity index = launch();
        Activity next = follow(index);
        if (next == null) {
            idleFor(2000);
            next = follow(index);
        } else {
            ((ViewPager) next.findViewById(R.id.viewpager_launcher)).setCurrentItem(2);
            tap(next, "立即体验");
            next = follow(next);
        }
        return (MainActivity) next;
    }

    /** An account that the web service already has, made the way the register screen makes one. */
    public static void account(String phone, String pwd) {
        prepare();
        fetch("https://www.service.example/sendsms?mobile=" + phone);
        fetch("https://www.service.example/mobilereg?mobile=" + phone + "&valicode="
                + stubs.web.WebService.lastCode(phone) + "&pwd=" + MD5Util.Md5(pwd));
    }

    /** Logs in from the home tab's login row, as a user does; returns to MainActivity. */
    public static void login(MainActivity main, String phone, String pwd) {
        tap(main, "登录");
        Activity login = follow(main);
        ((EditText) login.findViewById(R.id.imifi_phonelogin_account_edit)).setText(phone);
        ((EditText) login.findViewById(R.id.imifi_phonelogin_pwd_edit)).setText(pwd);
        login.findViewById(R.id.imifi_phonelogin_btn).performClick();
        if (!runUntil(() -> STACK.peek().get() == main, 10000)) {
            throw new AssertionError("login failed: " + describe(login));
        }
    }

    /** The screen that the given one (or a service) started last, started in its turn; null if none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : start(next);
    }

    /** Taps the shown text as a user does: its view, or the nearest clickable one around it. */
    public static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe(a));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The screen's class and the texts and controls it shows. */
    public static String describe(Activity a) {
        StringBuilder sb = new StringBuilder("== ").append(a.getClass().getName()).append('\n');
        describe(a.getWindow().getDecorView(), sb, 1);
        return sb.toString();
    }

    private static void describe(View v, StringBuilder sb, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            line = v.getClass().getSimpleName() + (v instanceof CompoundButton
                    ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "") + ": " + t;
        } else if (v instanceof AdapterView) {
            line = v.getClass().getSimpleName() + " (" + ((AdapterView<?>) v).getCount() + " rows)";
        } else if (v.isClickable()) {
            line = v.getClass().getSimpleName() + " (control)";
        }
        if (line != null) {
            sb.append("  ".repeat(depth)).append(line).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), sb, depth + (line != null ? 1 : 0));
            }
        }
    }

    // ---- the phone on the router's Wi-Fi; taps in dialogs ----

    /** The phone joined to the router's Wi-Fi, as Android reports it: the active network and its SSID. */
    private static void onRouterWifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(stubs.router.Router.ssid());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Taps the shown text in the uppermost dialog that shows it, as a user does (a list row too). */
    public static void tapDialog(String text) {
        idleFor(100); // the dialog lays out its rows
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), text) : null;
            if (v == null) {
                continue;
            }
            while (!v.isClickable() && v.getParent() instanceof View) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                v = (View) v.getParent();
            }
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }

    /** Taps the icon of the home tab's menu item with that text, as a user does. */
    public static void tapMenu(Activity main, String text) {
        GridView grid = (GridView) main.findViewById(R.id.index_menu);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (text.contentEquals(((TextView) item.findViewById(R.id.index_menu_text)).getText())) {
                item.findViewById(R.id.index_menu_icon).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item \"" + text + "\" on " + describe(main));
    }

    /** As runUntil, with the app's clock running along (delayed messages, redraws). */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        return runUntil(() -> {
            idleFor(20);
            return cond.getAsBoolean();
        }, ms);
    }

    // ---- screens started for a result, and dialogs and popups ----

    /** Hands the finished screen's result to the one that started it for a result, as Android does. */
    public static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** Taps the shown text in a window of its own (a dialog's or a popup's views), as tap does on a screen. */
    public static void tapIn(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + root);
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails when the app has sent a session, an authorize_id or a password, or asked for updates, over plain http. */
    public static void assertNoCleartext() {
        org.junit.Assert.assertEquals(java.util.Collections.emptySet(), stubs.web.WebService.cleartext());
    }

    /** The web service's answer to a GET, as a test reads the state it keeps. */
    public static String fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            c.disconnect();
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- services: Robolectric only records startService and stopService; these run them as Android does

    private static final java.util.List<Intent> ASKED = new java.util.ArrayList<>();
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> RUNNING =
            new java.util.HashMap<>();

    /** Creates (once) and starts the service of that class that the app asked for; null if it asked for none. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Service> T runService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ASKED.add(i);
        }
        for (Intent i : ASKED) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                ASKED.remove(i);
                org.robolectric.android.controller.ServiceController<T> c =
                        (org.robolectric.android.controller.ServiceController<T>) RUNNING.get(cls.getName());
                if (c == null) {
                    c = Robolectric.buildService(cls, i).create();
                    RUNNING.put(cls.getName(), c);
                }
                c.withIntent(i).startCommand(0, 1);
                return c.get();
            }
        }
        return null;
    }

    /** Destroys the services that the app stopped (stopService), as Android does. */
    public static void stopServices() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            if (i.getComponent() != null && RUNNING.containsKey(i.getComponent().getClassName())) {
                RUNNING.remove(i.getComponent().getClassName()).destroy();
            }
        }
    }

    /** Destroys every service still running, as when the app's process ends. */
    public static void endServices() {
        ASKED.clear();
        for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> c : RUNNING.values()) {
            c.destroy();
        }
        RUNNING.clear();
    }
}
