/*
 * Lists bound cards by number and phone and keeps one selection by card id, showing the selected
 * row in blue and the others in white. A row tap makes that card the selection, redraws the list
 * if the selection changed, and reports the card to the listener under the bind_card_bg id.
 * getSelected and clearSelected let the owner read or reset the choice. Because the selection is
 * kept by id rather than position, it survives changeData as long as a card with that id is still
 * in the list.
 */
package net.taltania.imifi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.Card;

@SuppressLint("ResourceAsColor")
public class AdapterCard2 extends BaseAdapter {
    /**
     * 数据
     */
    private List<Card> cards = null;
    /**
     * 上下文
     */
    private Context context = null;
    /**
     * 布局加载器
     */
    private LayoutInflater mInflater;
    /**
     * 选中的id
     */
    private int selectedId = -1;
    /**
     * 监听器
     */
    private ListOnClickListener lisetner = null;

    public AdapterCard2(Context context, List<Card> cards, ListOnClickListener lisetner) {
        super();
        this.context = context;
        this.cards = cards;
        this.lisetner = lisetner;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 改变数据
     *
     * @param cards
     *            集合
     */
    public void changeData(List<Card> cards) {
        // Only swaps the reference. Rows redraw the next time notifyDataSetChanged runs, such as
        // from clearSelected or a tap that changes the selection.
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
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
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_bind_card_item, null);
            // 背景
            holder.bindBg = (LinearLayout) convertView.findViewById(R.id.bind_card_bg);
            // bind card number
            holder.nameText = (TextView) convertView.findViewById(R.id.imifi_bind_card_number);
            // 电话
            holder.mobileText = (TextView) convertView.findViewById(R.id.imifi_bind_card_phone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (null != cards) {
            final Card card = cards.get(position);
            if (null != card) {
                // 设置卡号
                holder.nameText.setText(card.getSeq());
                // 设置手机号码
                holder.mobileText.setText(card.getPhone());

                // Both branches set the background, so a recycled row never keeps an earlier row's
                // highlight.
                if (selectedId == card.getId()) {
                    holder.bindBg.setBackgroundColor(context.getResources()
                            .getColor(R.color.activity_color_blue5));
                } else {
                    holder.bindBg.setBackgroundColor(context.getResources()
                            .getColor(R.color.activity_color_white));
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the already selected card skips the redraw but still notifies
                        // the listener.
                        if (selectedId != card.getId()) {
                            selectedId = card.getId();
                            notifyDataSetChanged();
                        }
                        if (null != lisetner) {
                            lisetner.listOnClic(R.id.bind_card_bg, card);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * 清空选择
     */
    public void clearSelected() {
        selectedId = -1;
        notifyDataSetChanged();
    }

    /**
     * Scans for the first card whose id equals selectedId and returns null when none matches, such
     * as after clearSelected or after a changeData that dropped the selected card.
     */
    public Card getSelected() {
        Card tempCard = null;
        if (null != cards) {
            for (Card card : cards) {
                if (card.getId() == selectedId) {
                    tempCard = card;
                    break;
                }
            }
        }
        return tempCard;
    }

    class ViewHolder {
        /**
         * 银行卡选中背景
         */
        private LinearLayout bindBg;
        /**
         * 卡号文本
         */
        private TextView nameText;
        /**
         * 手机号码
         */
        private TextView mobileText;
    }
}
