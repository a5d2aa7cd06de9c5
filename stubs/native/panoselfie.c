/*
 * Stand-in for librtPanoSelfieCam, the selfie panorama engine behind com.elletia.panoselfie.PanoSelfieRenderer
 * (PartyPanoramaMode through feature/render/PanoSelfieRender). While recording it stitches the centre band of each
 * frame fed to process() into a picture; it reports 101 on start and 100 on the stop or when the picture is full.
 * On the next process() call, on the GL thread, it puts the picture in a texture and hands it to the
 * SelfiePanoTakenCallback as (texture, width, height), as PartyPanoramaMode reads it, then deletes the texture.
 */
#include "engine.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject progress_callback, taken_callback;
static Strips strips;
static int recording, picture_width, picture_height;
static uint8_t *picture; /* finished, not yet handed over */

/* Ends the recording, holding the lock. */
static void finish(void) {
    recording = 0;
    free(picture);
    picture = strips.count ? strips_picture(&strips) : NULL;
    picture_width = strips.count * strips.band_width;
    picture_height = strips.height;
    strips_clear(&strips);
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_prepare(JNIEnv *env, jobject o, jint width,
        jint height, jint display_rotation, jstring preview_rotation, jboolean fully360, jint max_angle, jint lang) {
}

JNIEXPORT jint JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_process(JNIEnv *env, jobject o, jint texture,
        jlong timestamp, jint width, jint height, jfloatArray faces, jint face_stride, jboolean mirror,
        jfloatArray gravity) {
    pthread_mutex_lock(&lock);
    int full = 0;
    if (recording) {
        strips_add(env, &strips, texture, width, height);
        if (strips.count == MAX_STRIPS) {
            finish();
            full = 1;
        }
    }
    uint8_t *done = picture;
    int done_width = picture_width, done_height = picture_height;
    picture = NULL;
    pthread_mutex_unlock(&lock);
    if (full) call(env, progress_callback, "onProcessed", 100, 0, 0);
    if (done && taken_callback && !(*env)->ExceptionCheck(env)) {
        jint result = gl_write(env, 0, done_width, done_height, done);
        call(env, taken_callback, "onPictureTaken", result, done_width, done_height);
        gl_int(env, "glDeleteTextures", 1, result);
    }
    free(done);
    return 0;
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_release(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    recording = 0;
    strips_clear(&strips);
    free(picture);
    picture = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_startRecord(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    strips_clear(&strips);
    recording = 1;
    pthread_mutex_unlock(&lock);
    call(env, progress_callback, "onProcessed", 101, 0, 0);
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_stopRecord(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    int was_recording = recording;
    if (recording) finish();
    pthread_mutex_unlock(&lock);
    if (was_recording) call(env, progress_callback, "onProcessed", 100, 0, 0);
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_setPanoCallback(JNIEnv *env, jobject o,
                                                                                      jobject callback) {
    keep(env, &progress_callback, callback);
}

/* The sensors steer the real engine's guidance; the stand-in stitches without them. */
JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_updateAccInfo(JNIEnv *env, jobject o,
                                                                                    jfloatArray values, jlong time) {
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_updateGyInfo(JNIEnv *env, jobject o,
                                                                                   jfloatArray values, jlong time) {
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_setPanoCaptureCallback(JNIEnv *env, jobject o,
                                                                                             jobject callback) {
    keep(env, &taken_callback, callback);
}

JNIEXPORT void JNICALL Java_com_elletia_panoselfie_PanoSelfieRenderer_onSwitch(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    strips.reversed = !strips.reversed;
    pthread_mutex_unlock(&lock);
}
