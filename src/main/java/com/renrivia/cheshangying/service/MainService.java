/*
 * Keeps one connectivity receiver registered for the service's whole lifetime: onCreate registers
 * it and onDestroy unregisters it, so the two must stay paired. Each system connectivity change is
 * turned into one of two app broadcasts by asking NetworkUtils whether a network is available now.
 * Listeners therefore get the current state rather than the details of the event.
 */
package com.renrivia.cheshangying.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.renrivia.cheshangying.utils.NetworkUtils;

/**
 * Started by LoadingActivity. Watches connectivity and tells the screens (BaseActivity,
 * BaseFragment) when the network goes away or comes back.
 */
public class MainService extends Service {

    /**
     * These action strings must match the ones the listening screens register for; a change on
     * either side alone stops the notices from arriving.
     */
    private static final String ACTION_NET_DISCONNECTED = "AT_NET_DISSCONNECT" + "com.renrivia.testdemo";
    private static final String ACTION_NET_CONNECTED = "AT_NET_CONNECTED" + "com.renrivia.testdemo";

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                sendBroadcast(new Intent(ACTION_NET_CONNECTED));
            } else {
                sendBroadcast(new Intent(ACTION_NET_DISCONNECTED));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service; returning null means clients cannot bind to it.
        return null;
    }
}
