/*
 * Binds menu items to RecyclerView rows, each with an icon and a text label. The adapter itself
 * serves as the click listener for every icon. Each icon's tag carries its item's intent value,
 * which onClick converts to a string and forwards with the view to ReMenuItemClickListener.
 */
package net.taltania.imifi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.IndexMenuItem;

public class AdapterRecyclerView extends
        RecyclerView.Adapter<AdapterRecyclerView.MyViewHolder> implements
        View.OnClickListener {

    private List<IndexMenuItem> menuItems;
    private ReMenuItemClickListener menuItemClickListener;

    public AdapterRecyclerView(List<IndexMenuItem> menuItems, ReMenuItemClickListener menuItemClickListener) {
        this.menuItems = menuItems;
        this.menuItemClickListener = menuItemClickListener;
    }


    @Override
    public int getItemCount() {
        // menuItems must be non-null, since size is called without a check.
        return menuItems.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        IndexMenuItem menuItem = menuItems.get(position);
        holder.icon.setImageResource(menuItem.getIcon());
        holder.text.setText(menuItem.getText());
        // One listener instance is shared by all icons, and the tag set next tells the rows apart.
        holder.icon.setOnClickListener(this);
        // onClick calls toString on this tag, so an item whose getIntent returns null would throw
        // NullPointerException when its icon is tapped.
        holder.icon.setTag(menuItem.getIntent());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.index_menu_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Passes the tapped view and its tag string, so the receiver can decide what to open from
        // the string alone.
        menuItemClickListener.onClick(v, v.getTag().toString());
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.index_menu_icon);
            text = (TextView) view.findViewById(R.id.index_menu_text);
        }

        ImageView icon;
        TextView text;
    }

    public interface ReMenuItemClickListener {
        public void onClick(View v, String tag);

        public void obainItemHeight(int height);
    }

}
