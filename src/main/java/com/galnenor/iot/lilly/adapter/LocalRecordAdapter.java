/*
 * Renders locally stored delivery orders as list rows showing tag MAC, courier number, current
 * temperature, goods with their temperature range, start and end time, and a coloured status band.
 * getView fills each row from the ModuleOrder at that position, using Fahrenheit when type is 1
 * and Celsius otherwise. A row whose commit did not succeed gets a tappable end-time text that
 * starts CommitService again. setSelectMode and toggleSelection manage a list of selected
 * positions shown as delete checkboxes. Each change calls notifyDataSetChanged so every row is
 * rebound.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocalRecordAdapter extends BaseAdapter {
    private ArrayList<ModuleOrder> orders;
    /**
     * Positions of rows picked for deletion. The list stays null until the first toggleSelection.
     * Its entries are row positions, not orders, so they index into whichever list orders
     * currently holds.
     */
    private ArrayList<Integer> selectedPositions;
    private SimpleDateFormat dateFormat;
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;
    /**
     * When true, rows show delete checkboxes, but only once selectedPositions exists.
     */
    private boolean selectMode = false;
    /**
     * 1 selects Fahrenheit for every temperature on the row; any other value selects Celsius.
     */
    private int type;

    public LocalRecordAdapter(Context context, int type, ArrayList<ModuleOrder> orders) {
        this.context = context;
        this.type = type;
        this.orders = orders;
        resources = context.getResources();
        // The pattern has minute precision, and the time zone set next is the device's current
        // default.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public ArrayList<ModuleOrder> getOrders() {
        return orders;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Replaces the list reference and rebinds; the selection is left unchanged.
     */
    public void setOrders(ArrayList<ModuleOrder> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // orders must not be null, since its size is read directly.
        return orders.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A new row is inflated and its views are looked up once into a ViewHolder stored as the
        // tag; recycled rows reuse that holder. The white background and the hidden checkbox are
        // set only here, and the selection block below decides checkbox visibility again on every
        // bind.
        if (convertView == null) {
            view = inflater.inflate(R.layout.app_item_local_record, parent, false);
            holder = new ViewHolder();
            holder.deleteCheckBox = view.findViewById(R.id.ck_delete);
            holder.statusContainer = view.findViewById(R.id.container_order_status);
            holder.tempStatusView = view.findViewById(R.id.tv_temp_status);
            holder.goodsView = view.findViewById(R.id.tv_goods);
            holder.startTimeView = view.findViewById(R.id.tv_start_time);
            holder.endTimeView = view.findViewById(R.id.tv_end_time);
            holder.courierView = view.findViewById(R.id.tv_courier_id);
            holder.macView = view.findViewById(R.id.tv_mmc_id);
            holder.nowTempView = view.findViewById(R.id.tv_now_temp);
            holder.contentView = view.findViewById(R.id.ll_all_content);
            holder.contentView.setBackground(context.getResources().getDrawable(R.drawable.white_bg));
            holder.deleteCheckBox.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // position indexes orders directly, so it must be below getCount.
        final ModuleOrder order = orders.get(position);
        holder.macView.setText(order.getMac());
        holder.nowTempView.setText(AppUtils.formatTemperature(context, type, order.getConn_temp()));
        holder.courierView.setText(order.getNumber());
        float low = order.getLow_temp();
        float high = order.getHigh_temp();

        // formatTemperature above gets the same type, so the current reading and the range always share a
        // unit.
        if (type == 1) {
            holder.goodsView.setText(
                    resources.getString(R.string.unit_f, order.getGood_type() + "  " + AppUtils.formatFahrenheit(low) + " ~ " + AppUtils.formatFahrenheit(high))
            );
        } else {
            holder.goodsView.setText(
                    resources.getString(R.string.unit_c, order.getGood_type() + "  " + AppUtils.formatCelsius(low) + " ~ " + AppUtils.formatCelsius(high))
            );
        }

        // operate 2 rows show the normal or abnormal status at once. operate 1 rows show it only
        // when committed (commit_state 1) with a positive end time, and otherwise get the
        // delivering colours with an empty status text.
        if (order.getOperate() == 2) {
            setTempStatus(holder.statusContainer, holder.tempStatusView, order.is_abnormal());
        } else if (order.getOperate() == 1) {
            // Clears any status text a recycled row still shows before the colours are chosen.
            holder.tempStatusView.setText(null);
            if (order.getCommit_state() != 1) {
                holder.tempStatusView.setTextColor(context.getResources().getColor(R.color.sign_color_delivering));
                holder.statusContainer.setBackgroundResource(R.drawable.white_bg_top_delivering);
            } else {
                // The commit_state test repeats the enclosing else, so only the end time decides
                // here. A null or epoch-zero end time counts as unfinished, and the row reads as
                // delivering.
                if (order.getCommit_state() == 1 && order.getEnd_time() != null && order.getEnd_time().getTime() > 0) {
                    holder.endTimeView.setText(dateFormat.format(order.getEnd_time()));
                    setTempStatus(holder.statusContainer, holder.tempStatusView, order.is_abnormal());
                } else {
                    holder.tempStatusView.setTextColor(context.getResources().getColor(R.color.sign_color_delivering));
                    holder.statusContainer.setBackgroundResource(R.drawable.white_bg_top_delivering);
                    holder.endTimeView.setText(R.string.str_delivering);
                }
            }
        }

        // start_time is formatted without a null check, so every order needs one.
        holder.startTimeView.setText(dateFormat.format(order.getStart_time()));

        // These end-time texts run after the status block and override whatever it wrote.
        // commit_state 2 means a repeated order. Any other value other than 1 offers a retry. A
        // recycled row first drops the retry of the order it showed before.
        holder.endTimeView.setOnClickListener(null);
        holder.endTimeView.setClickable(false);
        // Example: commit_state 0 with operate 2 shows the retry text. commit_state 1 with operate
        // 2 shows the formatted end time. commit_state 1 with operate 1 keeps what the status
        // block wrote.
        if (order.getCommit_state() != 1) {
            if (order.getCommit_state() == 2) {
                holder.endTimeView.setText(R.string.title_repeat_order);
            } else {
                holder.endTimeView.setText(R.string.commit_error_recommit);
                final ViewHolder finalHolder = holder;
                // tapping the error text restarts the commit service
                holder.endTimeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startService(new Intent(context, CommitService.class));
                        if (order.getOperate() == 2) {
                            finalHolder.endTimeView.setText(dateFormat.format(order.getEnd_time()));
                        } else {
                            finalHolder.endTimeView.setText(R.string.str_delivering);
                        }
                    }
                });
            }
        } else {
            if (order.getOperate() == 2) {
                holder.endTimeView.setText(dateFormat.format(order.getEnd_time()));
            }
        }

        // Both conditions are needed: with selectMode alone, no checkboxes appear until
        // toggleSelection has created the list.
        if (selectMode && selectedPositions != null) {
            holder.deleteCheckBox.setVisibility(View.VISIBLE);
            if (selectedPositions.contains(position)) {
                holder.deleteCheckBox.setChecked(true);
            } else {
                holder.deleteCheckBox.setChecked(false);
            }

            // The listener is set again on each bind, so a recycled checkbox toggles the position
            // it now shows rather than the one it was first bound to.
            holder.deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position);
                }
            });
        } else {
            holder.deleteCheckBox.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Sets the status text, its colour and the band background together, so all three match the
     * abnormal flag.
     */
    private void setTempStatus(RelativeLayout containerView, TextView tempStatusView, boolean isAbnormal) {
        if (isAbnormal) {
            tempStatusView.setText(R.string.out_of_temp);
            tempStatusView.setTextColor(context.getResources().getColor(R.color.sign_color_temp_abnormal));
            containerView.setBackgroundResource(R.drawable.white_bg_top_abnormal);
        } else {
            tempStatusView.setText(R.string.no_out_of_temp);
            tempStatusView.setTextColor(context.getResources().getColor(R.color.sign_color_temp_normal));
            containerView.setBackgroundResource(R.drawable.white_bg_top_normal);
        }
    }

    /**
     * Leaving select mode empties the selection. Entering it keeps the list as it is, which after
     * an earlier exit is empty.
     */
    public void setSelectMode(boolean selected) {
        selectMode = selected;
        if (!selected && selectedPositions != null) {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(final int position) {
        if (selectedPositions == null) {
            selectedPositions = new ArrayList<>();
        }

        if (selectedPositions.contains(position)) {
            // Integer.valueOf is required because remove(int) would delete by index. With two
            // selected entries, toggling position 5 would then throw instead of removing the value
            // 5.
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            selectedPositions.add(position);
        }

        // Rebinding every row is what updates the checked states.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private CheckBox deleteCheckBox;
        private RelativeLayout statusContainer;
        private TextView tempStatusView;
        private TextView goodsView;
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView courierView;
        private TextView macView;
        private TextView nowTempView;
        private View contentView;
    }
}
