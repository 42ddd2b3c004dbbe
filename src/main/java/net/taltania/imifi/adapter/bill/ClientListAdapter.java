/*
 * Lists CurrentUser devices, showing host name, IP and MAC in each row, with a button that starts
 * blacklisting that device. Tapping the button opens a confirmation dialog built from the shared
 * dialog_all layout. Confirming passes the device's MAC to the owning ClientInstanceFragment
 * through setForrbiddenUsers; cancelling only closes the dialog. changeData replaces the list and
 * redraws, and rows are recycled through a ViewHolder tag.
 */
package net.taltania.imifi.adapter.bill;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.fragment.bill.ClientInstanceFragment;
import net.taltania.imifi.model.CurrentUser;

public class ClientListAdapter extends BaseAdapter {

	private List<CurrentUser> users = null;
	private Context context = null;
	private ClientInstanceFragment fragment = null;
	private LayoutInflater mInflater = null;

	public ClientListAdapter(ClientInstanceFragment fragment, Context context,
			List<CurrentUser> users) {
		this.fragment = fragment;
		this.context = context;
		this.users = users;
		this.mInflater = LayoutInflater.from(context);
	}

	public void changeData(List<CurrentUser> users) {
		this.users = users;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return users == null ? 0 : users.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the CurrentUser at that position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.fragment_client_list_item, null);
			holder.device_name = (TextView) convertView
					.findViewById(R.id.device_name);
			holder.device_IP = (TextView) convertView
					.findViewById(R.id.device_ip);
			holder.device_mac = (TextView) convertView
					.findViewById(R.id.device_mac);
			holder.button = (Button) convertView
					.findViewById(R.id.forbidden_users);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (users != null) {
			CurrentUser user = users.get(position);
			if (user != null) {
				holder.device_name.setText(user.getHostName());
				holder.device_IP.setText(user.getIP());
				holder.device_mac.setText(user.getMAC());
				// A new listener is made on each bind because a recycled row may now stand for a
				// different position.
				holder.button.setOnClickListener(new MyOnClickListener(position));
			}
		}
		return convertView;
	}
	
	private void showTipsDialog(String hostname,String mmac){
		// The arguments are copied into final locals so that the anonymous click listeners below
		// can capture them.
		final String name = hostname;
		final String mac = mmac;
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("加入黑名单");
		messageText.setText("你将" + name + "设备加入黑名单中,该设备将不能连接到爱米菲设备");
		Button cancelBtn = (Button) dialog
				.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the MAC goes to the fragment; the host name is used only in the message
				// text.
				fragment.setForrbiddenUsers(mac);
				dialog.dismiss();
				
			}
		});
	}

	/**
	 * Keeps one row's three labels and its button, so rebinding skips findViewById.
	 */
	class ViewHolder {

		private TextView device_name;

		private TextView device_IP;

		private TextView device_mac;
		
		private Button button;
		
	}
	
	/**
	 * Holds the row's position and looks up the CurrentUser only at click time, from whatever list
	 * users holds at that moment.
	 */
	class MyOnClickListener implements View.OnClickListener{
		private int position;
		public MyOnClickListener(int pos){
			position = pos;
		}
		@Override
		public void onClick(View v) {
			System.out.println(">>>>>>>>>>>>>>"+position);
			showTipsDialog(users.get(position).getHostName(), users.get(position).getMAC());
		}
	}
}
