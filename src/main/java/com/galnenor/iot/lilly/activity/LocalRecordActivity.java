/*
 * Shows the locally stored order records in one fragment container, stacking a list, a receiver or
 * sender detail, a chart and a report on top of each other. Orders and the uncommitted count are
 * read from DatabaseManager on a DelayedThreadPool thread and handed to the list fragment through
 * the handler on the main thread. Fragments call back through the BaseActivity callbacks.
 * onDataFailed opens a deeper view by hiding the current one. onDataLoaded and onBackPressed go
 * back by removing the top fragment and showing the one kept beneath it, and onDataUpdated asks to
 * clear or delete selected orders after a confirmation dialog.
 */
package com.galnenor.iot.lilly.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.adapter.LocalRecordAdapter;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.ChartFragment;
import com.galnenor.iot.lilly.fragment.LocalRecordFragment;
import com.galnenor.iot.lilly.fragment.RecordDetailFragmentReceiver;
import com.galnenor.iot.lilly.fragment.RecordDetailFragmentSender;
import com.galnenor.iot.lilly.fragment.ReportFragment;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;
import java.util.Iterator;

public class LocalRecordActivity extends BaseActivity {
    private FragmentManager fragmentManager;
    /**
     * Kept for the whole activity and only hidden, never removed, when a detail opens, so the same
     * instance can be shown again.
     */
    private LocalRecordFragment localRecordFragment;
    /**
     * Set when a receiver detail opens; code 13 hides it under the chart and code 12 shows it
     * again. Sender details are not kept in a field.
     */
    private RecordDetailFragmentReceiver receiverDetailFragment;
    private ChartFragment chartFragment;
    /**
     * Replaced as a whole by each background load; the list fragment is given this reference, and
     * deleteOrders changes it in place.
     */
    private ArrayList<ModuleOrder> orders;
    private int uncommittedCount;
    private Handler handler;
    private DatabaseManager recordStore;
    private DelayedThreadPool executor;
    private CustomDialog deleteDialog;
    private ModuleUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_fragment_container);
        user = IoTApplication.getUser(this);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The only message is 100; pending messages are cleared first, so a second 100
                // queued by overlapping loads is dropped.
                if (msg.what == 100) {
                    handler.removeCallbacksAndMessages(null);
                    // This message is processed only after onCreate returns, so
                    // localRecordFragment is already assigned even though loadRecords starts
                    // before showLocalRecordFragment.
                    localRecordFragment.showOrders(user.getTemperature_unit(), uncommittedCount, orders);
                }
                return true;
            }
        });
        recordStore = DatabaseManager.getInstance(getApplicationContext());
        executor = new DelayedThreadPool();
        // handler and recordStore must exist before this call because the background task uses
        // both.
        loadRecords();
        fragmentManager = getSupportFragmentManager();
        showLocalRecordFragment();
    }

    private void deleteOrders(ArrayList<ModuleOrder> deletingOrders) {
        Iterator<ModuleOrder> iterator;
        // With null, every loaded order is deleted and orders is emptied through its own iterator;
        // with a selection, each selected order is also removed from orders, and the passed list
        // is emptied too.
        if (deletingOrders == null) {
            iterator = orders.iterator();
        } else {
            iterator = deletingOrders.iterator();
        }
        while (iterator.hasNext()) {
            ModuleOrder order = iterator.next();
            // A record is identified by its number, MAC and operate values together.
            recordStore.deleteRecord(order.getNumber(), order.getMac(), order.getOperate());
            if (deletingOrders != null) {
                orders.remove(order);
            }
            iterator.remove();
        }
        // After deletion the list UI is reset, and a fresh load replaces orders and the
        // uncommitted count from the database.
        localRecordFragment.restoreList();
        loadRecords();
    }

    private void showLocalRecordFragment() {
        localRecordFragment = new LocalRecordFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, localRecordFragment);
        transaction.commit();
    }

    private void loadRecords() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                orders = recordStore.getAllOrders();
                uncommittedCount = recordStore.countUncommitted();
                handler.sendEmptyMessage(100);
            }
        });
    }

    private void showDeleteDialog(final ArrayList<ModuleOrder> deleteData) {
        // One dialog instance is created and reused, with its texts and listeners overwritten on
        // every call.
        if (deleteDialog == null) {
            deleteDialog = new CustomDialog();
        }
        String deleteTitle;
        String deleteContent;
        // Null means clear all and uses the clear texts; a list uses the selected-delete texts
        // with its size filled in, so three selected orders put 3 into delete_selected_info.
        if (deleteData == null) {
            deleteTitle = getResources().getString(R.string.clear_title);
            deleteContent = getResources().getString(R.string.clear_info);
        } else {
            deleteTitle = getResources().getString(R.string.delete_selected_title);
            deleteContent = getResources().getString(R.string.delete_selected_info, deleteData.size());
        }
        deleteDialog.setLoading(false);
        deleteDialog.setSingleButton(false);
        deleteDialog.setTitle(deleteTitle);
        deleteDialog.setContent(deleteContent);
        deleteDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDeleteDialog();
            }
        });
        deleteDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDeleteDialog();
                // The dialog is dismissed before deleting, and the deleteData captured for this
                // call decides between clearing all and deleting the selection.
                deleteOrders(deleteData);
            }
        });

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(deleteDialog, "delete");
        transaction.commit();
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Returns the same DatabaseManager instance this activity loads from and deletes through.
     */
    public DatabaseManager getRecordStore() {
        return recordStore;
    }

    @Override
    public void onDataLoaded(int result, Bundle bundle) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (result) {
            // Back to local record list
            case 11:
                if (localRecordFragment != null) {
                    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                    transaction.remove(fragment);
                    transaction.show(localRecordFragment);
                    localRecordFragment.replaceSelectedOrder();
                } else {
                    finish();
                }
                // The chart is forgotten once the list is shown again, so a later code 13 with no
                // new chart finishes the activity.
                chartFragment = null;
                break;
            // Back to receiver record
            case 12:
                if (receiverDetailFragment != null) {
                    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                    transaction.remove(fragment);
                    transaction.show(receiverDetailFragment);
                } else {
                    finish();
                }
                break;
            // Back to receiver chart
            case 13:
                if (chartFragment != null) {
                    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                    transaction.remove(fragment);
                    transaction.show(chartFragment);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    @Override
    public void onDataUpdated(int result, Bundle bundle) {
        super.onDataUpdated(result, bundle);
        // Requests are ignored unless the list fragment is attached; 42 asks to clear everything
        // and 40 to delete a selection.
        if (localRecordFragment != null && localRecordFragment.isAdded()) {
            if (result == 42) {
                showDeleteDialog(null);
            } else if (result == 40) {
                // deleteData holds positions in the adapter of the list view, mapped to that
                // adapter's orders; for example, indexes [0, 2] pick its first and third orders.
                ArrayList<Integer> indexes = bundle.getIntegerArrayList("deleteData");
                ArrayList<ModuleOrder> deleteData = new ArrayList<>();
                for (int i = 0; i < indexes.size(); i++) {
                    deleteData.add(((LocalRecordAdapter) ((ListView) findViewById(R.id.lv_receive_record)).getAdapter()).getOrders().get(indexes.get(i)));
                }
                showDeleteDialog(deleteData);
            }
        }
    }

    @Override
    public void onDataFailed(int result, Bundle bundle) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The caller must pass a non-null bundle, since every opened fragment gets the user's
        // temperature unit under unit_type added to it.
        bundle.putInt("unit_type", user.getTemperature_unit());
        switch (result) {
            // show receiver or sender record detail
            case 12:
                transaction.hide(localRecordFragment);
                // operate 2 opens a receiver detail and operate 1 a sender detail; any other value
                // only hides the list.
                if (bundle.getInt("operate", -1) == 2) {
                    receiverDetailFragment = new RecordDetailFragmentReceiver();
                    receiverDetailFragment.setArguments(bundle);
                    transaction.add(R.id.fragment_container, receiverDetailFragment);
                } else if (bundle.getInt("operate", -1) == 1) {
                    RecordDetailFragmentSender senderDetailFragment = new RecordDetailFragmentSender();
                    senderDetailFragment.setArguments(bundle);
                    transaction.add(R.id.fragment_container, senderDetailFragment);
                }
                break;
            // show detail chart
            case 13:
                chartFragment = new ChartFragment();
                chartFragment.setArguments(bundle);
                // The chart is always placed over the receiver detail and the report over the
                // chart, matching the back path from report to chart to receiver detail.
                transaction.hide(receiverDetailFragment);
                transaction.add(R.id.fragment_container, chartFragment);
                break;
            // show detail report
            case 14:
                ReportFragment reportFragment = new ReportFragment();
                reportFragment.setArguments(bundle);
                transaction.hide(chartFragment);
                transaction.add(R.id.fragment_container, reportFragment);
                break;
            default:
                break;
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The top fragment decides the back step: the list handles 11 itself, a detail returns to
        // the list (or to the default back action without one), a report returns to the chart via
        // 13 and a chart returns to the receiver detail via 12.
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment instanceof LocalRecordFragment) {
            fragment.onDataLoaded(11, null);
        } else if (fragment instanceof RecordDetailFragmentReceiver || fragment instanceof RecordDetailFragmentSender) {
            if (localRecordFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.show(localRecordFragment);
                localRecordFragment.replaceSelectedOrder();
                transaction.commit();
            } else {
                super.onBackPressed();
            }
        } else if (fragment instanceof ReportFragment) {
            onDataLoaded(13, null);
        } else if (fragment instanceof ChartFragment) {
            onDataLoaded(12, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler stops a late load result from calling showOrders after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
