/*
 * Stand-in for libmtbodycontour, the body-contour SDK behind com.renvozo.core.mtbodycontour (BodyContourDetector).
 * A run looks for the foreground of the RGBA frame (what differs from its top-left pixel): with none, the box and
 * the points come back empty (no body); else the box is [left, top, right, bottom, score], the score being the
 * share of the box the foreground fills, and the points are the foreground's left and right edges (x, y pairs)
 * on 16 rows, all turned upright by the frame's EXIF orientation, which BodyContourDetector passes where the
 * name says imageFormat (it passes its frame count as orientation).
 */
#include "engine.h"

#define ROWS 16

typedef struct {
    float values[ROWS * 4];
    int count;
} Result;

static jfloatArray result_array(JNIEnv *env, jlong handle) {
    Result *result = HANDLE(Result, handle);
    jfloatArray array = (*env)->NewFloatArray(env, result->count);
    (*env)->SetFloatArrayRegion(env, array, 0, result->count, result->values);
    return array;
}

/* Turns a point of a w x h frame upright for an EXIF orientation (edges, so w - x rather than w - 1 - x). */
static void upright(int exif, int w, int h, float *out, float x, float y) {
    float xs[9] = {x, x, w - x, w - x, x, y, h - y, h - y, y};
    float ys[9] = {y, y, y, h - y, h - y, x, x, w - x, w - x};
    int i = exif >= 1 && exif <= 8 ? exif : 1;
    out[0] = xs[i];
    out[1] = ys[i];
}

/* MTBodyContourPoint and MTBodyContourBox: the holders a run fills. */
#define HOLDER(type, create, get, release) \
    JNIEXPORT jlong JNICALL Java_com_renvozo_core_mtbodycontour_##type##_##create(JNIEnv *env, jclass c) { \
        return TO_HANDLE(calloc(1, sizeof(Result))); \
    } \
    JNIEXPORT jfloatArray JNICALL Java_com_renvozo_core_mtbodycontour_##type##_##get(JNIEnv *env, jclass c, \
                                                                                      jlong handle) { \
        return result_array(env, handle); \
    } \
    JNIEXPORT void JNICALL Java_com_renvozo_core_mtbodycontour_##type##_##release(JNIEnv *env, jclass c, \
                                                                                   jlong handle) { \
        free(HANDLE(Result, handle)); \
    }

HOLDER(MTBodyContourPoint, nativeMTBodyContourPointCreate, nativeGetBodyContourPoint, nativeMTBodyContourPointRelease)
HOLDER(MTBodyContourBox, nativeMTBodyContourBoxCreate, nativeGetBodyContourBox, nativeMTBodyContourBoxRelease)

/* The model: the stand-in needs none of its files, so a handle is all there is. */
JNIEXPORT jlong JNICALL Java_com_renvozo_core_mtbodycontour_MTBodyContourDetector_nativeMTBodyContourCreateDefault(
        JNIEnv *env, jclass c, jstring root, jstring name, jstring version, jstring asset, jobject assets,
        jboolean gpu) {
    return TO_HANDLE(malloc(1));
}

JNIEXPORT void JNICALL Java_com_renvozo_core_mtbodycontour_MTBodyContourDetector_nativeMTBodyContourRelease(
        JNIEnv *env, jclass c, jlong handle) {
    free(HANDLE(void, handle));
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_core_mtbodycontour_MTBodyContourDetector_nativeMTBodyContourRun(
        JNIEnv *env, jclass c, jobject buffer, jbyteArray array, jint w, jint h, jint stride, jint exif,
        jlong points_handle, jlong box_handle, jint frame, jboolean read, jlong detector, jboolean front) {
    Result *points = HANDLE(Result, points_handle), *box = HANDLE(Result, box_handle);
    uint8_t *image = buffer ? (*env)->GetDirectBufferAddress(env, buffer)
                            : (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    int left = w, top = h, right = -1, bottom = -1;
    long found = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (!foreground(image + (size_t) y * stride + x * 4, image)) continue;
            found++;
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
        }
    }
    points->count = box->count = 0;
    if (found) {
        for (int i = 0; i < ROWS; i++) {
            int y = top + (bottom - top) * i / (ROWS - 1), x0 = left, x1 = right;
            const uint8_t *row = image + (size_t) y * stride;
            while (x0 < x1 && !foreground(row + x0 * 4, image)) x0++;
            while (x1 > x0 && !foreground(row + x1 * 4, image)) x1--;
            upright(exif, w, h, points->values + points->count, x0, y);
            upright(exif, w, h, points->values + points->count + 2, x1 + 1, y);
            points->count += 4;
        }
        float corners[4];
        upright(exif, w, h, corners, left, top);
        upright(exif, w, h, corners + 2, right + 1, bottom + 1);
        box->values[0] = corners[0] < corners[2] ? corners[0] : corners[2];
        box->values[1] = corners[1] < corners[3] ? corners[1] : corners[3];
        box->values[2] = corners[0] < corners[2] ? corners[2] : corners[0];
        box->values[3] = corners[1] < corners[3] ? corners[3] : corners[1];
        box->values[4] = (float) found / ((float) (right + 1 - left) * (bottom + 1 - top));
        box->count = 5;
    }
    if (!buffer) (*env)->ReleasePrimitiveArrayCritical(env, array, image, JNI_ABORT);
    return JNI_TRUE;
}
