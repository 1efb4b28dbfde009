/*
 * Shows orders as rows with tag MAC, courier number and start time, and lets the user pick orders
 * through checkboxes in select mode. The selection is kept as ModuleOrder objects in
 * selectedOrders and matched with contains and remove, so it follows the orders themselves rather
 * than row positions. selectAll, setSelectMode and toggleSelection change the selection and rebind
 * the list. A checkbox tap also posts a message to the Handler given at construction.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ResetStartTimeAdapter extends BaseAdapter {
    private Context context;
    private Handler handler;
    private ArrayList<ModuleOrder> orders;
    /**
     * Stays null until a method first needs it, so callers of getSelectedOrders must handle null.
     */
    private ArrayList<ModuleOrder> selectedOrders;
    private boolean selectMode = false;
    private SimpleDateFormat dateFormat;
    private LayoutInflater inflater;

    public ResetStartTimeAdapter(Context context, Handler handler) {
        // Starting with an empty list lets getCount and selectAll work before setOrders is called.
        orders = new ArrayList<>();
        this.context = context;
        this.handler = handler;
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<ModuleOrder> getSelectedOrders() {
        return selectedOrders;
    }

    public ArrayList<ModuleOrder> getOrders() {
        return orders;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * No refresh is triggered; the caller must call notifyDataSetChanged to show the new list.
     */
    public void setOrders(ArrayList<ModuleOrder> orders) {
        this.orders = orders;
    }

    public void selectAll(boolean selectAll) {
        if (selectAll) {
            if (selectedOrders == null) {
                selectedOrders = new ArrayList<>();
            }
            // The contains check keeps each order only once when select-all is repeated or some
            // orders are already picked.
            for (ModuleOrder order : orders) {
                if (!selectedOrders.contains(order)) {
                    selectedOrders.add(order);
                }
            }
        } else if (selectedOrders != null) {
            selectedOrders.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * A position of -1 switches the mode without preselecting a row. Any other position adds that
     * row's order; for example, setSelectMode(true, 3) turns on checkboxes with the fourth order
     * already ticked. Leaving select mode clears the selection and ignores position.
     */
    public void setSelectMode(boolean selectMode, int position) {
        this.selectMode = selectMode;
        if (!selectMode && selectedOrders != null) {
            selectedOrders.clear();
        } else if (selectMode && position != -1) {
            if (selectedOrders == null) {
                selectedOrders = new ArrayList<>();
            }
            selectedOrders.add(orders.get(position));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.app_item_reset_start_time, viewGroup, false);
            holder = new ViewHolder();
            holder.checkBox = view.findViewById(R.id.ck_reset_start);
            holder.startTimeView = view.findViewById(R.id.tv_start_time);
            holder.courierView = view.findViewById(R.id.tv_courier_id);
            holder.macView = view.findViewById(R.id.tv_mmc_id);
            // Hidden at inflation; every bind sets visibility again from selectMode.
            holder.checkBox.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ModuleOrder order = orders.get(position);

        holder.macView.setText(order.getMac());
        holder.courierView.setText(order.getNumber());
        // The label and the formatted time are joined as "label : time".
        holder.startTimeView.setText(context.getResources().getString(R.string.time_start) +" : "+ dateFormat.format(order.getStart_time()));

        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (selectedOrders != null &&  selectedOrders.contains(order)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // Set again on every bind, so a recycled checkbox reports the position it now shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position);
                    // tell the handler which row changed its selection
                    Message msg = handler.obtainMessage();
                    // what 2 marks a selection change and arg1 carries the row position. The
                    // handler reads it on its looper after toggleSelection has already updated
                    // selectedOrders.
                    msg.what = 2;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Looks up the order by position, then adds or removes that object, creating the list on first
     * use.
     */
    public void toggleSelection(final int position) {
        ModuleOrder order = orders.get(position);
        if (selectedOrders == null) {
            selectedOrders = new ArrayList<>();
        }

        if (selectedOrders.contains(order)) {
            selectedOrders.remove(order);
        } else {
            selectedOrders.add(order);
        }

        notifyDataSetChanged();
    }

    private class ViewHolder {
        private CheckBox checkBox;
        private TextView startTimeView;
        private TextView courierView;
        private TextView macView;
    }
}
