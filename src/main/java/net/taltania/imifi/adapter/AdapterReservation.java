/*
 * Lists reservations with begin and end times, a zone name, a phone number and two status flags.
 * The zone name is found by matching the reservation's ops code against the states list. Tapping a
 * row's main layout starts ReservationActicvity with the reservation as an extra, followed by a
 * slide transition. The data can be replaced through changeData, which triggers a plain redraw.
 */
package net.taltania.imifi.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.ReservationActicvity;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.Reservation;
import net.taltania.imifi.model.State;
import net.taltania.imifi.util.TimeUtil;

@SuppressLint("ResourceAsColor")
public class AdapterReservation extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context = null;
    private int selectedId = -1;
    private List<Reservation> allReservations = null;
    private ListOnClickListener listener = null;
    private List<State> states = null;

    /**
     * context is cast to Activity in the click handler, so it must be an Activity for the
     * transition call to succeed.
     */
    public AdapterReservation(Context context, List<Reservation> allReservations, List<State> states) {
        this.context = context;
        this.allReservations = allReservations;
        this.states = states;
        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Uses notifyDataSetChanged, so existing rows are rebound with the new list.
     */
    public void changeData(List<Reservation> allReservations) {
        this.allReservations = allReservations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allReservations == null ? 0 : allReservations.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_list_reservation_item, null);
            holder.mainlayout = (LinearLayout) convertView.findViewById(R.id.imifi_reservation_main_layout);
            holder.beginText = (TextView) convertView.findViewById(R.id.imifi_reservation_begin);
            holder.endText = (TextView) convertView.findViewById(R.id.imifi_reservation_end);
            holder.zoneText = (TextView) convertView.findViewById(R.id.imifi_reservation_zone);
            holder.phoneText = (TextView) convertView.findViewById(R.id.imifi_reservation_phone);
            holder.languageText = (TextView) convertView.findViewById(R.id.imifi_reservation_language);
            holder.dataText = (TextView) convertView.findViewById(R.id.imifi_reservation_data);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (allReservations != null) {
            final Reservation info = allReservations.get(position);
            if (info != null) {

                // The zone is cleared first, so a recycled row never shows the previous
                // reservation's zone when no state matches.
                holder.zoneText.setText("");
                if (states != null) {
                    System.out.println("dsfdsfsd");
                    for (State state : states) {
                        // The numeric ops code is turned into a string by concatenation, so an ops
                        // code of 86 matches a state whose code is "86". The loop breaks at the
                        // first match, so an earlier duplicate wins.
                        if (state.getOps_code().equals("" + info.getOps_code())) {
                            holder.zoneText.setText(state.getZh_name());
                            break;
                        }

                    }
                }
                // Begin and end are parsed with Long.valueOf before TimeUtil formats them. A null
                // or non-numeric value throws NumberFormatException here.
                holder.beginText.setText(TimeUtil.TimeStamp2Date2(Long.valueOf(info.getBegin())));
                holder.endText.setText(TimeUtil.TimeStamp2Date2(Long.valueOf(info.getEnd())));
                holder.phoneText.setText(info.getPhoneNum());

                // A flag of exactly 1 shows the first label and any other value shows the second.
                // The phone flag below follows the same rule but writes into languageText.
                if (info.getData() == 1) {
                    holder.dataText.setText("开通");
                } else {
                    holder.dataText.setText("未开通");
                }
                if (info.getPhone() == 1) {
                    holder.languageText.setText("开通");

                } else {
                    holder.languageText.setText("未开通");
                }

                // The listener sits on the main layout rather than on convertView, so only taps
                // inside that layout open the details.
                holder.mainlayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent ii2 = new Intent(context, ReservationActicvity.class);
                        // putExtra accepts a Reservation only because it is Serializable or
                        // Parcelable. The receiving activity reads it back under the key
                        // "reservation".
                        ii2.putExtra("reservation", info);
                        context.startActivity(ii2);
                        ((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                });

            }
        }
        return convertView;
    }

    class ViewHolder {
        private LinearLayout mainlayout;
        private TextView zoneText;
        private TextView beginText;
        private TextView endText;
        private TextView languageText;
        private TextView dataText;
        private TextView phoneText;

    }

}
