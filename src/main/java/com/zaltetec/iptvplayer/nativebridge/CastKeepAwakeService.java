/*
 * Keeps the device awake and on Wi-Fi while it serves a Cast stream with the screen off. start()
 * sends an intent carrying the device name through startForegroundService, and each onStartCommand
 * rebuilds the notification and calls startForeground, so a repeated start only refreshes the
 * text. The wake and Wi-Fi locks are taken on the first start alone, while both fields are null.
 * stop() ends the service, and onDestroy releases both locks and removes the notification.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.zaltetec.iptvplayer.R;

/**
 * Foreground service that keeps the phone serving a remuxed stream to the Cast device while the
 * screen is off: a partial wake lock, a Wi-Fi lock and an ongoing notification naming the device.
 */
public class CastKeepAwakeService extends Service {

    private static final String CHANNEL = "cast_keep_awake";
    /**
     * One fixed id, so every start replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 58231;
    private static final String EXTRA_DEVICE = "device";
    private static final String LOCK_TAG = "iptvplayer:cast";

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /** Starts the service, or updates its notification while it runs. */
    static void start(Context context, String deviceName) {
        Intent i = new Intent(context, CastKeepAwakeService.class).putExtra(EXTRA_DEVICE, deviceName);
        ContextCompat.startForegroundService(context, i);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, CastKeepAwakeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra leaves device null, which selects the fallback text below.
        String device = intent != null ? intent.getStringExtra(EXTRA_DEVICE) : null;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.cast_keep_awake_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(device != null ? getString(R.string.cast_keep_awake_text, device)
                        : getString(R.string.cast_keep_awake_fallback))
                .setOngoing(true)
                .build();
        // The foreground service type argument exists only from API 29, so 0 is passed before
        // that.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
        // Later start commands find the locks already set and skip this; onDestroy nulls them, so
        // a new instance acquires them again.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            wakeLock.acquire();
            // Taken from the application context so the Wi-Fi manager does not hold on to the
            // service.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG);
            wifiLock.acquire();
        }
        // Not recreated after the system kills it; casting needs another start() call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing a lock that is not held throws, hence the isHeld checks.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wakeLock = null;
        wifiLock = null;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is only started and stopped.
        return null;
    }
}
