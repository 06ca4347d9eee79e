/*
 * Qt host activity that runs the VPN permission flow and the startup checks. A static reference to
 * the live instance lets requestVpnPermission run without an instance. It either reports an
 * existing grant to native code at once or opens the system dialog, whose answer comes back
 * through onActivityResult under request code 100. onCreate adjusts a Qt metadata entry before
 * super.onCreate, then publishes the instance, runs the signature check and initializes VpnBridge,
 * in that order.
 */
package com.jalveto;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.WindowCompat;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * JalveToActivity — 自定义 QtActivity 子类
 *
 * 职责：
 * 1. 提供 requestVpnPermission() 静态方法，触发 Android VPN 授权对话框
 * 2. onActivityResult 接收授权结果，通过 native 方法 onVpnPermissionResult() 回传
 */
public class JalveToActivity extends QtActivity {
    private static final String TAG = "JalveToActivity";
    /**
     * Set after super.onCreate and cleared in onDestroy, so it is null before the first creation
     * and after destruction; requestVpnPermission checks for that.
     */
    public static JalveToActivity s_activity = null;

    // ───── JNI 声明 ──────────────────────────────────────────────────────

    private static native void onVpnPermissionResult(boolean granted);

    // ───── 静态公开方法 ─────────────────────────────────────────────────

    /**
     * 触发 VPN 授权对话框
     */
    public static void requestVpnPermission() {
        if (s_activity == null) {
            Log.e(TAG, "requestVpnPermission: s_activity is null");
            return;
        }

        // VpnService.prepare returns null when this app is already the prepared VPN app, and
        // otherwise returns the intent for the consent dialog.
        Intent intent = VpnService.prepare(s_activity);
        if (intent != null) {
            // 权限未授予，弹出授权对话框
            s_activity.startActivityForResult(intent, 100);
        } else {
            // 权限已授予
            onVpnPermissionResult(true);
        }
    }

    // ───── onActivityResult ──────────────────────────────────────────────

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user cancelling the dialog, counts as
        // denied.
        boolean granted = (resultCode == RESULT_OK);
        // Must match the request code used in requestVpnPermission; results for other requests are
        // passed to super only.
        if (requestCode == 100) {
            onVpnPermissionResult(granted);
        }
    }

    // ───── Lifecycle ──────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 修复 qt_sources_resource_id 元数据：
        // 若其为整数资源 ID，则用 getResources().getInteger() 取出对应值，再替换为字符串形式
        // 放在 super.onCreate() 之前，确保 Qt 启动时读取到的是字符串
        try {
            android.content.pm.ActivityInfo ai = getPackageManager().getActivityInfo(
                getComponentName(),
                PackageManager.GET_META_DATA);
            BaseBundle metaData = ai.metaData;
            if (metaData != null) {
                // A missing key yields the default 0, which skips the rewrite.
                int hardcodedId = metaData.getInt("android.app.qt_sources_resource_id", 0);
                if (hardcodedId != 0) {
                    // 通过 getResources().getInteger() 获取对应的整数值
                    int actualId = getResources().getInteger(hardcodedId);
                    // The integer entry in this metadata bundle is replaced by the decimal string
                    // of the resolved value, so a resource holding 7 becomes "7"; an unknown id
                    // makes getInteger throw, and the generic catch below logs that and lets
                    // startup go on.
                    metaData.putString("android.app.qt_sources_resource_id", String.valueOf(actualId));
                }
            } else {
                Log.w(TAG, "fixQtSourcesMetaData: metaData is null, skip");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "fixQtSourcesMetaData: NameNotFoundException", e);
        } catch (Exception e) {
            Log.e(TAG, "fixQtSourcesMetaData: exception, skip: " + e.getMessage());
            // 不中断启动
        }

        // 应用内容不延伸到状态栏/导航栏下方
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        super.onCreate(savedInstanceState);
        // Published after super.onCreate returns; the signature check that follows may end the
        // process before VpnBridge is initialized.
        s_activity = this;
        // 签名指纹校验
        JalveToApplication.runSignatureVerification();
        // 初始化 VpnBridge
        VpnBridge.init(getApplicationContext());
    }

    // ───── Lifecycle ──────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        super.onDestroy();
        s_activity = null;
    }
}
