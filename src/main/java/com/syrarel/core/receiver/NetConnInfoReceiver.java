/*
 * Listens for the system connectivity broadcast, and when the reported network is connected it
 * rebroadcasts four app-level intents: the network-connected action and three plain action
 * strings. The type switch runs after those broadcasts and does not change them; it only logs an
 * error for types other than mobile, Wi-Fi, Bluetooth, WiMAX and Ethernet.
 */
package com.syrarel.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrarel.core.IntentAction;
import com.syrarel.leiapp.util.LogUtil;

public class NetConnInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            networkInfo.getTypeName();
            networkInfo.getExtraInfo();

            // Only a connected state leads to broadcasts; a disconnect sends nothing here, so
            // NETWORK_DISCONNECTED is not raised by this receiver.
            if (networkInfo.isConnected()) {
                context.sendBroadcast(new Intent(IntentAction.NETWORK_CONNECTED));
                context.sendBroadcast(new Intent("sync_studyrecord_action"));
                context.sendBroadcast(new Intent("LESSON_PLAN"));
                context.sendBroadcast(new Intent("LESSONACTIVITY_PLAN"));
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_ETHERNET:
                        {
                            break;
                        }
                    default:
                        {
                            LogUtil.err("其他连接...");
                        }
                }
            }
        }
    }

}
