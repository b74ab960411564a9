/*
 * Stand-in for the game's native engine, which is not here. It implements every native that the
 * Java side declares, keeps the package names it is handed, and writes each call with its
 * arguments to android.util.Log under the tag "Engine", so a run or a test can read what it got.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PACKAGES 64

static char *packages[MAX_PACKAGES];
static int package_count = 0;

static void log_call(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void log_string(JNIEnv *env, const char *call, jstring value) {
    char text[1024];
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(text, sizeof text, "%s(%s)", call, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    log_call(env, text);
}

static void log_ints(JNIEnv *env, const char *call, int count, int a, int b) {
    char text[128];
    if (count == 0) snprintf(text, sizeof text, "%s()", call);
    else if (count == 1) snprintf(text, sizeof text, "%s(%d)", call, a);
    else snprintf(text, sizeof text, "%s(%d, %d)", call, a, b);
    log_call(env, text);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainActivity_setAgree(JNIEnv *env, jclass cls, jint flag) {
    log_ints(env, "setAgree", 1, flag, 0);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainActivity_setBack(JNIEnv *env, jclass cls) {
    log_ints(env, "setBack", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainActivity_setChargePrices(JNIEnv *env, jclass cls, jstring prices) {
    log_string(env, "setChargePrices", prices);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainJNILib_nativeInit(JNIEnv *env, jclass cls) {
    log_ints(env, "nativeInit", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainJNILib_nativeResize(JNIEnv *env, jclass cls, jint width, jint height) {
    log_ints(env, "nativeResize", 2, width, height);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainJNILib_nativeRender(JNIEnv *env, jclass cls) {
    log_ints(env, "nativeRender", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainJNILib_nativeDone(JNIEnv *env, jclass cls) {
    log_ints(env, "nativeDone", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_evvolia_jp_sblade_MainView_NativeInstallPackage(JNIEnv *env, jobject view, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int known = 0;
    for (int i = 0; i < package_count; i++) {
        if (strcmp(packages[i], chars) == 0) known = 1;
    }
    if (!known && package_count < MAX_PACKAGES) packages[package_count++] = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    log_string(env, "NativeInstallPackage", name);
}

JNIEXPORT jstring JNICALL Java_com_evvolia_jp_sblade_MainView_NativeJumpPackageName(JNIEnv *env, jobject view, jint index) {
    log_ints(env, "NativeJumpPackageName", 1, index, 0);
    return (*env)->NewStringUTF(env, index >= 0 && index < package_count ? packages[index] : "");
}
