package com.jalveto;

import android.app.Service;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * The SingBox-Stop runnable that SingBoxService.doStop starts: closes the core, leaves the
 * foreground, stops the service and reports DISCONNECTED. The latch, when there is one, is
 * counted down on every path, since onDestroy waits on it.
 */
public final class SingBoxStopTask implements Runnable {
    public final SingBoxService service;
    public final CountDownLatch latch;

    public SingBoxStopTask(SingBoxService service, CountDownLatch latch) {
        this.service = service;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            SingBoxService.closeCore(service.commandServer, service.platformInterface);
            service.commandServer = null;
            service.platformInterface = null;
            service.isStarted.set(false);
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        } catch (Exception e) {
            Log.e("SingBoxService", "doStop: " + e.getMessage(), e);
        } finally {
            SingBoxService.notifyState("DISCONNECTED", "");
            if (latch != null) latch.countDown();
        }
    }
}
