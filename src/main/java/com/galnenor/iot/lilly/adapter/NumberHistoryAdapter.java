/*
 * Lists recently used express numbers, read once from DatabaseManager when the adapter is built.
 * Each row shows one number in a single text view, held in a ViewHolder stored as the row's tag.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;

public class NumberHistoryAdapter extends BaseAdapter {
    private ArrayList<String> numbers;
    private LayoutInflater inflater;

    public NumberHistoryAdapter(Context context) {
        // With a null context, neither the inflater nor the list is set, so getCount returns 0 and
        // no row is requested. The list is never reloaded, so new numbers need a new adapter.
        if (context != null) {
            inflater = LayoutInflater.from(context);
            numbers = DatabaseManager.getInstance(context).getRecentExpressIds();
        }
    }

    @Override
    public int getCount() {
        return numbers == null ? 0 : numbers.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the number string shown at that row.
        return numbers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.app_item_number_his, viewGroup, false);
            holder = new ViewHolder();
            holder.numberView = view.findViewById(R.id.tv_num_his);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.numberView.setText(numbers.get(i));

        return view;
    }

    private class ViewHolder {
        private TextView numberView;
    }
}
