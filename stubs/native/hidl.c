/*
 * Stand-in for libMeituHidlClientJNI, the client of the vendor camera service behind com.elletia.hidl.MeituHidlClient.
 * There is no vendor service here: connecting fails and nothing calls back. The properties set on it are kept
 * as system properties, where the vendor service puts them and where the app reads them (SystemProperties).
 */
#include "engine.h"

JNIEXPORT jboolean JNICALL Java_com_elletia_hidl_MeituHidlClient_connectService(JNIEnv *env, jobject o) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_elletia_hidl_MeituHidlClient_disconnectService(JNIEnv *env, jobject o) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_setProperty(JNIEnv *env, jobject o, jstring key,
                                                                         jstring value) {
    jclass properties = (*env)->FindClass(env, "android/os/SystemProperties");
    (*env)->CallStaticVoidMethod(env, properties, (*env)->GetStaticMethodID(env, properties, "set",
            "(Ljava/lang/String;Ljava/lang/String;)V"), key, value);
}

/* The service calls back, watches and is fed; with no service these have nothing to act on. */
JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_setCallback(JNIEnv *env, jobject o, jobject c) {
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_setPreviewCallback(JNIEnv *env, jobject o, jobject c) {
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_enableWatchDog(JNIEnv *env, jobject o, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_feedToService(JNIEnv *env, jobject o) {
}
