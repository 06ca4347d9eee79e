/*
 * Stand-in for the Qt program's native library, which implements every `native` method that the
 * Java side declares. Each function reports what it received through android.util.Log under the
 * tag "JalveToNative", so a run and a test can read what reached the UI.
 * nativeVerifySignature is the signature check: this stand-in holds no fingerprint and always
 * refuses.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "JalveToNative"),
                                (*env)->NewStringUTF(env, msg));
}

static void report_str(JNIEnv *env, const char *name, jstring value, const char *suffix) {
    char buf[512];
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(buf, sizeof buf, "%s %s%s", name, s ? s : "null", suffix);
    if (s) (*env)->ReleaseStringUTFChars(env, value, s);
    report(env, buf);
}

static void report_int(JNIEnv *env, const char *name, jint value) {
    char buf[128];
    snprintf(buf, sizeof buf, "%s %d", name, (int) value);
    report(env, buf);
}

JNIEXPORT void JNICALL Java_com_jalveto_JalveToActivity_onVpnPermissionResult(JNIEnv *env, jclass c, jboolean granted) {
    report(env, granted ? "onVpnPermissionResult true" : "onVpnPermissionResult false");
}

JNIEXPORT jboolean JNICALL Java_com_jalveto_JalveToApplication_nativeVerifySignature(JNIEnv *env, jclass c, jstring sha256) {
    report_str(env, "nativeVerifySignature", sha256, " refused");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalveto_VpnBridge_onVpnStateChanged(JNIEnv *env, jobject self, jstring state) {
    report_str(env, "onVpnStateChanged", state, "");
}

JNIEXPORT void JNICALL Java_com_jalveto_AdBridgeJni_nativeOnRewardEarned(JNIEnv *env, jclass c, jstring unit, jint amount) {
    char suffix[32];
    snprintf(suffix, sizeof suffix, " %d", (int) amount);
    report_str(env, "nativeOnRewardEarned", unit, suffix);
}

JNIEXPORT void JNICALL Java_com_jalveto_AdBridgeJni_nativeOnRewardedDismissed(JNIEnv *env, jclass c) {
    report(env, "nativeOnRewardedDismissed");
}

JNIEXPORT void JNICALL Java_com_jalveto_AdBridgeJni_nativeOnInterstitialDismissed(JNIEnv *env, jclass c) {
    report(env, "nativeOnInterstitialDismissed");
}

JNIEXPORT void JNICALL Java_com_jalveto_AdBridgeJni_nativeOnBannerLoaded(JNIEnv *env, jclass c) {
    report(env, "nativeOnBannerLoaded");
}

JNIEXPORT void JNICALL Java_com_jalveto_AdBridgeJni_nativeOnBannerFailed(JNIEnv *env, jclass c, jint code) {
    report_int(env, "nativeOnBannerFailed", code);
}

JNIEXPORT void JNICALL Java_com_jalveto_AdBridgeJni_nativeOnAdFailedToLoad(JNIEnv *env, jclass c, jstring unit, jint code) {
    char suffix[32];
    snprintf(suffix, sizeof suffix, " %d", (int) code);
    report_str(env, "nativeOnAdFailedToLoad", unit, suffix);
}
