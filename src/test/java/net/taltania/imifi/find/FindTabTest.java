package net.taltania.imifi.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.ImifiActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.SelectCityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The find tab shows the city of the phone's location and leads to local life and promotions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindTabTest.PlaceGeocoder.class)
public class FindTabTest {

    /** The place names every Geocoder gives, as the phone's geocoding service would. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return new ArrayList<>(PLACES.subList(0, Math.min(max, PLACES.size())));
        }
    }

    @Before
    public void noPlace() {
        PlaceGeocoder.PLACES.clear();
    }

    private static void locateAt(double lat, double lng, String city) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        if (city != null) {
            Address a = new Address(Locale.CHINA);
            a.setCountryName("日本");
            a.setLocality(city);
            PlaceGeocoder.PLACES.add(a);
        }
    }

    private static String city(MainActivity main) {
        return ((TextView) main.findViewById(R.id.local_city)).getText().toString();
    }

    @Test
    public void findTabShowsLocatedCityAndOpensLocalLifeAndPromotions() {
        locateAt(35.68, 139.76, "东京");
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "发现");
        assertTrue(AppRunner.describe(main), AppRunner.runUntil(() -> "东京".equals(city(main)), 5000));

        AppRunner.tap(main, "本地生活");
        Activity cities = AppRunner.follow(main);
        assertEquals(SelectCityActivity.class, cities.getClass());
        cities.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();

        AppRunner.tap(main, "爱菲活动");
        assertEquals(ImifiActivity.class, AppRunner.follow(main).getClass());
    }

    @Test
    public void findTabWithoutAFixOrWithoutAPlaceNameShowsNoCity() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "发现");
        AppRunner.runUntil(() -> false, 300);
        assertEquals("定位中…", city(main));

        // a fix that the geocoder can't name: still no city
        locateAt(35.68, 139.76, null);
        MainActivity again = AppRunner.toMain();
        AppRunner.tap(again, "发现");
        AppRunner.runUntil(() -> false, 300);
        assertEquals("定位中…", city(again));
    }

    @Test
    public void deniedLocationShowsTheMessageAndTheTabWithoutCity() {
        locateAt(35.68, 139.76, "东京");
        MainActivity main = AppRunner.toMain();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppRunner.tap(main, "发现");
        // the tab asks first; the user refuses
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppRunner.runUntil(() -> false, 300);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals("定位中…", city(main));
    }
}
