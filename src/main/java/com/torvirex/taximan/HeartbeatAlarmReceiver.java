package com.torvirex.taximan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating heartbeat alarm set by Application.setFCMHbAlarm() and syncs.
 */
public class HeartbeatAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Application.getInstance().resync();
    }
}
