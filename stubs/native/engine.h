/*
 * Shared by the native stand-ins (the C files of stubs/native): native handles, GLES 2.0 calls made through the app's own
 * android.opengl.GLES20 (the stand-ins read and write the textures they are handed, as the engines do), Java
 * callbacks, the foreground test of the stand-in detectors and the strips the stand-in panorama engines stitch.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HANDLE(type, h) ((type *) (intptr_t) (h))
#define TO_HANDLE(p) ((jlong) (intptr_t) (p))

#define GL_TEXTURE_2D 0x0DE1
#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401
#define GL_FRAMEBUFFER 0x8D40
#define GL_FRAMEBUFFER_BINDING 0x8CA6
#define GL_COLOR_ATTACHMENT0 0x8CE0
#define GL_TEXTURE_MIN_FILTER 0x2801
#define GL_TEXTURE_MAG_FILTER 0x2800
#define GL_LINEAR 0x2601

static inline void gl(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass gles = (*env)->FindClass(env, "android/opengl/GLES20");
    va_list args;
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, gles, (*env)->GetStaticMethodID(env, gles, name, signature), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, gles);
}

/* The GLES20 calls of the form name(int, int[] values, 0) with one value: glGen*, glDelete*, glGetIntegerv. */
static inline jint gl_int(JNIEnv *env, const char *name, jint first, jint value) {
    jintArray values = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, values, 0, 1, &value);
    gl(env, name, "(I[II)V", first, values, 0);
    (*env)->GetIntArrayRegion(env, values, 0, 1, &value);
    (*env)->DeleteLocalRef(env, values);
    return value;
}

/* Reads the RGBA pixels of a w x h area of a texture (rows bottom up, as GL gives them). */
static inline void gl_read(JNIEnv *env, jint texture, jint x, jint y, jint w, jint h, uint8_t *pixels) {
    jint previous = gl_int(env, "glGetIntegerv", GL_FRAMEBUFFER_BINDING, 0);
    jint framebuffer = gl_int(env, "glGenFramebuffers", 1, 0);
    gl(env, "glBindFramebuffer", "(II)V", GL_FRAMEBUFFER, framebuffer);
    gl(env, "glFramebufferTexture2D", "(IIIII)V", GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
    jobject buffer = (*env)->NewDirectByteBuffer(env, pixels, (jlong) w * h * 4);
    gl(env, "glReadPixels", "(IIIIIILjava/nio/Buffer;)V", x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
    (*env)->DeleteLocalRef(env, buffer);
    gl(env, "glBindFramebuffer", "(II)V", GL_FRAMEBUFFER, previous);
    gl_int(env, "glDeleteFramebuffers", 1, framebuffer);
}

/* Fills a texture (a new one when texture is 0) with w x h RGBA pixels; returns its name. */
static inline jint gl_write(JNIEnv *env, jint texture, jint w, jint h, uint8_t *pixels) {
    if (texture == 0) texture = gl_int(env, "glGenTextures", 1, 0);
    gl(env, "glBindTexture", "(II)V", GL_TEXTURE_2D, texture);
    gl(env, "glTexParameteri", "(III)V", GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    gl(env, "glTexParameteri", "(III)V", GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    jobject buffer = (*env)->NewDirectByteBuffer(env, pixels, (jlong) w * h * 4);
    gl(env, "glTexImage2D", "(IIIIIIIILjava/nio/Buffer;)V", GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA,
       GL_UNSIGNED_BYTE, buffer);
    (*env)->DeleteLocalRef(env, buffer);
    gl(env, "glBindTexture", "(II)V", GL_TEXTURE_2D, 0);
    return texture;
}

/* Holds a Java callback across calls (a global reference), or none. */
static inline void keep(JNIEnv *env, jobject *slot, jobject callback) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
}

/* Calls a callback's void method of three ints (the engines' progress codes and results). */
static inline void call(JNIEnv *env, jobject callback, const char *name, jint a, jint b, jint c) {
    if (!callback) return;
    jclass type = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, type, name, "(III)V"), a, b, c);
    (*env)->DeleteLocalRef(env, type);
}

/* Foreground is what differs from the frame's top-left pixel (the background) by more than 32 in a colour. */
static inline int foreground(const uint8_t *pixel, const uint8_t *background) {
    for (int c = 0; c < 3; c++) {
        if (abs(pixel[c] - background[c]) > 32) return 1;
    }
    return 0;
}

/*
 * A panorama made of the centre band (an eighth of the width) of each frame fed while recording, side by side;
 * MAX_STRIPS of them fill it. reversed (the sweep direction switched) puts the later bands on the left.
 */
#define MAX_STRIPS 64

typedef struct {
    uint8_t *pixels; /* the bands one after another, each band_width x height RGBA, rows bottom up */
    int count, band_width, height, reversed;
} Strips;

static inline void strips_clear(Strips *strips) {
    free(strips->pixels);
    strips->pixels = NULL;
    strips->count = 0;
}

static inline void strips_add(JNIEnv *env, Strips *strips, jint texture, jint width, jint height) {
    if (strips->count == 0) {
        strips->band_width = width / 8 > 0 ? width / 8 : 1;
        strips->height = height;
        strips->pixels = malloc((size_t) MAX_STRIPS * strips->band_width * height * 4);
    }
    if (height != strips->height || strips->count == MAX_STRIPS) return;
    size_t band = (size_t) strips->band_width * height * 4;
    memset(strips->pixels + strips->count * band, 0, band);
    gl_read(env, texture, (width - strips->band_width) / 2, 0, strips->band_width, height,
            strips->pixels + strips->count * band);
    strips->count++;
}

/* The picture, count * band_width wide, RGBA with rows bottom up. */
static inline uint8_t *strips_picture(Strips *strips) {
    int w = strips->band_width, width = w * strips->count;
    uint8_t *picture = malloc((size_t) width * strips->height * 4);
    for (int i = 0; i < strips->count; i++) {
        int column = (strips->reversed ? strips->count - 1 - i : i) * w;
        for (int y = 0; y < strips->height; y++) {
            memcpy(picture + ((size_t) y * width + column) * 4,
                   strips->pixels + (((size_t) i * strips->height + y) * w) * 4, (size_t) w * 4);
        }
    }
    return picture;
}
