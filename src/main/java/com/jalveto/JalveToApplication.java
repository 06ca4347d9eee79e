/*
 * Computes the SHA-256 of the app's first signing certificate once at process start and keeps it
 * in static fields for a later check. onCreate stores either the hex fingerprint or a failure
 * flag. runSignatureVerification, called from the activity, ends the process if the flag is set,
 * if no fingerprint was stored, or if the native comparison rejects it. The hashing helper is
 * static and keeps no state.
 */
package com.jalveto;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * JalveToApplication — Application 子类
 *
 * 职责：
 * 1. 在 onCreate() 中预计算签名指纹（SHA-256），供 native 层比对
 * 2. 提供 sha256Hex() 静态方法
 */
public class JalveToApplication extends ICSOpenVPNApplication {

    private static final String TAG = "JalveToApp";

    // ──────────────────────────────────────────────────────────────────
    // 静态缓存
    // ──────────────────────────────────────────────────────────────────

    /** 预计算的签名 SHA-256 十六进制字符串 */
    public static String cachedSignatureSha256;

    /** 签名计算是否失败（失败则禁止启动应用） */
    public static boolean signatureFailed;

    // ──────────────────────────────────────────────────────────────────
    // Application 生命周期
    // ──────────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the base application initializes first, and before any
        // activity exists, so the cached values are ready when JalveToActivity calls
        // runSignatureVerification.
        precomputeSignature();
    }

    // ──────────────────────────────────────────────────────────────────
    // 工具方法
    // ──────────────────────────────────────────────────────────────────

    /**
     * 对字节数组计算 SHA-256，返回小写 hex 字符串
     *
     * @param bytes 输入字节数组
     * @return SHA-256 hex 字符串；SHA-256 不可用时抛出 RuntimeException
     */
    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x formats a Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a"; a
                // 32-byte digest therefore always gives 64 lowercase characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as an unchecked exception, so callers need no try block.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // 内部逻辑
    // ──────────────────────────────────────────────────────────────────

    /**
     * 预计算当前 APK 签名的 SHA-256 指纹并缓存。
     * 使用 PackageManager.GET_SIGNING_CERTIFICATES 获取签名。
     */
    private void precomputeSignature() {
        try {
            PackageManager pm = getPackageManager();
            Signature[] sigs;
            PackageInfo info = pm.getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                Log.e(TAG, "precomputeSignature: signingInfo is null");
                signatureFailed = true;
                return;
            }
            // getApkContentsSigners returns the certificates that signed the current APK contents,
            // not earlier certificates from key rotation.
            sigs = signingInfo.getApkContentsSigners();

            if (sigs == null || sigs.length == 0) {
                Log.e(TAG, "precomputeSignature: no signatures found");
                signatureFailed = true;
                return;
            }

            // 取第一个签名证书
            cachedSignatureSha256 = sha256Hex(sigs[0].toByteArray());

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "precomputeSignature: package not found", e);
            signatureFailed = true;
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // 静态验证方法（由 JalveToActivity.onCreate() 调用）
    // ──────────────────────────────────────────────────────────────────

    /**
     * 执行签名验证。
     * - 如果签名计算失败，终止进程
     * - 如果缓存存在则验证
     * - 如果缓存为空，终止进程
     */
    public static void runSignatureVerification() {
        // The checks run in this order: compute failure first, then an absent or empty cache, then
        // the native match; each failing step kills the current process.
        if (signatureFailed) {
            Log.e(TAG, "runSignatureVerification: signature compute failed, terminating");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        if (cachedSignatureSha256 == null || cachedSignatureSha256.isEmpty()) {
            // 正常情况下 Application.onCreate() 会先计算好指纹，缓存为空则直接终止
            Log.e(TAG, "runSignatureVerification: no cached SHA-256, terminating");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // The cache is kept, so a recreated activity in the same process is checked again.
        boolean match = nativeVerifySignature(cachedSignatureSha256);
        if (!match) {
            Log.e(TAG, "runSignatureVerification: SIGNATURE MISMATCH! Terminating.");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * JNI 声明：验证签名指纹
     *
     * @param sha256Hex 当前计算出的 SHA-256 小写 hex 字符串
     * @return true = 签名匹配，false = 不匹配（终止进程）
     */
    private static native boolean nativeVerifySignature(String sha256Hex);
}
