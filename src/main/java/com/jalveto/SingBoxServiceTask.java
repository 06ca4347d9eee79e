/*
 * Runs a core start (mode 0) or a configuration reload (any other mode) for SingBoxService. A
 * start sets libbox up once, builds the platform interface and CommandServer, and checks
 * service.isStopping twice so a pending stop can cancel it. It then starts the server, loads the
 * config and marks the service started. Each outcome is reported through notifyState as CONNECTED,
 * DISCONNECTED or ERROR. A reload reuses the existing commandServer.
 */
package com.jalveto;

import android.util.Log;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;

public final class SingBoxServiceTask implements Runnable {
    public final int mode;
    public final SingBoxService service;
    public final String config;

    public SingBoxServiceTask(SingBoxService service, String config, int mode) {
        this.mode = mode;
        this.service = service;
        this.config = config;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    // 初始化 libbox（若未初始化）
                    if (!SingBoxService.isRunning) {
                        SetupOptions opts = new SetupOptions();
                        // The files directory serves as both base and working path, while the
                        // cache directory holds temporary files.
                        File baseDir = service.getFilesDir();
                        opts.setBasePath(baseDir.getAbsolutePath());
                        opts.setWorkingPath(baseDir.getAbsolutePath());
                        opts.setTempPath(service.getCacheDir().getAbsolutePath());
                        opts.setFixAndroidStack(true);
                        opts.setDebug(true);
                        Libbox.setup(opts);
                        // The flag is set before the stderr redirect, so a failed redirect only
                        // logs a warning and does not cause setup to run again.
                        SingBoxService.isRunning = true;

                        // 重定向 stderr 到 box.log 文件
                        try {
                            Libbox.redirectStderr(baseDir.getAbsolutePath() + "/box.log");
                        } catch (Exception re) {
                            Log.w("SingBoxService", "redirectStderr: " + re.getMessage());
                        }
                    }

                    // 若已请求停止则提前退出，避免启动残留核心
                    if (service.isStopping.get()) {
                        Log.w("SingBoxService", "doStart: isStopping=true before setup, aborting");
                        SingBoxService.notifyState("DISCONNECTED", "stopped before start");
                        break;
                    }

                    // 创建平台接口和 CommandServer
                    service.platformInterface = new PlatformInterfaceImpl(service);
                    ServiceHandler handler = new ServiceHandler();
                    service.commandServer = new CommandServer(handler, service.platformInterface);

                    // CommandServer 创建后再检查一次 isStopping
                    // 防止在 setup 之后、CommandServer.start() 之前被 stop() 的场景
                    if (service.isStopping.get()) {
                        Log.w("SingBoxService", "doStart: isStopping=true after CommandServer created, stopping");
                        SingBoxService.closeCore(service.commandServer, service.platformInterface);
                        service.commandServer = null;
                        service.platformInterface = null;
                        SingBoxService.notifyState("DISCONNECTED", "stopped before start");
                        break;
                    }

                    // 启动服务
                    service.commandServer.start();
                    OverrideOptions overrideOptions = new OverrideOptions();
                    service.commandServer.startOrReloadService(config, overrideOptions);
                    // isStarted turns true only after the config has loaded, and CONNECTED is sent
                    // after that.
                    service.isStarted.set(true);

                    SingBoxService.notifyState("CONNECTED", "");
                } catch (Exception e) {
                    // Any failure during start clears isStarted, reports ERROR with the exception
                    // message (possibly null) and stops the service.
                    Log.e("SingBoxService", "doStart failed: " + e.getMessage(), e);
                    service.isStarted.set(false);
                    SingBoxService.notifyState("ERROR", e.getMessage());
                    service.stopSelf();
                }
                break;
            default:
                try {
                    CommandServer server = service.commandServer;
                    // When no command server exists, the reload does nothing and sends no state
                    // notification.
                    if (server != null) {
                        OverrideOptions overrideOptions = new OverrideOptions();
                        server.startOrReloadService(config, overrideOptions);
                        SingBoxService.notifyState("CONNECTED", "");
                    }
                } catch (Exception e) {
                    // Unlike a failed start, a failed reload reports ERROR but leaves the service
                    // running.
                    Log.e("SingBoxService", "doReload: " + e.getMessage(), e);
                    SingBoxService.notifyState("ERROR", e.getMessage());
                }
                break;
        }
    }
}
