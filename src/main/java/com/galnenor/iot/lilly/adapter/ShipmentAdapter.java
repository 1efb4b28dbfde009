/*
 * Shows one title and one value per row, taken either from a list of orders or from a list of
 * container ids, chosen by type. getCount takes its size from the list that type reads. getView
 * inflates a row with two text views once per recycled view and fills it according to type.
 */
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
 * type picks the row content. 0 shows ship numbers from orders, 1 shows the containerIds, and 2
 * shows tag MACs from orders.
 */
public class ShipmentAdapter extends BaseAdapter {
    private ArrayList<ModuleOrder> orders;
    private ArrayList<String> containerIds;
    private int type;

    public ShipmentAdapter(ArrayList<ModuleOrder> orders, ArrayList<String> containerIds, int type) {
        this.orders = orders;
        this.containerIds = containerIds;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Only the list for the current type needs to be non-null: type 1 reads containerIds,
        // while 0, 2 and any other value read orders.
        return type == 1 ? containerIds.size() : orders.size();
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
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            // The inflater comes from the parent's context, so the adapter needs no Context of its
            // own.
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_item_shipment_container, viewGroup, false);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.tv_title);
            holder.valueView = convertView.findViewById(R.id.tv_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A type other than 0, 1 or 2 writes nothing, leaving the row's texts as inflated or
        // recycled.
        switch (type) {
            case 0:
                holder.titleView.setText(R.string.item_title_ship_no);
                holder.valueView.setText(orders.get(i).getNumber());
                break;
            case 1:
                holder.titleView.setText(R.string.item_title_tray_package);
                String value = containerIds.get(i);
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

        return convertView;
    }

    private static class ViewHolder {
        private TextView titleView;
        private TextView valueView;
    }
}
