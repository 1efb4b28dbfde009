/*
 * Lists finished orders from the local database and exports one order's temperature readings as a
 * CSV file, which it then offers to send through an email chooser. onCreate posts a progress
 * dialog and starts a background fetch of the orders. The result comes back as a message to
 * LogHandler on the main thread, which fills the list and dismisses the dialog. Tapping a row runs
 * exportReport on a separate executor once storage permission is in place, and that executor
 * reuses the same handler to dismiss the dialog. Each background task posts its show before it
 * sends its message, and the handler keeps the two in order.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.adapter.LogRecordsAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.util.CsvWriter;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 日志（报告）列表页面
 */
public class LogActivity extends BaseActivity {

    private RecyclerView mRecyclerView;

    /**
     * Filled only by LogHandler from the database result; row positions from the adapter index
     * into it, and exportReport reads it again by position.
     */
    private ArrayList<ModuleOrder> mOrderList;

    private DatabaseManager mDataManager;

    /**
     * Created in onCreate on the main thread, so its messages and the posted progress task run
     * there; background tasks reach the UI only through it.
     */
    private LogHandler mHandler;

    /**
     * Builds the minute-resolution timestamps that go into the export file name; the other two
     * formats split each reading's time into a date column and a time column.
     */
    private SimpleDateFormat mFileNameDateFormat;

    private SimpleDateFormat mDateFormat;

    private SimpleDateFormat mTimeFormat;

    private CustomDialog mProgressDialog;

    /**
     * Keeps the tapped row so the export can resume from onRequestPermissionsResult when the
     * permission dialog interrupts the click.
     */
    private int mSelectedPosition;

