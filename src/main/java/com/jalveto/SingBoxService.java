/*
 * Runs the sing-box core as a foreground VpnService. ACTION_START posts a notification with a Stop
 * action, then starts or reloads the core on a worker thread through SingBoxServiceTask.
 * ACTION_STOP and onDestroy both go through doStop, which runs SingBoxStopTask on a thread of its
 * own. The isStarted and isStopping flags are claimed atomically, so concurrent requests cannot
 * launch two start tasks or two stop tasks at once.
 */
package com.jalveto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.jalveto.vpn.R;

import io.nekohasekai.libbox.CommandServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingBoxService extends VpnService {
    private static final String TAG = "SingBoxService";
    private static final String NOTIFICATION_CHANNEL_ID = "jalveto_singbox";
    private static final int NOTIFICATION_ID = 2001;

    public static final String ACTION_START = "com.jalveto.singbox.START";
    public static final String ACTION_STOP = "com.jalveto.singbox.STOP";
    public static final String EXTRA_CONFIG_JSON = "config_json";

    public static volatile boolean isRunning = false;
    /**
     * Set in onCreate and cleared at the start of onDestroy, so it is null before the service
     * exists and during teardown.
     */
    static SingBoxService sInstance = null;

    public CommandServer commandServer;
    public PlatformInterfaceImpl platformInterface;
    public final AtomicBoolean isStarted = new AtomicBoolean(false);
    public final AtomicBoolean isStopping = new AtomicBoolean(false);

    @Override
    public final void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart; with no config to use, the service declines
        // to be restarted again.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            String configJson = intent.getStringExtra(EXTRA_CONFIG_JSON);
            if (configJson == null || configJson.isEmpty()) {
                Log.e(TAG, "configJson empty, aborting");
                // notifyState turns "ERROR" into "SB_ERROR" for VpnBridge.
                notifyState("ERROR", "config is empty");
                stopSelf();
                return START_NOT_STICKY;
            }
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "JalveTo VPN", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);

            Intent stopIntent = new Intent(this, SingBoxService.class);
            stopIntent.setAction(ACTION_STOP);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the Stop
            // action sends ACTION_STOP back into onStartCommand.
            PendingIntent stopPI = PendingIntent.getService(
                    this, 0, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("JalveTo")
                    .setContentText("VPN connected")
                    .setSmallIcon(R.drawable.ic_stat_vpn)
                    .addAction(R.drawable.ic_stat_stop, "Stop", stopPI)
                    .setOngoing(true)
                    .build();
            // Runs before the core starts and also on every reload, so the service is in the
            // foreground while the worker thread runs.
            startForeground(NOTIFICATION_ID, notification);

            // When already started or starting, the new config goes to a reload runnable and
            // isStopping is left as it is. Claimed here, so a second start request never starts a
            // second core.
            if (isStarted.getAndSet(true)) {
                Log.w(TAG, "already running, reload");
                new Thread(new SingBoxServiceTask(this, configJson, 1), "SingBox-Reload").start();
                return START_STICKY;
            }
            // Only a fresh start clears isStopping, so a stop that ran earlier no longer blocks
            // doStop.
            isStopping.set(false);
            new Thread(new SingBoxServiceTask(this, configJson, 0), "SingBox-Start").start();
        } else if (ACTION_STOP.equals(action)) {
            // A null latch means no caller is waiting for this stop.
            doStop(null);
        }
        return START_STICKY;
    }

    /**
     * detail is not forwarded; only the state, prefixed with "SB_", reaches VpnBridge.
     */
    public static void notifyState(String state, String detail) {
        VpnBridge.notifyNativeState("SB_" + state);
    }

    public final void doStop(CountDownLatch completionLatch) {
        // compareAndSet lets exactly one caller launch the stop thread until isStopping is cleared
        // again.
        if (!isStopping.compareAndSet(false, true)) {
            Log.w(TAG, "doStop: already stopping, ignored");
            if (completionLatch != null) {
                // Counted down here so a waiter such as onDestroy is released at once instead of
                // waiting out its timeout.
                completionLatch.countDown();
            }
            return;
        }
        Thread stopThread = new Thread(new SingBoxStopTask(this, completionLatch), "SingBox-Stop");
        stopThread.start();
    }

    @Override
    public android.os.IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        
        CountDownLatch latch = new CountDownLatch(1);
        doStop(latch);
        
        try {
            // Blocks the calling thread for up to 5 seconds while the stop thread works; after the
            // timeout, destruction continues anyway.
            boolean completed = latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
            if (!completed) {
                Log.w(TAG, "onDestroy: doStop did not complete within 5s, proceeding anyway");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
            Log.w(TAG, "onDestroy: interrupted while waiting for doStop");
        }
    }

    public VpnService.Builder newTunBuilder() {
        // VpnService.Builder is an inner class, so this builder is tied to this service instance.
        return new VpnService.Builder();
    }

    
    public static void closeCore(CommandServer cs, PlatformInterfaceImpl pi) {
        if (cs != null) {
            // Each close step has its own try, so a failure in closeService still lets close and
            // stopTun run.
            try { cs.closeService(); } catch (Exception e) { Log.w(TAG, "closeService: " + e.getMessage()); }
            try { cs.close(); } catch (Exception e) { Log.w(TAG, "close: " + e.getMessage()); }
        }
        if (pi != null) pi.stopTun();
    }

    
}
