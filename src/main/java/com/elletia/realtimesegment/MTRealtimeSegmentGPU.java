/*
 * Wraps a native segmentation engine that takes a GL input texture plus a Y-plane or RGBA byte
 * buffer and writes to an output texture. Both native libraries load in the static block. Native
 * calls that may hit a link error go through trySyncRunNativeMethod or an equivalent catch, which
 * loads the libraries again and retries once. The constructor stores the native handle in
 * mNativeInstance, and both run methods and release pass it on. GL3 support is cached in a static
 * field after the first completed check.
 */
package com.elletia.realtimesegment;

import android.content.res.AssetManager;

public class MTRealtimeSegmentGPU {

    static {
        loadSegmentLibrary();
    }

    /**
     * Calling this again from the retry paths does no harm, since System.loadLibrary does nothing
     * for a library this class loader has already loaded.
     */
    private static void loadSegmentLibrary() {
        System.loadLibrary("mtnn");
        System.loadLibrary("mtrealtimesegment");
    }

    /**
     * Three states keep "not yet checked" apart from "checked and unsupported", so a negative
     * result is cached as well.
     */
    private static enum CheckGl3SupportStatus {
        kUnchecked,
        kSupport,
        kNotSupport,
    }

    private static CheckGl3SupportStatus check_status_ = CheckGl3SupportStatus.kUnchecked;

    /**
     * Set by the constructor; every instance method passes it to native without checking it, and
     * release does not clear it.
     */
    public long mNativeInstance = 0;

    public MTRealtimeSegmentGPU(final String model_file, final String shader_filepath, final AssetManager assetManager) {
        // A link error on the first attempt triggers one library reload and a retry; a second
        // failure propagates out of the constructor.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                mNativeInstance = nativeCreate(model_file, shader_filepath, assetManager);
            }
        });
    }

    public void RunWithGlTextrueAndY(int texture_id, int output_texture, int width, int height, int stride,
                                     byte[] y_buffer,
                                     int length, boolean mirror, int in_angle, int out_angle, int out_type,
                                     int box_size, float blending_alpha, float box_ratio) {
        nativeRunWithGlTextrueAndY(mNativeInstance, texture_id, output_texture, width, height, stride,
                y_buffer, length, mirror, in_angle, out_angle, out_type, box_size, blending_alpha, box_ratio);
    }

    /**
     * Makes the same call with the fixed values 20, 6.0f and 0.95f for box_size, blending_alpha
     * and box_ratio.
     */
    public void RunWithGlTextrueAndY(int texture_id, int output_texture, int width, int height, int stride,
                                     byte[] y_buffer,
                                     int length, boolean mirror, int in_angle, int out_angle, int out_type) {

        nativeRunWithGlTextrueAndY(mNativeInstance, texture_id, output_texture, width, height, stride,
                y_buffer, length, mirror, in_angle, out_angle, out_type, 20, 6.0f, 0.95f);
    }

    public void RunWithGlTextrueAndRGBA(int texture_id, int output_texture, int width, int height, int stride,
                                        byte[] rgba_buffer,
                                        int length, boolean mirror, int in_angle, int out_angle, int out_type)
    {
        // The native RGBA method takes mirror before the buffer, unlike the Y variant, so the
        // arguments are reordered here; it uses the same three fixed values.
        nativeRunWithGlTextrueAndRGBA(mNativeInstance, texture_id, output_texture, width, height, stride,
                mirror, rgba_buffer, length, in_angle, out_angle, out_type, 20, 6.0f, 0.95f);
    }

    public static boolean PrepareShader(String vertex_shader_path, String fragment_shader_path,
                                        AssetManager aAssetManager) {
        // Retries inline rather than through trySyncRunNativeMethod because a Runnable cannot
        // return the boolean.
        try {
            return nativePrepareShader(vertex_shader_path, fragment_shader_path, aAssetManager);
        } catch (UnsatisfiedLinkError ule) {
            loadSegmentLibrary();
            return nativePrepareShader(vertex_shader_path, fragment_shader_path, aAssetManager);
        }
    }

    public static boolean checkGL3Support() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                if (CheckGl3SupportStatus.kUnchecked == check_status_) {
                    // Short-circuit: if nativeGl3stubInit returns false, nativeCheckGL3Support is
                    // never called and the status becomes kNotSupport.
                    if (nativeGl3stubInit() && nativeCheckGL3Support()) {
                        check_status_ = CheckGl3SupportStatus.kSupport;
                    } else {
                        check_status_ = CheckGl3SupportStatus.kNotSupport;
                    }
                }
            }
        });

        return (CheckGl3SupportStatus.kSupport == check_status_);
    }

    /**
     * The only path to nativeRelease in this class; finalize does not free the native instance.
     */
    public void release() {
        nativeRelease(mNativeInstance);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Runs the task once; on UnsatisfiedLinkError it loads both libraries and runs the task a
     * second time, and any other throwable, or a second link error, reaches the caller.
     */
    public static void trySyncRunNativeMethod(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError e) {
            loadSegmentLibrary();
            runnable.run();
        }
    }

    private static native long nativeCreate(String model_file, String shader_filepath,
                                            AssetManager aAssetManager);

    private static native void nativeRunWithGlTextrueAndY(long nativeRef, int texture_id, int output_texture,
                                                          int width, int height, int stride,
                                                          byte[] y_buffer, int length, boolean mirror, int in_angle,
                                                          int out_angle, int out_type, int box_size,
                                                          float blending_alpha, float box_ratio);

    private static native void nativeRunWithGlTextrueAndRGBA(long nativeRef, int texture_id, int output_texture, int width,
            int height, int stride, boolean mirror,
            byte[] rgba_buffer, int length, int in_angle, int out_angle, int out_type, int box_size,
            float blending_alpha, float box_ratio);

    private static native void nativeRelease(long nativeRef);

    private static native void nativeFinalizer(long nativeRef); // Finalizer.

    private static native boolean nativePrepareShader(String vertex_shader_path, String fragment_shader_path,
                                                      AssetManager aAssetManager);

    private static native boolean nativeGl3stubInit();

    private static native boolean nativeCheckGL3Support();
}
