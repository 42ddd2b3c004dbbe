/*
 * Lists MAC addresses on the blacklist, one row per CurrentUserMAC, each with a button to lift the
 * block. The button opens a confirmation dialog from the shared dialog_all layout. Confirming
 * calls the owning ClientInstanceFragment's revovery with that MAC and closes the dialog.
 * changeData swaps the list and redraws, and rows are recycled through a ViewHolder tag.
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
import net.taltania.imifi.model.CurrentUserMAC;

public class ClientMacListAdapter extends BaseAdapter {

	private List<CurrentUserMAC> usersmac = null;
	private Context context = null;
	private ClientInstanceFragment fragment = null;
	private LayoutInflater mInflater = null;

	public ClientMacListAdapter(ClientInstanceFragment fragment, Context context,
			List<CurrentUserMAC> usersmac) {
		this.fragment = fragment;
		this.context = context;
		this.usersmac = usersmac;
		this.mInflater = LayoutInflater.from(context);
	}

	public void changeData(List<CurrentUserMAC> usersmac) {
		this.usersmac = usersmac;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as zero rows.
		return usersmac == null ? 0 : usersmac.size();
	}

	public Object getItem(int position) {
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
					R.layout.fragment_forbidden_list_item, null);
			holder.device_mac = (TextView) convertView
					.findViewById(R.id.device_mac);
			holder.button = (Button) convertView
					.findViewById(R.id.forbidden_users);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (usersmac != null) {
			CurrentUserMAC user = usersmac.get(position);
			if (user != null) {
				holder.device_mac.setText(user.getMAC());
				// The listener is replaced on each bind, so a recycled row acts on its current
				// position.
				holder.button.setOnClickListener(new MyOnClickListener(position));
			}
		}
		return convertView;
	}
	
	private void showTipsDialog(String mac){
		// Copied to a final local so the confirm listener can capture it.
		final String mmac = mac;
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// The dialog is shown first; its views are then looked up and filled in.
		dialog.show();
		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("解除黑名单");
		messageText.setText("你将" + mmac + "设备从黑名单中解除");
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
				// Dismissal comes after the fragment call, so the dialog stays up while revovery
				// runs.
				fragment.revovery(mmac);
				dialog.dismiss();
				
			}
		});
	}

	class ViewHolder {

		private TextView device_mac;
		
		private Button button;
		
	}
	
	/**
	 * Reads the MAC from usersmac at click time, not at bind time, so it follows the list that
	 * changeData last set.
	 */
	class MyOnClickListener implements View.OnClickListener{
		private int position;
		public MyOnClickListener(int pos){
			position = pos;
		}
		@Override
		public void onClick(View v) {
			System.out.println(">>>>>>>>>>>>>>"+position);
			showTipsDialog(usersmac.get(position).getMAC());
		}
	}
}
