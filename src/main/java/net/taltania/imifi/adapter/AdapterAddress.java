/*
 * Binds a list of shipping addresses to rows showing name, phone, a one-line address and a default
 * checkbox, and routes row actions back to ManagerShoppingAddress. Delete passes the address id,
 * while edit and set-default pass the row position, so the activity must read those positions
 * against the same list this adapter holds. A fresh row is inflated on every getView call, so no
 * state from an earlier row carries over.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.ManagerShoppingAddress;
import net.taltania.imifi.model.Address;

public class AdapterAddress extends BaseAdapter {
    private List<Address> addressList = null;
    private LayoutInflater inflater = null;
    private Context context = null;
    private ManagerShoppingAddress activity = null;

    public AdapterAddress(
            Context context, ManagerShoppingAddress activity,
            List<Address> addressList) {
        super();
        this.context = context;
        this.activity = activity;
        this.addressList = addressList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given list reference and redraws; later position-based callbacks index into this
     * list.
     */
    public void changeData(List<Address> addressList) {
        this.addressList = addressList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == addressList ? 0 : addressList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Address.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // 每次都重新创建视图，不复用convertView
        viewHolder = new ViewHolder();
        convertView = inflater.inflate(R.layout.address_item, null);

        viewHolder.name = (TextView) convertView.findViewById(R.id.name);
        viewHolder.address = (TextView) convertView.
                findViewById(R.id.address);
        viewHolder.phone = (TextView) convertView
                .findViewById(R.id.phone);
        viewHolder.set_defult = (CheckBox) convertView.
                findViewById(R.id.set_defult);
        viewHolder.delete_address = (LinearLayout) convertView
                .findViewById(R.id.delete_address);
        viewHolder.edit_address = (LinearLayout) convertView
                .findViewById(R.id.edit_address);

        convertView.setTag(viewHolder);

        viewHolder.name.setText(addressList.get(position).getName());
        viewHolder.phone.setText(addressList.get(position).getPhone());
        // State, city and street joined by single spaces, e.g. "CA Springfield Main St".
        viewHolder.address.setText(addressList.get(position).getState() + " "
                + addressList.get(position).getCity() + " "
                + addressList.get(position).getStreet());

        // Only is_default == 1 shows the box checked; any other value shows it unchecked.
        if (addressList.get(position).getIs_default() == 1) {
            viewHolder.set_defult.setChecked(true);
            viewHolder.set_defult.setClickable(false);
            viewHolder.set_defult.setSelected(false);
        } else {
            viewHolder.set_defult.setChecked(false);
        }
        viewHolder.set_defult.setOnClickListener(new MyClickListener(
                viewHolder.set_defult, position));
        viewHolder.delete_address.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.deleteAddress(addressList.get(position).getId());
            }
        });
        viewHolder.edit_address.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                System.out.println("-------------edit----------------");
                activity.editAddress(position);
            }
        });
        return convertView;
    }

    public class ViewHolder {
        private TextView name;
        private TextView address;
        private TextView phone;
        private CheckBox set_defult;
        private LinearLayout delete_address;
        private LinearLayout edit_address;
    }

    class MyClickListener implements View.OnClickListener {

        private int position = 0;
        private CheckBox box = null;

        public MyClickListener(CheckBox box, int position) {
            this.position = position;
            this.box = box;
        }

        @Override
        public void onClick(View v) {
            // A CheckBox toggles itself before its click listener runs. For a non-default address
            // the activity is asked to make it the default. For the current default the box is
            // checked again, so a tap cannot clear it. Values other than 0 and 1 change nothing
            // here, leaving the toggled state shown.
            if (addressList.get(position).getIs_default() == 0) {
                activity.setDefaultAddress(position);
            } else if (addressList.get(position).getIs_default() == 1) {
                box.setChecked(true);
            }
        }
    }
}
