package net.taltania.imifi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.AddNewAddressActivity;
import net.taltania.imifi.activity.AddressEditActivity;
import net.taltania.imifi.activity.AddressInfoActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ManagerShoppingAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shipping addresses: list, add and edit in one form, set default, delete; view one and edit one field. */
@RunWith(RobolectricTestRunner.class)
public class ShippingAddressTest {

    /** 我的 → 我的收货地址. */
    private static Activity addresses(MainActivity main) {
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "我的收货地址");
        Activity list = AppRunner.follow(main);
        assertEquals(ManagerShoppingAddress.class, list.getClass());
        return list;
    }

    private static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.address_listView);
    }

    private static void fill(Activity form, String name, String phone, String state, String city, String street) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        ((EditText) form.findViewById(R.id.state)).setText(state);
        ((EditText) form.findViewById(R.id.city)).setText(city);
        ((EditText) form.findViewById(R.id.street)).setText(street);
    }

    /** 新增收货地址, the form filled and saved; back on the list once it shows n rows. */
    private static void add(Activity list, String name, String city, int n) {
        AppRunner.tap(list, "新增收货地址");
        Activity form = AppRunner.follow(list);
        assertEquals(AddNewAddressActivity.class, form.getClass());
        fill(form, name, "13912345678", "广东", city, "人民路8号");
        AppRunner.tap(form, "保存");
        assertTrue(AppRunner.runUntil(() -> form.isFinishing(), 10000));
        assertEquals("添加新地址成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRunner.runUntil(() -> rows(list).getChildCount() == n, 10000));
    }

    private static View row(Activity list, String name) {
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            View r = rows(list).getChildAt(i);
            if (name.equals(ShopTest.text(r.findViewById(R.id.name)))) {
                return r;
            }
        }
        return null;
    }

    private static boolean isDefault(Activity list, String name) {
        return ((CheckBox) row(list, name).findViewById(R.id.set_defult)).isChecked();
    }

    @Test
    public void listAddEditSetDefaultDelete() {
        MainActivity main = ShopSteps.loggedIn("13800380001");
        Activity list = addresses(main);
        add(list, "王五", "广州", 1);
        add(list, "赵六", "佛山", 2);
        assertTrue(isDefault(list, "赵六")); // every save makes the address the default
        assertFalse(isDefault(list, "王五"));

        AppRunner.tapIn(row(list, "王五"), "设为默认");
        assertTrue(AppRunner.runUntil(() -> "设置默认地址成功".equals(ShadowToast.getTextOfLatestToast())
                && isDefault(list, "王五") && !isDefault(list, "赵六"), 10000));

        AppRunner.tapIn(row(list, "赵六"), "编辑");
        Activity form = AppRunner.follow(list);
        assertEquals("编辑收货地址", ShopTest.text(form, R.id.imifi_title_str));
        assertEquals("佛山", ((EditText) form.findViewById(R.id.city)).getText().toString());
        ((EditText) form.findViewById(R.id.city)).setText("东莞");
        AppRunner.tap(form, "保存");
        assertTrue(AppRunner.runUntil(() -> form.isFinishing(), 10000));
        assertTrue(AppRunner.runUntil(() -> row(list, "赵六") != null
                && "广东 东莞 人民路8号".equals(ShopTest.text(row(list, "赵六").findViewById(R.id.address))), 10000));

        AppRunner.tapIn(row(list, "王五"), "删除");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认要删除该收货地址吗?", ShopTest.text(ask.findViewById(R.id.dialog_all_message)));
        AppRunner.tapIn(ask.getWindow().getDecorView(), "确定");
        assertTrue(AppRunner.runUntil(() -> rows(list).getChildCount() == 1 && row(list, "王五") == null, 10000));
    }

    @Test
    public void addressInfoEditsOneField() throws JSONException {
        MainActivity main = ShopSteps.loggedIn("13800380002");
        ShopSteps.savedAddress("孙七", "13800380002", "浙江", "杭州", "西湖路2号");
        Activity info = AppRunner.start(new Intent(main, AddressInfoActivity.class));
        assertTrue(AppRunner.runUntil(() -> "孙七".equals(ShopTest.text(info, R.id.imifi_address_name_text)), 10000));
        assertEquals("杭州", ShopTest.text(info, R.id.imifi_address_city_text));
        AppRunner.tap(info, "联系人");
        Activity edit = AppRunner.follow(info);
        assertEquals(AddressEditActivity.class, edit.getClass());
        assertEquals("编辑联系人", ShopTest.text(edit, R.id.imifi_title_str));
        ((EditText) edit.findViewById(R.id.imifi_address_edit)).setText("孙七七");
        AppRunner.tap(edit, "保存");
        assertTrue(AppRunner.runUntil(() -> edit.isFinishing(), 10000));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        JSONObject saved = ShopSteps.call("app/usermalladdr").getJSONObject("response").getJSONObject("response");
        assertEquals("孙七七", saved.getString("name"));
        assertEquals("杭州", saved.getString("city"));
    }

    @Test
    public void formRefusesEmptyFieldsAndDefaultDeleteAsksOtherwise() {
        MainActivity main = ShopSteps.loggedIn("13800380003");
        Activity list = addresses(main);
        AppRunner.tap(list, "新增收货地址");
        Activity form = AppRunner.follow(list);
        AppRunner.tap(form, "保存");
        assertEquals("收货人不能为空", ShadowToast.getTextOfLatestToast());
        fill(form, "周八", "13912345678", "江苏", "南京", "");
        AppRunner.tap(form, "保存");
        assertEquals("街道地址不能为空", ShadowToast.getTextOfLatestToast());
        fill(form, "周八", "13912345678", "江苏", "南京", "   ");
        ShadowToast.reset();
        AppRunner.tap(form, "保存");
        assertEquals("街道地址不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        form.finish();
        AppRunner.settle();

        ShopSteps.savedAddress("周八", "13912345678", "江苏", "南京", "中山路1号");
        list.finish();
        list = addresses(main);
        Activity shown = list;
        assertTrue(AppRunner.runUntil(() -> rows(shown).getChildCount() == 1, 10000));
        AppRunner.tapIn(row(list, "周八"), "删除");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("默认的收货地址,确定要删除吗?", ShopTest.text(ask.findViewById(R.id.dialog_all_message)));
        AppRunner.tapIn(ask.getWindow().getDecorView(), "确定");
        assertTrue(AppRunner.runUntil(() -> rows(shown).getChildCount() == 0, 10000));

        // with no address left, the address screen hands over to the list
        Activity info = AppRunner.start(new Intent(main, AddressInfoActivity.class));
        assertTrue(AppRunner.runUntil(() -> info.isFinishing(), 10000));
        assertEquals(ManagerShoppingAddress.class, AppRunner.follow(info).getClass());
    }
}
