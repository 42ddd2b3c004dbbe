/*
 * Lists data packages by price and title, with the chosen package on a highlighted background. The
 * host fragment must be a ReChargeFrameInstanceFragment. Each time the chosen row is bound, the
 * adapter pushes that row's price to the fragment through setPrice. A tap sends the row's position
 * through setPosition, stores the package and redraws. The redraw binds the new row, which in turn
 * pushes its price, so the fragment's price follows the selection.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.fragment.ReChargeFrameInstanceFragment;
import net.taltania.imifi.model.Packdatamall;

public class AdapterReChargeFlow extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context = null;
    private Packdatamall selectInfo = null;
    private List<Packdatamall> chargeList = null;
    private ReChargeFrameInstanceFragment chargeActivity = null;

    public AdapterReChargeFlow(Context context, Fragment activity, List<Packdatamall> chargeList) {
        this.context = context;
        // A fragment of any other type makes this cast throw ClassCastException.
        this.chargeActivity = (ReChargeFrameInstanceFragment) activity;
        this.chargeList = chargeList;
        // Requires a non-null, non-empty list, because get(0) runs unconditionally. The first
        // package is the default choice.
        this.selectInfo = chargeList.get(0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * selectInfo is kept, so the highlight carries over to a new list only where a package id
     * matches.
     */
    public void changeData(List<Packdatamall> chargeList) {
        this.chargeList = chargeList;
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return chargeList == null ? 0 : chargeList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_rechargeflow_item, null);
            holder.price = (TextView) convertView.findViewById(R.id.imifi_country_name);
            holder.title = (TextView) convertView.findViewById(R.id.imifi_country_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (chargeList != null) {
            final Packdatamall state = chargeList.get(position);
            if (state != null) {

                // The price is prefixed with a fixed label and the currency sign, so a price of 30
                // shows as "价格: ￥ 30".
                holder.price.setText("价格: ￥ " + state.getPrice());
                holder.title.setText(state.getTitle());

                // Matching is by id. Both branches set a background, so recycled rows lose a stale
                // highlight.
                if (selectInfo != null && selectInfo.getId() == state.getId()) {
                    convertView.setBackgroundResource(R.drawable.schedulsure_btn_shape7);

                    // Runs on every bind of the chosen row, not just after a tap, so the fragment
                    // is updated again whenever the list redraws.
                    chargeActivity.setPrice(state.getPrice());

                } else {
                    convertView.setBackgroundResource(R.drawable.schedulsure_btn_shape6);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setPosition receives the tapped position. The new price reaches the
                        // fragment only on the rebind that notifyDataSetChanged triggers.
                        chargeActivity.setPosition(position);
                        selectInfo = state;
                        notifyDataSetChanged();
                    }
                });
            }
        }
        return convertView;
    }


    public Packdatamall getSelectedInfo() {
        return selectInfo;
    }


    class ViewHolder {
        private TextView price;
        private TextView title;
    }

}
