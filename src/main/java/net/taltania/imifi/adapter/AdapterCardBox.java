/*
 * Builds one row per Card for the bind-card screen, showing the phone number, the serial, a
 * start/stop button and a delete button. Both buttons share MyClickListener. It keeps the row
 * position and calls back into BindCardActivity_1 to change a card box's status or to delete one.
 * The adapter holds the list reference it was given and reads it again at click time. Every row is
 * inflated anew, so no button state carries over from another card.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.BindCardActivity_1;
import net.taltania.imifi.model.Card;
import net.taltania.imifi.util.MyToastInfo;

public class AdapterCardBox extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<Card> cardlist = null;
	private Context context = null;
	private BindCardActivity_1 activity_1 = null;

	public AdapterCardBox(Context context, BindCardActivity_1 activity_1,
			List<Card> cards) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.activity_1 = activity_1;
		this.cardlist = cards;
	}

	@Override
	public int getCount() {
		Log.i(">>>>>>>>>>>", (cardlist == null ? 0 : cardlist.size()) + "");
		// A null list and an empty list both give 0 rows, so getView is never asked for a card
		// that is not there.
		return (cardlist != null && cardlist.size() != 0) ? cardlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Card, so callers that need the card must index
		// cardlist.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated, so each card starts from the
		// layout's default text, color and clickability.
		View view = inflater.inflate(R.layout.activity_bind_card_item_1, null);
		TextView box_phone_num = (TextView) view
				.findViewById(R.id.box_phone_num);
		TextView box_seq = (TextView) view.findViewById(R.id.box_seq);
		Button box_start = (Button) view.findViewById(R.id.box_start);
		Button box_del = (Button) view.findViewById(R.id.box_del);

		if (cardlist != null && cardlist.size() > 0) {
			Card card = cardlist.get(position);
			if (card != null) {
				box_phone_num.setText("电话号码：" + card.getPhone());
				box_seq.setText("序列号：" + card.getSeq());
				// Flag 0 shows 启用 and leaves delete clickable. Flag 1 shows 停用 in red and makes
				// delete not clickable. Any other flag keeps the layout's defaults. The listener is
				// set first, as setting it makes the button clickable again.
				box_del.setOnClickListener(new MyClickListener(position));
				if (card.getFlag() == 0) {
					box_del.setClickable(true);
					box_start.setText("启用");
				} else if (card.getFlag() == 1) {
					box_del.setClickable(false);
					box_start.setText("停用");
					box_start.setTextColor(Color.RED);
				}
				box_start.setOnClickListener(new MyClickListener(position));
			}
		}
		return view;
	}

	/**
	 * A listener is created per button and per row, so the position it holds is fixed when the row
	 * is drawn and is read against cardlist only at click time.
	 */
	class MyClickListener implements OnClickListener {
		private int position;

		public MyClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// One listener class serves both buttons, and the clicked view's id picks the action.
			switch (v.getId()) {
			case R.id.box_start:
				// The requested status is the opposite of the current one. For example, flag 0
				// asks for status 1 and flag 1 asks for 0, and so does any flag other than 0. The
				// toast shows the current flag in both branches.
				if (cardlist.get(position).getFlag() == 0) {
					MyToastInfo.ShowToast(context, "开启卡盒"
							+ cardlist.get(position).getFlag());
					activity_1.changCardBoxStatus(cardlist.get(position)
							.getId(), 1);
				} else {
					MyToastInfo.ShowToast(context, "开启卡盒"
							+ cardlist.get(position).getFlag());
					activity_1.changCardBoxStatus(cardlist.get(position)
							.getId(), 0);
				}
				break;

			case R.id.box_del:
				// The delete callback gets the row position, not the card id.
				activity_1.deleteCardbox(position);
				break;
			}

		}

	}
}
