/*
 * Forwards package added, changed, replaced and removed broadcasts, plus connectivity changes, to
 * MarketBackService by starting it with the triggering action stored under EVENT_ACTION. Only the
 * added, changed and replaced cases also pass the affected package name. Any other action is
 * logged and otherwise ignored.
 */
package com.dranovel.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class MarketBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = MarketBroadcastReceiver.class.getName();

    /**
     * Extra key that carries the original broadcast action to the service, so one service entry
     * point can tell the cases apart.
     */
    public static final String EVENT_ACTION = "event_action";

    SharedPreferences preferences;


    public MarketBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG,"onReceive: " + action);
        // TextUtils.equals accepts a null action, which then matches no branch and starts nothing.
        if (TextUtils.equals(action, "android.intent.action.PACKAGE_ADDED") ||
                TextUtils.equals(action,"android.intent.action.PACKAGE_CHANGED") ||
                TextUtils.equals(action, "android.intent.action.PACKAGE_REPLACED")) {
            Log.d(TAG,"onReceive: start service to delete apk");
            Intent serviceIntent = new Intent(context,MarketBackService.class);
            serviceIntent.putExtra(EVENT_ACTION,action);
            // Package broadcasts carry a "package:<name>" data URI, so the scheme-specific part is
            // the bare package name.
            serviceIntent.putExtra("package_name",intent.getData().getSchemeSpecificPart());
            context.startService(serviceIntent);
        } else if (TextUtils.equals(action,"android.intent.action.PACKAGE_REMOVED")) {
            Log.d(TAG,"onReceive: process after remove uninstall");
            Intent serviceIntent = new Intent(context,MarketBackService.class);
            // Unlike the branch above, no package name is passed for removals, so the service gets
            // only the action.
            serviceIntent.putExtra(EVENT_ACTION,action);
            context.startService(serviceIntent);
        } else if (TextUtils.equals(action, "android.net.conn.CONNECTIVITY_CHANGE")) {
            Log.d(TAG,"onReceive: Allow auto download once wifi connected");
            Intent serviceIntent = new Intent(context,MarketBackService.class);
            serviceIntent.putExtra(EVENT_ACTION,action);
            context.startService(serviceIntent);
        }
    }
}
