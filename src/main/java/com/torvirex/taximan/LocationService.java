/*
 * Runs as a foreground service with an ongoing low-importance notification and asks the GPS
 * provider for fixes on the main looper. Each fix is stored in Application and sent as a
 * package-local broadcast with latitude and longitude extras. The requesting-updates LiveData
 * follows the service's state. It becomes true once updates are requested, and false when the
 * request fails or the service is destroyed.
 */
package com.torvirex.taximan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that requests GPS updates. Each update becomes Application.getLocation()
 * and a LocationUpdate broadcast.
 */
public class LocationService extends Service {

    private static final String CHANNEL_ID = "location";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Runs on the main looper passed to requestLocationUpdates(), so the broadcasts go out from
     * the main thread.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Application app = (Application) getApplication();
            app.setLocation(location);
            Intent intent = new Intent("com.torvirex.taximan.intent.LocationUpdate");
            // Limits delivery to this app's own receivers.
            intent.setPackage(getPackageName());
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Application app = (Application) getApplication();
        try {
            // Called first, because a service started with startForegroundService() must enter the
            // foreground promptly or the system stops the app.
            startForeground(NOTIFICATION_ID, buildNotification());
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A minimum time of 1000 ms and a minimum distance of 0 m mean that fixes arrive up to
            // once a second, whether or not the car moves.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, mListener, Looper.getMainLooper());
            app.getRequestingLocationUpdates().postValue(true);
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no GPS provider: updates can't be requested.
            Log.w(Application.TAG, "location updates not requested", e);
            app.getRequestingLocationUpdates().postValue(false);
            // onDestroy() then removes the listener and posts false again.
            stopSelf();
        }
        // START_STICKY makes the system recreate the service after killing it. The intent may then
        // be null, which is fine because it is not read here.
        return START_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only from API 26. Creating a channel that already exists
            // leaves it unchanged, so this can run on every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.location_notification_text))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Unregisters the same listener object that was registered, which is why that listener is
        // kept in a field.
        lm.removeUpdates(mListener);
        ((Application) getApplication()).getRequestingLocationUpdates().postValue(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
