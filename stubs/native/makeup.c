/*
 * Stand-in for libmtmakeup, the beauty/makeup/filter/AR engine behind com.elletia.makeup (MakeupRealTimeRenderer,
 * MakeupDataHelper, MakeupData; used by the BaseRealTimeRender family). CameraActivity.initRealtimeRenderer loads
 * it as "mtmakeup". The renderer keeps the parameters set on it and draws its input through: onDrawFrame returns
 * the input texture (BaseRealTimeRender passes textures in, textures out, size, framebuffers in, framebuffers out).
 * It measures the body length as the height share of the body box last set. A parsed material, the plist being
 * beyond the stand-in, holds the defaults: full beauty, makeup alpha and opacity, no extra light or gloss.
 */
#include <stdio.h>

#include "engine.h"

typedef struct {
    jfloat beauty, makeup_alpha, opacity, brightness, light_alpha, gloss_alpha, light_rgba[4];
    jint position;
} Data;

#define FACE_LIFT_IDS 256

typedef struct {
    jint camera, filter, filter_makeup_type, device_orientation, texture_orientation, video_decoder, init_program,
        blur_every_frame, valid[6], hair_mask[3], faces, width, height, effect_count;
    jboolean male;
    jfloat beautify, filter_alpha, filter_makeup_alpha, gyroscope[4], body_length, face_lift[FACE_LIFT_IDS];
    char material_path[512];
    Data *effects;
} Renderer;

#define RENDERER(name) JNICALL Java_com_elletia_makeup_render_MakeupRealTimeRenderer_##name
#define SETTER(name, type, field) \
    JNIEXPORT void RENDERER(name)(JNIEnv *env, jclass c, jlong h, type value) { HANDLE(Renderer, h)->field = value; }

JNIEXPORT jlong RENDERER(nativeCreate)(JNIEnv *env, jclass c) {
    return TO_HANDLE(calloc(1, sizeof(Renderer)));
}

JNIEXPORT void RENDERER(nativeFinalizer)(JNIEnv *env, jclass c, jlong h) {
    free(HANDLE(Renderer, h)->effects);
    free(HANDLE(Renderer, h));
}

