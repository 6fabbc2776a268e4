package com.torvirex.taximan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Timer of an order in request. The dashboard only builds its intent.
 */
public class InRequestTimerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
