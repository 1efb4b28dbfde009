/*
 * Lists the orders found by one scan and returns a choice to the caller through setResult.
 * EXTRA_SCAN_MMC decides the layout: for an MMC scan, the header shows the first order's MAC and
 * each row a courier number; otherwise the header shows a courier number and each row a MAC.
 * Tapping a row returns that order with RESULT_OK. In MMC mode the screen opens in selection mode,
 * and the time button returns the first selected order, carrying the numbers and IDs of all
 * selected orders, with RESULT_CODE_CONFIRMED. selectedOrders is shared between the activity and
 * its inner adapter, and back returns RESULT_CANCELED.
 */
package com.galnenor.iot.lilly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;
import java.util.List;

public class ReceiverMultipleSelectorActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_ORDER_DATA = "extra_orders_data";
    public static final String EXTRA_SELECT_VALUE = "extra_select_value";
    public static final String EXTRA_SCAN_MMC = "extra_if_scan_mmc";
    /**
     * The caller's request code; ReceiverActivityDefault checks it in onActivityResult.
     */
    public static final int REQUEST_SELECT_DAYS = 3001;
    /**
     * A value apart from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
     * confirmed multiple selection from a single tap.
     */
    public static final int RESULT_CODE_CONFIRMED = 101;

    private TextView titleBarLeft;
    private TextView scanTitle;
    private TextView queryType;
    private TextView valueType;
    private ListView ordersList;

    private TextView selectAllButton;
    private TextView selectTimeButton;
    private TextView titleBarRight;
    private LinearLayout selectBar;

    /**
     * Null until the first selection; the adapter changes it and the time button reads it. Orders
     * keep the order they were selected in, and the first one is returned.
     */
    private List<ModuleOrder> selectedOrders;

    private SelectorAdapter adapter;
    private boolean scanMmc = true; // true when the orders were found by MMC id
    private ArrayList<ModuleOrder> orders;

    /**
     * Returns early while no selection list exists yet. The label reads "unselect all" only when
     * every row is selected, and the time button is enabled only with at least one order selected.
     */
    private void updateButtons() {

        if (adapter.getSelectedOrders() == null || adapter.getCount() <= 0) return;

        if (adapter.getSelectedOrders().size() == adapter.getCount()) selectAllButton.setText(R.string.str_unselect_all);
        else selectAllButton.setText(R.string.str_select_all);

        if (adapter.getSelectedOrders().size() > 0) {
            selectTimeButton.setEnabled(true);
            selectTimeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_time_normal, 0, 0);
        } else {
            selectTimeButton.setEnabled(false);
            selectTimeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_time_disabled, 0, 0);
        }

    }

    private void initViews() {
        titleBarLeft = findViewById(R.id.tv_title_bar_left);
        TextView titleBarCenter = findViewById(R.id.tv_title_bar_center);

        titleBarLeft.setText(R.string.str_back);
        titleBarCenter.setText(R.string.title_scan);
        titleBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scanTitle = findViewById(R.id.tv_scan_title);
        queryType = findViewById(R.id.tv_query_type);
        valueType = findViewById(R.id.tv_value_type);

        ordersList = findViewById(R.id.lv_orders);
        selectAllButton = findViewById(R.id.tv_select_all);
        selectTimeButton = findViewById(R.id.tv_select_time);

        titleBarRight = findViewById(R.id.tv_title_bar_right);
        selectBar = findViewById(R.id.parent_select);

        titleBarRight.setText(R.string.str_select);

        selectAllButton.setOnClickListener(this);
        selectTimeButton.setOnClickListener(this);
        titleBarRight.setOnClickListener(this);

        // The tag stores the current selection mode as a Boolean and is read back by casting.
        titleBarRight.setTag(false); // not in selection mode by default
    }

    private void loadData() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();

        // A missing flag means courier mode. The header below reads orders.get(0), so the list is
        // expected to hold at least one order.
        scanMmc = data.getBoolean(EXTRA_SCAN_MMC, false);
        orders = data.getParcelableArrayList(EXTRA_ORDER_DATA);

        adapter = new SelectorAdapter(this);
        ordersList.setAdapter(adapter);

        if (scanMmc) {
            scanTitle.setText(R.string.multiple_mmc);
            queryType.setText(R.string.mmc_id);
            valueType.setText(AppUtils.formatInGroups(orders.get(0).getMac(), 4));
            valueType.getPaint().setFakeBoldText(true);


            titleBarRight.setVisibility(View.VISIBLE);

            // The tag starts false, so MMC lists open straight into selection mode with nothing
            // preselected (-1).
            setSelectionMode(!(boolean) titleBarRight.getTag(), -1);
        } else {
            scanTitle.setText(R.string.multiple_express);
            queryType.setText(R.string.courier_id);
            valueType.setText(orders.get(0).getNumber());
            valueType.getPaint().setFakeBoldText(true);

            titleBarRight.setVisibility(View.GONE);
        }


    }









    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.tv_title_bar_right: {
                // Leaving selection mode clears every selection in the adapter.
                setSelectionMode(!(boolean) titleBarRight.getTag(), -1);
                break;
            }

            case R.id.tv_select_all: {
                // The decision follows the visible label: "select all" adds every order, and any
                // other label clears the list.
                adapter.selectAll(selectAllButton.getText().equals(getResources().getString(R.string.str_select_all)));
                updateButtons();
                break;
            }

            case R.id.tv_select_time: {

                // The arrays follow selection order. Picking row 2 and then row 0 returns row 2's
                // order, itself changed in place, carrying [number2, number0] and the matching
                // IDs.
                String[] orderNumbers = new String[selectedOrders.size()];
                String[] orderIDs = new String[selectedOrders.size()];

                for (int i = 0; i < selectedOrders.size(); i ++) {
                    orderNumbers[i] = selectedOrders.get(i).getNumber();
                    orderIDs[i] = selectedOrders.get(i).getOrder_id();
                }

                ModuleOrder order = selectedOrders.get(0);
                order.setOrderNumbers(orderNumbers);
                order.setOrderIDs(orderIDs);


                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECT_VALUE, order);
                setResult(RESULT_CODE_CONFIRMED, intent);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_receiver_multiple_selector);

        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * preselectPosition of -1 selects nothing on entry. The bar, the tag and the button label all
     * follow the new mode, and updateButtons refreshes the counts.
     */
    private void setSelectionMode(boolean selectMode, int preselectPosition) {
        adapter.setSelectMode(selectMode, preselectPosition);
        selectBar.setVisibility(selectMode ? View.VISIBLE : View.GONE);

        titleBarRight.setTag(selectMode);
        titleBarRight.setText(selectMode ? R.string.str_cancel : R.string.str_select);

        updateButtons();
    }

    private class SelectorAdapter extends BaseAdapter {

        private boolean selectMode = false;

        public SelectorAdapter(Context context) {

        }


        public List<ModuleOrder> getSelectedOrders() {
            return selectedOrders;
        }

        /**
         * The contains check keeps an order from being added twice when some are already selected.
         */
        public void selectAll(boolean selected) {
            if (selected) {
                if (selectedOrders == null) selectedOrders = new ArrayList<>();
                for (ModuleOrder data : orders) {
                    if (selectedOrders.contains(data)) continue;
                    selectedOrders.add(data);
                }
            } else {
                selectedOrders.clear();
            }

            notifyDataSetChanged();
        }

        /**
         * Turning the mode off empties the list; turning it on with a real position adds that
         * order.
         */
        public void setSelectMode(boolean selectMode, int preselectPosition) {
            this.selectMode = selectMode;
            if (!selectMode && selectedOrders != null) selectedOrders.clear();
            else if (selectMode && preselectPosition != -1) {
                if (selectedOrders == null) selectedOrders = new ArrayList<>();
                selectedOrders.add(orders.get(preselectPosition));
            }

            notifyDataSetChanged();
        }

        /**
         * A first toggle also creates the list, so checkbox taps work even before select-all was
         * used.
         */
        public void toggleItem(int position) {
            ModuleOrder data = orders.get(position);
            if (selectedOrders == null) selectedOrders = new ArrayList<>();
            if (selectedOrders.contains(data)) selectedOrders.remove(data);
            else selectedOrders.add(data);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return orders == null ? 0 : orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Row views are recycled through the holder kept in the view's tag. Each row shows the
         * value the header doesn't: courier numbers for an MMC scan, and MACs for a courier scan.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_item_receiver_multiple_selector, null);

                holder = new ViewHolder();

                holder.titleText = convertView.findViewById(R.id.tv_item_scan_info);
                holder.valueText = convertView.findViewById(R.id.tv_item_value_type);
                holder.checkBox = convertView.findViewById(R.id.ck_reset_start);
                holder.itemLayout = convertView.findViewById(R.id.rl_item_order);

                holder.checkBox.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ModuleOrder order = orders.get(position);
            if (scanMmc) {
                holder.titleText.setText(R.string.courier_id);
                holder.valueText.setText(order.getNumber());
                holder.valueText.getPaint().setFakeBoldText(true);
            } else {
                holder.titleText.setText(R.string.mmc_id);
                holder.valueText.setText(AppUtils.formatInGroups(order.getMac(), 4));
                holder.valueText.getPaint().setFakeBoldText(true);
            }

            // Tapping the row body, outside the checkbox, returns this order at once, even in
            // selection mode.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SELECT_VALUE, orders.get(position));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            if (!selectMode) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);

                // The checked state is set on every bind because a recycled row still holds the
                // state of its previous position.
                if (selectedOrders != null && selectedOrders.contains(order)) holder.checkBox.setChecked(true);
                else holder.checkBox.setChecked(false);

                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // updateButtons runs after each toggle, so the select-all label and time
                        // button track the count.
                        toggleItem(position);
                        updateButtons();
                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView titleText;
            private TextView valueText;

            private CheckBox checkBox;
            private RelativeLayout itemLayout;
        }

    }

}
