/*
 * Every thread it creates has the same name, VpnBridge-Worker, so workers cannot be told apart by
 * name in thread dumps.
 */
package com.jalveto;

import java.util.concurrent.ThreadFactory;

// ── 内部组件 ──────────────────────────────────────────────────────────────────

/** 工作线程工厂（daemon，不阻止进程退出） */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "VpnBridge-Worker");
        t.setDaemon(true);
        return t;
    }
}