/* init and the releases set up and free the engine's GL programs; the stand-in has none. */
JNIEXPORT void RENDERER(nativeInit)(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT void RENDERER(nativeRelease)(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT void RENDERER(nativeReleaseProgramSource)(JNIEnv *env, jclass c, jlong h) {
}

SETTER(nativeEnableVideoDecoder, jint, video_decoder)
SETTER(nativeEnableInitProgram, jint, init_program)
SETTER(nativeSetCameraID, jint, camera)
SETTER(nativeIsBlurEveryFrame, jint, blur_every_frame)
SETTER(nativeIsMaleMakeup, jboolean, male)
SETTER(nativeSetBeautifyAlpha, jfloat, beautify)
SETTER(nativeSetDeviceOrientation, jint, device_orientation)
SETTER(nativeSetTextureOrientation, jint, texture_orientation)
SETTER(nativeSetFilterID, jint, filter)
SETTER(nativeSetFilterAlpha, jfloat, filter_alpha)
SETTER(nativeSetFilterMakeupType, jint, filter_makeup_type)
SETTER(nativeSetFilterMakeupAlpha, jfloat, filter_makeup_alpha)

JNIEXPORT void RENDERER(nativeSetFilterMaterialBasePath)(JNIEnv *env, jclass c, jlong h, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(HANDLE(Renderer, h)->material_path, sizeof(HANDLE(Renderer, h)->material_path), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

/* Ids of MakeupRealTimeRenderer.MakeupType, and 200 + i for RealTimeFrontAWBFilterRender's weights. */
JNIEXPORT void RENDERER(nativeSetFaceLiftParam)(JNIEnv *env, jclass c, jlong h, jint id, jfloat value) {
    if (id >= 0 && id < FACE_LIFT_IDS) HANDLE(Renderer, h)->face_lift[id] = value;
}

JNIEXPORT void RENDERER(nativeSetValidRect)(JNIEnv *env, jclass c, jlong h, jintArray origin, jintArray rect) {
    (*env)->GetIntArrayRegion(env, origin, 0, 2, HANDLE(Renderer, h)->valid);
    (*env)->GetIntArrayRegion(env, rect, 0, 4, HANDLE(Renderer, h)->valid + 2);
}

JNIEXPORT void RENDERER(nativeSetGyroscopeInfo)(JNIEnv *env, jclass c, jlong h, jfloatArray values) {
    (*env)->GetFloatArrayRegion(env, values, 0, 4, HANDLE(Renderer, h)->gyroscope);
}

JNIEXPORT void RENDERER(nativeSetHairMaskTexture)(JNIEnv *env, jclass c, jlong h, jint texture, jint w, jint height) {
    jint *mask = HANDLE(Renderer, h)->hair_mask;
    mask[0] = texture;
    mask[1] = w;
    mask[2] = height;
}

/* The materials' values are copied: their MakeupData are cleared once loaded. */
JNIEXPORT void RENDERER(nativeLoadMakeupEffect)(JNIEnv *env, jclass c, jlong h, jlongArray data, jint cross_fade) {
    Renderer *renderer = HANDLE(Renderer, h);
    jsize count = (*env)->GetArrayLength(env, data);
    jlong *handles = (*env)->GetLongArrayElements(env, data, NULL);
    renderer->effects = realloc(renderer->effects, (count ? count : 1) * sizeof(Data));
    for (jsize i = 0; i < count; i++) renderer->effects[i] = *HANDLE(Data, handles[i]);
    renderer->effect_count = count;
    (*env)->ReleaseLongArrayElements(env, data, handles, JNI_ABORT);
}

JNIEXPORT void RENDERER(nativeUpdateMTPhoneFaceData)(JNIEnv *env, jclass c, jlong h, jbyteArray rgba, jint format,
        jfloatArray points, jint face_count, jint data_w, jint data_h, jint texture_w, jint texture_h,
        jintArray rects, jint exif, jintArray genders, jint master, jfloatArray scores, jintArray categories) {
    HANDLE(Renderer, h)->faces = face_count;
}

/* The lip masks come with the faces above; the stand-in paints no lips. */
JNIEXPORT void RENDERER(nativeSetLipMaskInfo)(JNIEnv *env, jclass c, jlong h, jbyteArray bits, jfloatArray matrix) {
}

/* RealTimeBodyARRender passes body count, point count, points, box, width, height, detector type. */
JNIEXPORT void RENDERER(nativeSetBodyContour)(JNIEnv *env, jclass c, jlong h, jint bodies, jint point_count,
        jfloatArray points, jfloatArray box, jint width, jint height, jint type) {
    jfloat edges[4] = {0};
    if (bodies > 0 && box && (*env)->GetArrayLength(env, box) >= 4) (*env)->GetFloatArrayRegion(env, box, 0, 4, edges);
    HANDLE(Renderer, h)->body_length = height > 0 ? (edges[3] - edges[1]) / height : 0;
}

JNIEXPORT jfloat RENDERER(nativeGetBodyLengthValue)(JNIEnv *env, jclass c, jlong h) {
    return HANDLE(Renderer, h)->body_length;
}

JNIEXPORT jint RENDERER(nativeOnDrawFrame)(JNIEnv *env, jclass c, jlong h, jint texture_in, jint texture_out,
                                           jint width, jint height, jint framebuffer_in, jint framebuffer_out) {
    HANDLE(Renderer, h)->width = width;
    HANDLE(Renderer, h)->height = height;
    return texture_in;
}

JNIEXPORT jlong JNICALL Java_com_elletia_makeup_parse_MakeupDataHelper_nParserMakeupData(JNIEnv *env, jclass c,
        jstring file, jstring resources, jstring json, jint background, jint group) {
    Data *data = calloc(1, sizeof(Data));
    data->beauty = data->makeup_alpha = data->opacity = 100;
    data->position = group;
    return TO_HANDLE(data);
}

#define DATA(name) JNICALL Java_com_elletia_makeup_parse_MakeupData_##name
#define GETTER(name, field) JNIEXPORT jfloat DATA(name)(JNIEnv *env, jclass c, jlong h) { return HANDLE(Data, h)->field; }

GETTER(nGetBeautyDegree, beauty)
GETTER(nGetMakeupAlpha, makeup_alpha)
GETTER(nGetMakeupOpcity, opacity)
GETTER(nGetBrightness, brightness)
GETTER(nGetLightAlpha, light_alpha)
GETTER(nGetGlossAlpha, gloss_alpha)

JNIEXPORT jfloatArray DATA(nGetLightRGBA)(JNIEnv *env, jclass c, jlong h) {
    jfloatArray rgba = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, rgba, 0, 4, HANDLE(Data, h)->light_rgba);
    return rgba;
}

JNIEXPORT void DATA(nSetMakeUpPartPosition)(JNIEnv *env, jclass c, jlong h, jint position) {
    HANDLE(Data, h)->position = position;
}

JNIEXPORT void DATA(nFinalizer)(JNIEnv *env, jclass c, jlong h) {
    free(HANDLE(Data, h));
}
