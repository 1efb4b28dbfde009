/*
 * Binds a list of ModuleOrder to RecyclerView rows showing order id, tag MAC, courier number and
 * start time. onCreateViewHolder inflates a row, and MyViewHolder looks up its four text views
 * once. onBindViewHolder then fills them from orders by position. A listener given to
 * setOnItemClickListener receives the clicked row's position.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogRecordsAdapter extends RecyclerView.Adapter<LogRecordsAdapter.MyViewHolder> {
    private ArrayList<ModuleOrder> orders;
    private Context context;
    private SimpleDateFormat dateFormat;
    private OnItemClickListener itemClickListener;

    public LogRecordsAdapter(Context context, ArrayList<ModuleOrder> orders) {
        this.context = context;
        this.orders = orders;
        // No time zone is set, so SimpleDateFormat formats in the JVM default zone.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        ModuleOrder order = orders.get(position);

        // The click listener is attached only while binding. Rows bound before
        // setOnItemClickListener is called get no click handler until they are rebound.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position reported is the one captured at bind time, not looked up at
                    // click time.
                    itemClickListener.onItemClick(position);
                }
            });
        }

        holder.orderIdView.setText(order.getOrder_id());
        holder.macView.setText(order.getMac());
        holder.expressView.setText(order.getNumber());
        // start_time must be non-null to be formatted.
        holder.startTimeView.setText(dateFormat.format(order.getStart_time()));
    }

    @Override
    public LogRecordsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_item_log, parent, false);
        return new MyViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // orders must be non-null, since its size is read directly.
        return orders.size();
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder {
        protected TextView orderIdView;
        protected TextView macView;
        protected TextView expressView;
        protected TextView startTimeView;

        public MyViewHolder(View itemView) {
            super(itemView);
            orderIdView = itemView.findViewById(R.id.tv_order_id);
            macView = itemView.findViewById(R.id.tv_mmc_id);
            expressView = itemView.findViewById(R.id.tv_express_id);
            startTimeView = itemView.findViewById(R.id.tv_start_time);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
