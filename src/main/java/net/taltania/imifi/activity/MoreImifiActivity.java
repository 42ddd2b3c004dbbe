/*
 * Shows a menu page whose title comes from a string resource, with a back button and two rows.
 * Each row opens another screen, one for bills and one for scheduled service, with a right-to-left
 * slide; back closes this page with the reverse slide. The action bar's right button is hidden
 * here.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.R;

public class MoreImifiActivity extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout actionbarLayout=null;
	private ImageButton backBtn=null;
	private Button saveBtn=null;
	private TextView titleText=null;
	private LinearLayout my_bill = null;
	private LinearLayout my_order = null;
	/**
	 * initView must run before initDate and setListener, which both use the view fields it sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_imifi);
		initView();
		initDate();
		setListener();
	}
	private void setListener() {
		backBtn.setOnClickListener(this);
		my_bill.setOnClickListener(this);
		my_order.setOnClickListener(this);
	}
	private void initDate() {
		titleText.setText(getString(R.string.app_more_title));
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
	}
	private void initView() {
		actionbarLayout=(RelativeLayout) findViewById(R.id.imifi_more_action_bar);
		backBtn=(ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn=(Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText=(TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		my_bill = (LinearLayout) findViewById(R.id.my_bill);
		my_order = (LinearLayout) findViewById(R.id.my_order);
	}
	@Override
	public void onClick(View v) {
		// One variable serves both rows, since only one branch runs per click.
		Intent intent_my_bill = null;
		switch(v.getId()){
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.my_bill:
			intent_my_bill = new Intent();
			intent_my_bill.setClass(this, MyBillActivity.class);
			startActivity(intent_my_bill);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
			
		case R.id.my_order:
			intent_my_bill = new Intent();
			intent_my_bill.setClass(this, ScheduleServiceActivity.class);
			startActivity(intent_my_bill);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}
	
	/**
	 * Clears the view fields, then finishes with the slide from the left so the exit mirrors the
	 * entry animation used for the rows.
	 */
	private void myfinish(){
		actionbarLayout=null;
		backBtn=null;
		saveBtn=null;
		titleText=null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
}
