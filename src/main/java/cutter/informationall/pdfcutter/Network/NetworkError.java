/*
 * Shows a non-cancelable "No internet connection" dialog while the active network is missing or
 * disconnected, and dismisses it once a connected network appears. checkInternet runs the check at
 * once and registers a receiver for connectivity broadcasts, and each broadcast reruns the same
 * check. The shared dialog field keeps repeated offline events from stacking dialogs. ondestory
 * unregisters the receiver and must get the context it was registered on.
 */
package cutter.informationall.pdfcutter.Network;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity for a screen and shows a "no internet" dialog while the device is offline.
 */
public class NetworkError {
    private BroadcastReceiver receiver;
    private AlertDialog dialog;

    //Check at once, then again on every connectivity change
    public void checkInternet(final Context context) {
        // The receiver ignores its own context argument and checks with the one passed to
        // checkInternet.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                showOrHide(context);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        showOrHide(context);
    }

    private void showOrHide(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            cancelDailogBox();
        } else if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle("No internet connection")
                    .setMessage("Connect to the internet to chat with the admin.")
                    .setCancelable(false)
                    .show();
        }
    }

    public void cancelDailogBox() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //Stop watching
    public void ondestory(Context context) {
        // The null check makes a repeat call, or a call before checkInternet, do nothing. Clearing
        // the field keeps a second call from unregistering twice, which would throw.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
