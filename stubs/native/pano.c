/*
 * Stand-in for librtPanoCam, the panorama engine behind com.elletia.pano.PanoRenderer (PanoramaMode through
 * feature/render/PanoRender). While recording it stitches the centre band of each frame fed to process() into a
 * picture; it reports 101 on start, 102 with the vertical offset (integrated gyroscope pitch, in pixels) for each
 * frame, and 100 on the stop or when the picture is full, then hands the picture to the PanoTakenCallback as JPEG.
 * PanoRender calls process(texture, timestamp, width, height) and prepare(surface width, surface height, ...).
 */
#include "engine.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject progress_callback, taken_callback;
static Strips strips;
static int recording, focal;
static float pitch;
static jlong gyro_time;

/* Bottom-up RGBA to a JPEG, through android.graphics.Bitmap. */
static jbyteArray jpeg(JNIEnv *env, const uint8_t *rgba, int width, int height) {
    jintArray colors = (*env)->NewIntArray(env, width * height);
    jint *argb = (*env)->GetIntArrayElements(env, colors, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const uint8_t *p = rgba + ((size_t) (height - 1 - y) * width + x) * 4;
            argb[y * width + x] = (jint) (0xFF000000u | p[0] << 16 | p[1] << 8 | p[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, colors, argb, 0);
    jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config_class = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass format_class = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jclass stream_class = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jobject config = (*env)->GetStaticObjectField(env, config_class,
            (*env)->GetStaticFieldID(env, config_class, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject format = (*env)->GetStaticObjectField(env, format_class,
            (*env)->GetStaticFieldID(env, format_class, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmap_class, (*env)->GetStaticMethodID(env, bitmap_class,
            "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), colors, width, height,
            config);
    jobject stream = (*env)->NewObject(env, stream_class, (*env)->GetMethodID(env, stream_class, "<init>", "()V"));
    (*env)->CallBooleanMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), format, 90, stream);
    return (*env)->CallObjectMethod(env, stream, (*env)->GetMethodID(env, stream_class, "toByteArray", "()[B"));
}

/* Ends the recording: called holding the lock, which it gives up before calling back. */
static void finish(JNIEnv *env) {
    recording = 0;
    int width = strips.count * strips.band_width, height = strips.height;
    uint8_t *picture = strips.count ? strips_picture(&strips) : NULL;
    strips_clear(&strips);
    pthread_mutex_unlock(&lock);
    call(env, progress_callback, "onProcessed", 100, 0, 0);
    if (picture && taken_callback && !(*env)->ExceptionCheck(env)) {
        jbyteArray data = jpeg(env, picture, width, height);
        jclass type_class = (*env)->GetObjectClass(env, taken_callback);
        (*env)->CallVoidMethod(env, taken_callback, (*env)->GetMethodID(env, type_class, "onPictureTaken", "([B)V"),
                               data);
    }
    free(picture);
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_setPanoCallback(JNIEnv *env, jclass c, jobject callback) {
    keep(env, &progress_callback, callback);
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_setPanoCaptureCallback(JNIEnv *env, jclass c,
                                                                                 jobject callback) {
    keep(env, &taken_callback, callback);
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_prepare(JNIEnv *env, jclass c, jint width, jint height,
                                                                  jint out_width, jint out_height, jstring path) {
    focal = height;
}

JNIEXPORT jint JNICALL Java_com_elletia_pano_PanoRenderer_process(JNIEnv *env, jclass c, jint texture,
                                                                  jlong timestamp, jint width, jint height) {
    pthread_mutex_lock(&lock);
    if (!recording) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    strips_add(env, &strips, texture, width, height);
    jint offset = (jint) (pitch * focal);
    if (strips.count == MAX_STRIPS) {
        finish(env);
        return 0;
    }
    pthread_mutex_unlock(&lock);
    call(env, progress_callback, "onProcessed", 102, 0, offset);
    return 0;
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_updateGyInfo(JNIEnv *env, jclass c, jfloatArray values,
                                                                       jlong timestamp) {
    jfloat rate;
    (*env)->GetFloatArrayRegion(env, values, 0, 1, &rate);
    pthread_mutex_lock(&lock);
    if (gyro_time != 0) pitch += rate * (float) (timestamp - gyro_time) / 1e9f;
    gyro_time = timestamp;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_onSwitch(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    strips.reversed = !strips.reversed;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_startRecord(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    strips_clear(&strips);
    recording = 1;
    pitch = 0;
    pthread_mutex_unlock(&lock);
    call(env, progress_callback, "onProcessed", 101, 0, 0);
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_stopRecord(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    if (recording) {
        finish(env);
    } else {
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL Java_com_elletia_pano_PanoRenderer_release(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    recording = 0;
    strips_clear(&strips);
    pthread_mutex_unlock(&lock);
}
