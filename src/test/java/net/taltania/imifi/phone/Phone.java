package net.taltania.imifi.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.util.MD5Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;

/** The phone's parts and the steps before the phone screens: Wi-Fi, services, contacts, accounts. */
final class Phone {
    private Phone() {
    }

    /** The phone is on the router's Wi-Fi (AppRunner.prepare gives its gateway): call before toMain. */
    static void onRouterWifi() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone's default ringtone, a sound Robolectric's media player can play. */
    static void ringtone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The phone's telephony can handle SMS (the app has SmsManager split long texts). */
    static void smsSupport() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public android.os.IBinder asBinder() {
                return new android.os.Binder();
            }
        });
    }

    private static void setStatic(Class<?> cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The services that the app has started, running as Android runs them (by class name). */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    /** Creates each service that the app started since the last call and hands it the start. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = SERVICES.get(cls);
            try {
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
                    SERVICES.put(cls, c);
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                            c.get().onBind(intent));
                }
                c.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stops the services, as Android does when the app ends: their threads and links close. */
    static void stopServices() {
        for (ServiceController<? extends Service> c : SERVICES.values()) {
            c.destroy();
        }
        SERVICES.clear();
    }

    /** The phone's address book: name and number of each contact. */
    static final List<String[]> CONTACTS = new ArrayList<>();

    static void contact(String name, String number) {
        CONTACTS.add(new String[] { name, number });
    }

    /**
     * Before a test, as a new process of the app finds it (Robolectric keeps the app's static
     * fields from test to test): its own database file, the SIM-box line's "network is up" flag
     * at its start value, and the phone's address book, empty.
     */
    static void fresh() {
        setStatic(net.taltania.imifi.util.database.DBHelper.class, "dBhelpInstance", null);
        setStatic(net.taltania.imifi.service.IMIFIPhoneService.class, "isContinue", true);
        CONTACTS.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The contacts provider as the app queries it: one row per phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : CONTACTS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1]
                            : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[0] : null;
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * An account with the router bound and VIP bought, made as its screens make them: register,
     * bind the router's SN, order the VIP pack and the payment provider's notice that it is paid.
     */
    static void vipAccount(String phone, String pwd) {
        AppRunner.account(phone, pwd);
        JsonObject user = get("login?name=" + phone + "&passwd=" + MD5Util.Md5(pwd)).getAsJsonObject("response");
        String auth = "authorize_id=" + user.get("authorize_id").getAsString();
        get("app/updateuserbindseq?" + auth + "&seq=" + stubs.router.Router.sn());
        routerAuth = auth;
        JsonObject order = get("app/vipspeedlimit?" + auth + "&type=1").getAsJsonObject("response");
        stubs.web.WebService.notifyPaid(order.getAsJsonObject("detail").get("id").getAsString());
    }

    /** The accounts that hold the SIM box and the router, which one account at a time may bind. */
    private static String boxAuth, routerAuth;

    /** An account with SIM box seq bound, as the bind screen makes it. */
    static void boxAccount(String phone, String pwd, String seq) {
        AppRunner.account(phone, pwd);
        JsonObject user = get("login?name=" + phone + "&passwd=" + MD5Util.Md5(pwd)).getAsJsonObject("response");
        boxAuth = "authorize_id=" + user.get("authorize_id").getAsString();
        get("app/userbindsimbox?" + boxAuth + "&seq=" + seq + "&phone=" + phone);
    }

    /** After a test: the services stop and the SIM box is unbound again, for the next account. */
    static void cleanUp() {
        stopServices();
        if (boxAuth != null) {
            for (com.google.gson.JsonElement box : get("app/userbindsimboxlist0?" + boxAuth).getAsJsonArray("response")) {
                get("app/userunbindsimbox?" + boxAuth + "&id=" + box.getAsJsonObject().get("id").getAsString());
            }
            boxAuth = null;
        }
        if (routerAuth != null) {
            get("app/updateuserunbindseq?" + routerAuth);
            routerAuth = null;
        }
    }

    private static JsonObject get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.service.example/" + path).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final String PWD = "pass1234";

    /**
     * The phone hub on the router's line, as a VIP user reaches it: the start on the router's
     * Wi-Fi (MainActivity starts the phone service), log in, 我的 → VIP特权 → 卡盒电话.
     */
    static CallPhoneActivity routerHub(String account) {
        onRouterWifi();
        ringtone();
        vipAccount(account, PWD);
        MainActivity main = AppRunner.toMain();
        runServices();
        waitFor(() -> false, 1000);
        AppRunner.login(main, account, PWD);
        homeFindsRouter();
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "VIP特权");
        Activity vip = AppRunner.follow(main);
        AppRunner.tap(vip, "卡盒电话");
        return (CallPhoneActivity) AppRunner.follow(vip);
    }

    /**
     * Waits until the home tab has found the router. Its device check is a chain of commands on
     * one link that every check shares, so a check started while another's last answer is under
     * way takes that answer for its own and finds no router: the start and the login are let end
     * their checks before the next step, and if none found the router the Wi-Fi's connectivity
     * change (as when it reconnects) runs one check on its own.
     */
    static void homeFindsRouter() {
        for (int i = 0; i < 5; i++) {
            waitFor(() -> false, 1000);
            if (net.taltania.imifi.MyApplication.getInstance().gatewayIp != null
                    && net.taltania.imifi.MyApplication.getDevice) {
                return;
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        throw new AssertionError("the home tab found no router");
    }

    /**
     * The phone hub on a SIM box's line: log in, 卡盒管理 → the first card's 拨号; the loading
     * screen logs in to the relay and starts the line's service, then opens the hub.
     */
    static CallPhoneActivity boxHub(String account) {
        onRouterWifi();
        ringtone();
        smsSupport();
        boxAccount(account, PWD, "SB2016000001");
        MainActivity main = AppRunner.toMain();
        runServices();
        AppRunner.login(main, account, PWD);
        AppRunner.tapMenu(main, "卡盒管理");
        Activity region = AppRunner.follow(main);
        waitFor(() -> texts(region).contains("拨号"), 10000);
        AppRunner.tap(region, "拨号");
        Activity loading = AppRunner.follow(region);
        Activity[] hub = new Activity[1];
        waitFor(() -> {
            runServices();
            return (hub[0] = AppRunner.follow(loading)) != null;
        }, 30000);
        // the line's service sets the box's audio path and SMS store and notices meanwhile
        waitFor(() -> false, 1500);
        return (CallPhoneActivity) hub[0];
    }

    /** Like AppRunner.runUntil, with the app's clock running too, so screens lay out their rows. */
    static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) {
        return AppRunner.runUntil(() -> {
            AppRunner.idleFor(20);
            return cond.getAsBoolean();
        }, ms);
    }

    /** The hub's page whose list has that kind of adapter: calls, contacts or SMS. */
    static ListView page(Activity hub, Class<?> adapter) {
        waitFor(() -> true, 100); // a frame: the pages lay out their rows
        ViewGroup pager = hub.findViewById(net.taltania.imifi.R.id.imifi_phone_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(net.taltania.imifi.R.id.imifi_bill_fragment_list_view);
            if (list != null && adapter.isInstance(list.getAdapter())) {
                return list;
            }
        }
        throw new AssertionError("no page with a " + adapter.getSimpleName());
    }

    /** The whole page (fragment view) that holds a hub list. */
    static View pageOf(View list) {
        View v = list;
        while (v.getParent() instanceof View && ((View) v.getParent()).getId() != net.taltania.imifi.R.id.imifi_phone_pager) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the row of a list that shows text, as a finger on the row does. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + texts(list));
    }

    /** The keypad or other popup shown last. */
    static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p == null || !p.isShowing() ? null : p.getContentView();
    }

    /** Taps the view showing text within root (a popup's or a row's view). */
    static void tapIn(View root, String text) {
        View v = AppRunner.find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a view shows, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }
}