    /**
     * Created on the first export and reused after that, unlike the one-off pool in loadOrders.
     */
    private DelayedThreadPool mExportTaskExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_log);
        TextView left = findViewById(R.id.tv_title_bar_left);
        TextView middle = findViewById(R.id.tv_title_bar_center);
        mRecyclerView = findViewById(R.id.rl_log);
        left.setText(R.string.str_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        middle.setText(R.string.title_log);
        mHandler = new LogHandler(this);
        mFileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        mDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        mTimeFormat = new SimpleDateFormat("HH:mm:ss");
        mDataManager = DatabaseManager.getInstance(getApplicationContext());
        loadOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and the queued show task so nothing reaches the UI after
        // destruction; a background task still running can post again later, and LogHandler checks
        // for that.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, with a weak reference, so a queued message does not keep a finished activity alive;
     * it returns early once the activity is gone or destroyed.
     */
    private static class LogHandler extends Handler {

        private WeakReference<LogActivity> activityRef;

        public LogHandler(LogActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null || activityRef.get().isDestroyed()) {
                return;
            }
            // Only code 1 carries an order list. Code 0 from an export and -1 from a failed load
            // fall through and only close the dialog.
            if (msg.what == 1) {
                activityRef.get().mOrderList =  (ArrayList<ModuleOrder>) msg.obj;
                activityRef.get().setupRecyclerView();
            }
            // Clears any show task that is still queued, so the progress dialog cannot come back
            // after the dismiss below.
            activityRef.get().mHandler.removeCallbacksAndMessages(null);
            activityRef.get().dismissProgressDialog();
        }
    }

    /**
     * Runs once, when the first order list arrives. The click listener stores the position first,
     * so a later permission grant exports the same row.
     */
    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        LogRecordsAdapter adapter = new LogRecordsAdapter(this, mOrderList);
        adapter.setOnItemClickListener(new LogRecordsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                mSelectedPosition = position;
                // If this returns true, the export starts at once; otherwise
                // onRequestPermissionsResult, with the same request code 1, starts it.
                if (requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    exportReport(position);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    private void loadOrders() {
        // The show is posted before the worker starts, so it sits in the queue ahead of the result
        // message and the dialog opens before LogHandler closes it.
        mHandler.post(mShowProgressTask);
        DelayedThreadPool pool = new DelayedThreadPool();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage();
                try {
                    msg.what = 1;
                    // If this throws, the message still goes out with code -1, so the dialog is
                    // dismissed without a list.
                    msg.obj = mDataManager.getFinishedOrders();
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                mHandler.sendMessage(msg);
            }
        });
    }

    private void exportReport(final int position) {
        mHandler.post(mShowProgressTask);
        if (mExportTaskExecutor == null) {
            mExportTaskExecutor = new DelayedThreadPool();
        }
        mExportTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ModuleOrder order;
                order = mOrderList.get(position);
                String mac = order.getMac();
                String orderNumber = order.getNumber();
                long startTime = order.getStart_time().getTime();
                long endTime = order.getEnd_time().getTime();
                ArrayList<ModuleTemperature> list = mDataManager.getTemperatures(mac, orderNumber, startTime, endTime);
                // For order N01 on device AB this gives N01_AB_ followed by two twelve-digit
                // yyyyMMddHHmm stamps for the start and end times, joined by an underscore.
                String fileName = orderNumber + "_" + mac + "_" + mFileNameDateFormat.format(order.getStart_time()) + "_" + mFileNameDateFormat.format(order.getEnd_time());
                CsvWriter writer = new CsvWriter(fileName);
                File file = writer.open();
                final Resources resources = getResources();
                String[] head = new String[5];
                // The empty argument fills each label's format placeholder, so only the label text
                // is written as a column title.
                head[0] = resources.getString(R.string.report_item_serial_num, "");
                head[1] = resources.getString(R.string.report_item_courier_num, "");
                head[2] = resources.getString(R.string.report_item_model_num, "");
                head[3] = resources.getString(R.string.report_item_version, "");
                head[4] = resources.getString(R.string.battery);
                String[] rowData = new String[5];
                rowData[0] = order.getMac();
                rowData[1] = order.getNumber();
                rowData[2] = order.getModel_num();
                rowData[3] = order.getSoftware_ver();
                // Joining with an empty string turns the battery level into text for the CSV cell.
                rowData[4] = order.getBattery_level() + "";
                try {
                    // device header, device row and an empty separator row come before the readings
                    writer.writeRow(head);
                    writer.writeRow(rowData);
                    writer.writeRow(new String[0]);
                    // Each reading becomes one four-column row: sequence number, date, time of day
                    // and temperature.
                    for (ModuleTemperature tmp : list) {
                        String[] data = new String[4];
                        data[0] = tmp.getSeq_no() + "";
                        data[1] = mDateFormat.format(tmp.getTime());
                        data[2] = mTimeFormat.format(tmp.getTime());
                        data[3] = tmp.getTemperature() + "";
                        writer.writeRow(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached even after a write error. Whether an email is offered then depends only
                // on whether the file exists.
                writer.close();
                // Dismissed on the main thread, after the posted show.
                mHandler.sendEmptyMessage(0);
                if (file != null && file.exists()) {
                    sendReportByEmail(file);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the code used when a row is tapped, so the export resumes for the row stored
        // in mSelectedPosition.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportReport(mSelectedPosition);
            }
        }
    }

    private void sendReportByEmail(File result) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String fileName = result.getName();
        // Removes the extension, so the subject carries the bare order, device and time name.
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title, fileName));
        String[] addressees = {"support@vendor.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, addressees);
        // The authority string has to match a FileProvider declared in the app manifest, or
        // getUriForFile fails.
        Uri fileUri = FileProvider.getUriForFile(this, "com.galnenor.iot.pro.fileProvider", result);
        Log.i("LogActivity", "sendEmail: fileUri= " + fileUri.toString());
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, getString(R.string.choose_client)));
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reuses one dialog instance. The isAdded check keeps a second show from adding the same
     * fragment twice while it is already showing.
     */
    private Runnable mShowProgressTask = new Runnable() {
        @Override
        public void run() {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (mProgressDialog == null) {
                mProgressDialog = new CustomDialog();
            }
            mProgressDialog.setContent(getResources().getString(R.string.str_doing));
            mProgressDialog.setLoading(true);
            if (mProgressDialog != null && !mProgressDialog.isAdded()) {
                transaction.add(mProgressDialog, "doing");
                transaction.commit();
            }
        }
    };
}
