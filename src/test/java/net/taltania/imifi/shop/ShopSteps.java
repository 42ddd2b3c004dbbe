package net.taltania.imifi.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupWindow;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ProductDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the shop's tests do before the screen under test: an account logged in, state it already has in the service. */
final class ShopSteps {
    static final String PWD = "shop123";

    private ShopSteps() {
    }

    /** A new account, the app started and logged in on the home tab. */
    static MainActivity loggedIn(String phone) {
        AppRunner.account(phone, PWD);
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, PWD);
        return main;
    }

    /** Calls the web service as the logged-in user (path and query, authorize_id added). */
    static JSONObject call(String pathAndQuery) {
        String url = "https://www.service.example/" + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?")
                + "authorize_id=" + Uri.encode(MyApplication.getInstance().getAuthorize_id());
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return new JSONObject(body);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(url, e);
        }
    }

    /** A shipping address the account saved earlier (saved as its default). */
    static void savedAddress(String name, String phone, String state, String city, String street) {
        call("app/userupdatemalladdr?itemid=0&defaultaddress=1&zipcode=&username=" + Uri.encode(name) + "&phonenumber="
                + phone + "&state=" + Uri.encode(state) + "&city=" + Uri.encode(city) + "&address1=" + Uri.encode(street));
    }

    /** ProductDetailActivity for the catalogue's group, started as its declaration allows (nothing in the app opens it). */
    static Activity productDetail(Activity from, int group) {
        try {
            String list = call("productslistgroup").getJSONArray("response").getJSONObject(group).toString();
            return AppRunner.start(new Intent(from, ProductDetailActivity.class).putExtra("productlist", list));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view of the screen's pager page index (its fragment was made with that "position"). */
    static View page(Activity screen, int index) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("position") == index) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** The popup shown last (the detail screen's colour and quantity choice). */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
