package net.taltania.imifi.adapter;

import android.content.Intent;
import android.view.View;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.activity.FluxHistoryActivity_1;
import net.taltania.imifi.activity.MyAccountActvity;
import net.taltania.imifi.activity.MyBillActivity;
import net.taltania.imifi.activity.MyDeviceActivity;
import net.taltania.imifi.activity.MyRegionActivity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.activity.ProductBuyActivity;
import net.taltania.imifi.activity.ProductOrderActivity;
import net.taltania.imifi.activity.ScheduleServiceActivity;
import net.taltania.imifi.activity.VipFunctionActivity;

/**
 * Opens the screen of a FunctionListViewAdapter row, in the order of its cases 0 to 8; without a
 * login it opens the login screen instead.
 */
class FunctionListItemClickListener implements View.OnClickListener {
	private static final Class<?>[] SCREENS = { MyAccountActvity.class, MyBillActivity.class,
			MyRegionActivity.class, ScheduleServiceActivity.class, FluxHistoryActivity_1.class,
			MyDeviceActivity.class, VipFunctionActivity.class, ProductBuyActivity.class,
			ProductOrderActivity.class };
	private final FunctionListViewAdapter adapter;
	private final int position;

	FunctionListItemClickListener(FunctionListViewAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Class<?> screen = MyApplication.getInstance().isLogin ? SCREENS[position] : PhoneLoginActivity.class;
		adapter.context.startActivity(new Intent(adapter.context, screen));
	}
}
