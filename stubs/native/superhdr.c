/*
 * Stand-in for libmtSuperHDR, the night-shot engine behind com.ralvilia.superHDR (NightShotProcessor). From the
 * sample frame's brightness it plans how many frames to merge (darker, more: 1 to 6, all at EV 0) and the time
 * that takes; it merges the frames given to runDenoise by averaging their Y and UV bytes, and getResult hands the
 * merged Y then UV back, status[0] 1 when more than one frame was merged. It does no super resolution.
 * NightShotProcessor passes row strides where the names say width and height.
 */
#include "engine.h"

typedef struct {
    uint32_t *sum;
    jsize y_size, uv_size;
    int merged, planned;
} Merge;

static void reset(Merge *merge) {
    free(merge->sum);
    merge->sum = NULL;
    merge->merged = 0;
}

JNIEXPORT jlong JNICALL Java_com_ralvilia_superHDR_init(JNIEnv *env, jclass c, jint w, jint h) {
    Merge *merge = calloc(1, sizeof(Merge));
    merge->planned = 1;
    return TO_HANDLE(merge);
}

/* superHDR keeps its handle (-1 before the first init) after release, so the small context itself stays. */
JNIEXPORT void JNICALL Java_com_ralvilia_superHDR_release(JNIEnv *env, jclass c, jlong handle) {
    if (handle > 0) reset(HANDLE(Merge, handle));
}

JNIEXPORT jintArray JNICALL Java_com_ralvilia_superHDR_runHDRDetect(JNIEnv *env, jclass c, jlong handle,
        jbyteArray y, jbyteArray uv, jint y_stride, jint uv_stride, jfloatArray focal, jlongArray exposure,
        jintArray config) {
    Merge *merge = HANDLE(Merge, handle);
    jsize y_size = (*env)->GetArrayLength(env, y), uv_size = (*env)->GetArrayLength(env, uv);
    jbyte *luma = (*env)->GetPrimitiveArrayCritical(env, y, NULL);
    uint64_t total = 0;
    for (jsize i = 0; i < y_size; i++) total += (uint8_t) luma[i];
    (*env)->ReleasePrimitiveArrayCritical(env, y, luma, JNI_ABORT);
    int mean = y_size ? (int) (total / y_size) : 0;
    merge->planned = 1 + (255 - mean) / 43;
    /* [expected processing time in ms (a pass over each frame at about 100 bytes a microsecond), super resolution] */
    jint result[2] = {(jint) (merge->planned * ((int64_t) y_size + uv_size) / 100000), 0};
    jintArray array = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, array, 0, 2, result);
    return array;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralvilia_superHDR_getFramesNumAndEV(JNIEnv *env, jclass c, jlong handle) {
    jint row[2] = {HANDLE(Merge, handle)->planned, 0};
    jintArray frames = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, frames, 0, 2, row);
    return (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, frames), frames);
}

JNIEXPORT void JNICALL Java_com_ralvilia_superHDR_runDenoise(JNIEnv *env, jclass c, jlong handle, jbyteArray y,
                                                             jbyteArray uv, jint y_stride, jint uv_stride) {
    Merge *merge = HANDLE(Merge, handle);
    jsize y_size = (*env)->GetArrayLength(env, y), uv_size = (*env)->GetArrayLength(env, uv);
    if (!merge->sum) {
        merge->sum = calloc((size_t) y_size + uv_size, sizeof(uint32_t));
        merge->y_size = y_size;
        merge->uv_size = uv_size;
    }
    if (y_size != merge->y_size || uv_size != merge->uv_size) return;
    jbyteArray planes[2] = {y, uv};
    uint32_t *sum = merge->sum;
    for (int p = 0; p < 2; p++) {
        jsize size = p ? uv_size : y_size;
        jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, planes[p], NULL);
        for (jsize i = 0; i < size; i++) sum[i] += (uint8_t) bytes[i];
        (*env)->ReleasePrimitiveArrayCritical(env, planes[p], bytes, JNI_ABORT);
        sum += size;
    }
    merge->merged++;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvilia_superHDR_getResult(JNIEnv *env, jclass c, jlong handle,
                                                                  jintArray status) {
    Merge *merge = HANDLE(Merge, handle);
    jsize size = merge->merged ? merge->y_size + merge->uv_size : 0;
    jbyteArray result = (*env)->NewByteArray(env, size);
    jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
    for (jsize i = 0; i < size; i++) bytes[i] = (jbyte) ((merge->sum[i] + merge->merged / 2) / merge->merged);
    (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
    jint state[2] = {merge->merged > 1, 0};
    (*env)->SetIntArrayRegion(env, status, 0, 2, state);
    reset(merge);
    return result;
}

/* Leaving the camera drops the frames gathered so far. */
JNIEXPORT void JNICALL Java_com_ralvilia_superHDR_exitCamera(JNIEnv *env, jclass c, jlong handle) {
    reset(HANDLE(Merge, handle));
}

/* The real engine aligns the frames by the gyroscope; the stand-in's frames are averaged as they come. */
JNIEXPORT void JNICALL Java_com_ralvilia_superHDR_pushGyro(JNIEnv *env, jclass c, jlong handle, jfloatArray gyro) {
}
