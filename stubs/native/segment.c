/*
 * Stand-in for libmtrealtimesegment, the GPU person/hair segmentation behind
 * com.elletia.realtimesegment.MTRealtimeSegmentGPU (SegmentDetector). A run writes a width x height mask into the
 * output texture: white where the RGBA frame (rows of stride bytes) has foreground, what differs from its top-left
 * pixel, mirrored if asked; a frame with nothing in it gives an empty mask. It needs no model or shader file.
 */
#include "engine.h"

typedef struct {
    uint8_t *mask;
} Segment;

JNIEXPORT jlong JNICALL Java_com_elletia_realtimesegment_MTRealtimeSegmentGPU_nativeCreate(JNIEnv *env, jclass c,
        jstring model, jstring shader, jobject assets) {
    return TO_HANDLE(calloc(1, sizeof(Segment)));
}

JNIEXPORT void JNICALL Java_com_elletia_realtimesegment_MTRealtimeSegmentGPU_nativeRunWithGlTextrueAndRGBA(
        JNIEnv *env, jclass c, jlong handle, jint texture, jint output, jint width, jint height, jint stride,
        jboolean mirror, jbyteArray rgba, jint length, jint in_angle, jint out_angle, jint out_type, jint box_size,
        jfloat alpha, jfloat ratio) {
    Segment *segment = HANDLE(Segment, handle);
    if (width <= 0 || height <= 0 || width * 4 > stride || (jlong) stride * height > (*env)->GetArrayLength(env, rgba))
        return;
    segment->mask = realloc(segment->mask, (size_t) width * height * 4);
    uint8_t *image = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            uint8_t value = foreground(image + (size_t) y * stride + x * 4, image) ? 255 : 0;
            memset(segment->mask + ((size_t) y * width + (mirror ? width - 1 - x : x)) * 4, value, 4);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, rgba, image, JNI_ABORT);
    gl_write(env, output, width, height, segment->mask);
}

/* MTRealtimeSegmentGPU keeps its handle after release, so the small context itself stays. */
JNIEXPORT void JNICALL Java_com_elletia_realtimesegment_MTRealtimeSegmentGPU_nativeRelease(JNIEnv *env, jclass c,
                                                                                          jlong handle) {
    Segment *segment = HANDLE(Segment, handle);
    free(segment->mask);
    segment->mask = NULL;
}
