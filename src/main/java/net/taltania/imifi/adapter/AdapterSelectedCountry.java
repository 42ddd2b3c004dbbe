/*
 * Shows countries as a single-choice list, with each row giving the name, a daily price and a
 * radio drawable. The selection is held as the country id in selectedId and starts at the first
 * country. Every getView resets the row to unchecked, then checks it only when its id matches.
 * Tapping a row stores that row's id and redraws, and the host reads the choice through
 * getSelectedId.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Country;

public class AdapterSelectedCountry extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context = null;
    /**
     * Holds the id of the chosen country. It stays null when the constructor list was null or
     * empty, and then no row is checked until a tap.
     */
    private String selectedId = null;
    private List<Country> countrysList = null;

    public AdapterSelectedCountry(Context context, List<Country> countrysList) {
        this.context = context;
        this.countrysList = countrysList;
        // Defaults the choice to the first country, so getSelectedId returns a value even if the
        // user never taps.
        if (countrysList != null && countrysList.size() > 0) {
            selectedId = countrysList.get(0).getId();
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps selectedId, so the earlier choice remains checked only if the new list contains that
     * id.
     */
    public void changeData(List<Country> countrysList) {
        this.countrysList = countrysList;
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return countrysList == null ? 0 : countrysList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_selected_country_item, null);
            holder.countryName = (TextView) convertView.findViewById(R.id.imifi_country_name);
            holder.mcheckBox = (TextView) convertView.findViewById(R.id.imifi_country_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Resetting to unchecked is needed because a recycled convertView may still show the
        // checked drawable. setBounds must come first, since setCompoundDrawables draws using the
        // drawable's existing bounds.
        Drawable unsettingDrawable = context.getResources().getDrawable(R.drawable.radio_unchecked);
        unsettingDrawable.setBounds(0, 0, unsettingDrawable.getMinimumWidth(), unsettingDrawable.getMinimumHeight());
        holder.mcheckBox.setCompoundDrawables(null, null, unsettingDrawable, null);

        if (countrysList != null) {
            final Country country = countrysList.get(position);
            if (country != null) {
                holder.countryName.setText(country.getZh_name());
                // The price label wraps the price with the currency sign and a per-day suffix, so
                // a price of 15 shows as "￥15/天".
                holder.mcheckBox.setText("￥" + country.getPrice() + "/天");

                // Ids are compared with equals. Only the matching row overrides the unchecked
                // drawable set above.
                if (selectedId != null && selectedId.equals(country.getId())) {
                    Drawable settingDrawable = context.getResources().getDrawable(R.drawable.radio_checked);
                    settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
                    holder.mcheckBox.setCompoundDrawables(null, null, settingDrawable, null);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured country's id becomes the selection. notifyDataSetChanged
                        // then rebinds the visible rows so the check moves to this row.
                        selectedId = country.getId();
                        notifyDataSetChanged();
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Returns the id, not the Country object, so callers must look the country up in their own
     * list.
     */
    public String getSelectedId() {
        return selectedId;
    }

    class ViewHolder {
        private TextView countryName;
        private TextView mcheckBox;
    }

}
