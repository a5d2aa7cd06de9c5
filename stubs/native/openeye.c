/*
 * Stand-in for libmtOpenEye, the closed-eye fix behind com.ralvilia.mtOpenEye (OpenEyeProcessor, EyeCaptureCommand).
 * It keeps the first frame of each burst given to TakeOneImageFromRawData as the base frame, with no eyes to
 * replace from the others; ReplaceAll hands the base frame's Y then UV back and ends the burst. GetShotInfo gives
 * the count of frames the last burst gave it (1, the base frame, before any) and the milliseconds it spanned.
 */
#include <time.h>

#include "engine.h"

typedef struct {
    uint8_t *base;
    jlong y_size, uv_size;
    int taken, last_count;
    jlong first_ms, span_ms, last_span_ms;
} OpenEye;

static jlong now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

JNIEXPORT jlong JNICALL Java_com_ralvilia_mtOpenEye_Init(JNIEnv *env, jclass c, jint w, jint h, jint count) {
    OpenEye *eye = calloc(1, sizeof(OpenEye));
    eye->last_count = 1;
    return TO_HANDLE(eye);
}

JNIEXPORT void JNICALL Java_com_ralvilia_mtOpenEye_TakeOneImageFromRawData(JNIEnv *env, jclass c, jlong context,
        jobject y, jobject uv, jbyteArray faces, jint y_stride, jint uv_stride, jint iso) {
    OpenEye *eye = HANDLE(OpenEye, context);
    if (eye->taken == 0) {
        free(eye->base);
        eye->y_size = (*env)->GetDirectBufferCapacity(env, y);
        eye->uv_size = (*env)->GetDirectBufferCapacity(env, uv);
        eye->base = malloc(eye->y_size + eye->uv_size);
        memcpy(eye->base, (*env)->GetDirectBufferAddress(env, y), eye->y_size);
        memcpy(eye->base + eye->y_size, (*env)->GetDirectBufferAddress(env, uv), eye->uv_size);
        eye->first_ms = now_ms();
    }
    eye->taken++;
    eye->span_ms = now_ms() - eye->first_ms;
}

JNIEXPORT jintArray JNICALL Java_com_ralvilia_mtOpenEye_GetShotInfo(JNIEnv *env, jclass c, jlong context) {
    OpenEye *eye = HANDLE(OpenEye, context);
    jint info[2] = {eye->last_count, (jint) eye->last_span_ms};
    jintArray array = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, array, 0, 2, info);
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvilia_mtOpenEye_ReplaceAll(JNIEnv *env, jclass c, jlong context) {
    OpenEye *eye = HANDLE(OpenEye, context);
    jsize size = eye->base ? (jsize) (eye->y_size + eye->uv_size) : 0;
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) eye->base);
    if (eye->taken) {
        eye->last_count = eye->taken;
        eye->last_span_ms = eye->span_ms;
        eye->taken = 0;
    }
    return result;
}

/* OpenEyeProcessor keeps its handle (0 before Init) after Release, so the small context itself stays. */
JNIEXPORT void JNICALL Java_com_ralvilia_mtOpenEye_Release(JNIEnv *env, jclass c, jlong context) {
    OpenEye *eye = HANDLE(OpenEye, context);
    if (!eye) return;
    free(eye->base);
    eye->base = NULL;
    eye->taken = 0;
}
