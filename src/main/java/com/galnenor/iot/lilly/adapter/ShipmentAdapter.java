package com.galnenor.iot.lilly.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;

/**
 * type picks the row content. 0 shows ship numbers from orders, 1 shows entries from titles, and 2
 * shows tag MACs from orders.
 */
public class ShipmentAdapter extends BaseAdapter {
    private ArrayList<ModuleOrder> orders;
    private ArrayList<String> titles;
    private int type;

    public ShipmentAdapter(ArrayList<ModuleOrder> orders, ArrayList<String> titles, int type) {
        this.orders = orders;
        this.titles = titles;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Only the list for the active type is read, and it must not be null. The other list may
        // be null.
        return type == 1 ? titles.size() : orders.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View contentView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (contentView == null) {
            contentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_item_shipment_container, viewGroup, false);
            holder = new ViewHolder();
            holder.titleView = contentView.findViewById(R.id.tv_title);
            holder.valueView = contentView.findViewById(R.id.tv_value);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        // Any other type value writes nothing, so a recycled row keeps its previous text.
        switch (type) {
            case 0:
                holder.titleView.setText(R.string.item_title_ship_no);
                holder.valueView.setText(orders.get(i).getNumber());
                break;
            case 1:
                holder.titleView.setText(R.string.item_title_tray_package);
                String value = titles.get(i);
                // automatically generated container ids are shown masked
                if (value.startsWith("auto_container_id_")) {
                    holder.valueView.setText("###");
                } else {
                    holder.valueView.setText(value);
                }
                break;
            case 2:
                holder.titleView.setText(R.string.item_title_zenm_tag);
                holder.valueView.setText(orders.get(i).getMac());
                break;
        }

        return contentView;
    }

    /**
     * Static, so it holds no reference to the adapter.
     */
    private static class ViewHolder {
        private TextView titleView;
        private TextView valueView;
    }
}
