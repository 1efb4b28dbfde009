/*
 * Reacts to connectivity broadcasts. When the active network reports itself connected, it starts
 * CommitService through the application context; broadcasts sent on disconnect also arrive here
 * and are ignored.
 */
package com.galnenor.iot.lilly.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnenor.iot.lilly.service.CommitService;

/**
 * Connectivity broadcast receiver that IoTApplication registers below API 21. Like the
 * NetworkCallback used from API 21, it starts CommitService whenever a network is connected, so
 * records that are not yet uploaded are sent once the network is back.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, so the null check has to come before
        // isConnected.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Intent i = new Intent(context.getApplicationContext(), CommitService.class);
            // Each connected broadcast sends another start request. A service that is already
            // running receives that request instead of a second instance being created.
            context.startService(i);
        }
    }
}
