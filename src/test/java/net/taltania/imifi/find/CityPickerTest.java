package net.taltania.imifi.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.LocalLifeActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.SelectCityActivity;
import net.taltania.imifi.model.SortModel;
import net.taltania.imifi.model.ViewLife;
import net.taltania.imifi.view.sliderbar.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The city picker (service's cities, A–Z bar, pinyin search) and the chosen city's local life. */
@RunWith(RobolectricTestRunner.class)
public class CityPickerTest {

    private static Activity cityPicker() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "发现");
        AppRunner.tap(main, "本地生活");
        Activity cities = AppRunner.follow(main);
        assertEquals(SelectCityActivity.class, cities.getClass());
        assertTrue(AppRunner.describe(cities), AppRunner.runUntil(() -> names(cities).size() == 7, 5000));
        return cities;
    }

    private static ListView list(Activity cities) {
        return (ListView) cities.findViewById(R.id.imifi_select_city_country_lvcountry);
    }

    private static List<String> names(Activity cities) {
        List<String> l = new ArrayList<>();
        ListView lv = list(cities);
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            l.add(((SortModel) lv.getAdapter().getItem(i)).getName());
        }
        return l;
    }

    /** The rows of local life's page (0 sights, 1 food), as its list holds them. */
    private static List<String> page(Activity life, int position) {
        List<String> l = new ArrayList<>();
        ListView lv = pageList(life, position);
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof ViewLife) {
                l.add(((ViewLife) o).getName());
            }
        }
        return l;
    }

    private static ListView pageList(Activity life, int position) {
        for (Fragment f : ((FragmentActivity) life).getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("position") == position && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.imifi_bill_fragment_list_view);
            }
        }
        return null;
    }

    private static Activity open(Activity cities, String name) {
        shadowOf(list(cities)).performItemClick(names(cities).indexOf(name));
        Activity life = AppRunner.follow(cities);
        assertEquals(LocalLifeActivity.class, life.getClass());
        return life;
    }

    @Test
    public void searchByPinyinOpensTheCitysSightsAndFood() {
        Activity cities = cityPicker();
        ((EditText) cities.findViewById(R.id.imifi_select_city_filter_edit)).setText("dj");
        assertEquals(List.of("东京"), names(cities));

        Activity life = open(cities, "东京");
        assertEquals("1", life.getIntent().getStringExtra("id"));
        assertTrue(AppRunner.runUntil(() -> page(life, 0).equals(List.of("浅草寺", "东京塔")), 5000));
        AppRunner.tap(life, "美食");
        assertTrue(AppRunner.runUntil(() -> page(life, 1).equals(List.of("筑地寿司")), 5000));
    }

    @Test
    public void letterBarJumpsToItsCitiesSearchMissesClearAndEnglishListsTheSameCities() {
        Activity cities = cityPicker();
        SideBar bar = (SideBar) cities.findViewById(R.id.imifi_select_city_sidrbar);
        // the service's letters D L M N S X, one band each down the bar: touch the fifth, S
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 4.5f / 6, 0));
        AppRunner.runUntil(() -> true, 0);
        TextView letter = (TextView) cities.findViewById(R.id.imifi_select_city_dialog);
        assertEquals("S", letter.getText().toString());
        assertEquals(View.VISIBLE, letter.getVisibility());
        assertEquals(names(cities).indexOf("首尔"), list(cities).getSelectedItemPosition());

        // a search that matches nothing empties the list; clearing it brings all back
        EditText search = (EditText) cities.findViewById(R.id.imifi_select_city_filter_edit);
        search.setText("zz");
        assertEquals(List.of(), names(cities));
        search.setText("");
        assertEquals(7, names(cities).size());

        AppRunner.tap(cities, "English");
        assertEquals(List.of("Bangkok", "Hong Kong", "London", "New York", "Osaka", "Seoul", "Tokyo"), names(cities));
        assertEquals("6", open(cities, "New York").getIntent().getStringExtra("id"));
    }

    @Test
    public void sightsComeTwentyAPageAndTheFooterLoadsTheNext() {
        Activity cities = cityPicker();
        Activity life = open(cities, "纽约");
        assertTrue(AppRunner.runUntil(() -> page(life, 0).size() == 20, 5000));
        assertEquals("自由女神像", page(life, 0).get(0));
        // scrolled to its end, the list shows the footer "查看更多": a tap loads the next page
        ListView lv = pageList(life, 0);
        lv.setSelection(lv.getCount() - 1);
        assertTrue(AppRunner.runUntil(() -> lv.findViewById(R.id.xlistview_footer_hint_textview) != null, 2000));
        TextView more = (TextView) lv.findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals("查看更多", more.getText().toString());
        ((View) more.getParent().getParent()).performClick();
        assertTrue(AppRunner.runUntil(() -> page(life, 0).equals(List.of("炮台公园")), 5000));
    }
}
