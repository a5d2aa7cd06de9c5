/*
 * Stand-in for libMeituHidlClientJNI, the client of the vendor camera service behind com.elletia.hidl.MeituHidlClient,
 * and for the service's multi-shot output. Connecting succeeds; the callback set is kept. The camera stand-in
 * (standin.StandInCaptureSession) hands the service each still JPEG it makes for a request that names a file (the
 * vendor multi-shot JPEG name); the service hands it back under that name on its own thread, through the callback's
 * onDataCallback with code 1, a plain JPEG. A party flash pair comes back once, under the second frame's name: the
 * first frame (party shot 1) is not handed back, and the second's JPEG stands for the pair (no merging here). The
 * properties set on it are kept as system properties, where the vendor service puts them and where the app reads
 * them (SystemProperties).
 */
#include "engine.h"

static JavaVM *vm;
static jobject callback;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    jstring name;
    jbyteArray jpeg;
} Still;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL Java_com_elletia_hidl_MeituHidlClient_connectService(JNIEnv *env, jobject o) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_elletia_hidl_MeituHidlClient_disconnectService(JNIEnv *env, jobject o) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_setProperty(JNIEnv *env, jobject o, jstring key,
                                                                         jstring value) {
    jclass properties = (*env)->FindClass(env, "android/os/SystemProperties");
    (*env)->CallStaticVoidMethod(env, properties, (*env)->GetStaticMethodID(env, properties, "set",
            "(Ljava/lang/String;Ljava/lang/String;)V"), key, value);
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_setCallback(JNIEnv *env, jobject o, jobject c) {
    pthread_mutex_lock(&lock);
    keep(env, &callback, c);
    pthread_mutex_unlock(&lock);
}

/* The service's thread for one finished still: hands it to the callback set by then, if any. */
static void *hand_back(void *arg) {
    Still *still = arg;
    JNIEnv *env;
    JavaVMAttachArgs thread = {JNI_VERSION_1_6, "MeituHidlService", NULL};
    (*vm)->AttachCurrentThread(vm, (void **) &env, &thread);
    pthread_mutex_lock(&lock);
    jobject target = callback ? (*env)->NewLocalRef(env, callback) : NULL;
    pthread_mutex_unlock(&lock);
    if (target) {
        jclass type = (*env)->GetObjectClass(env, target);
        (*env)->CallVoidMethod(env, target, (*env)->GetMethodID(env, type, "onDataCallback", "(ILjava/lang/String;[B)V"),
                1, still->name, still->jpeg);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteGlobalRef(env, still->name);
    (*env)->DeleteGlobalRef(env, still->jpeg);
    free(still);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* What the camera hands the service: a still JPEG, the file its request names and its party shot (0: none). */
JNIEXPORT void JNICALL Java_standin_StandInCaptureSession_toVendorService(JNIEnv *env, jclass c, jstring name,
                                                                          jbyteArray jpeg, jint party_shot) {
    if (party_shot == 1) return;
    Still *still = malloc(sizeof(Still));
    still->name = (*env)->NewGlobalRef(env, name);
    still->jpeg = (*env)->NewGlobalRef(env, jpeg);
    pthread_t service;
    pthread_create(&service, NULL, hand_back, still);
    pthread_detach(service);
}

/* The service's preview callback, watchdog and feed: it sends no previews and holds no pictures back, so these have
 * nothing to act on. */
JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_setPreviewCallback(JNIEnv *env, jobject o, jobject c) {
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_enableWatchDog(JNIEnv *env, jobject o, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_elletia_hidl_MeituHidlClient_feedToService(JNIEnv *env, jobject o) {
}
