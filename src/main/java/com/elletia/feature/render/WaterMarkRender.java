/*
 * Renders a watermark overlay from AR material under a fixed system directory, choosing one of
 * eight configuration plists by aspect ratio, mirroring and camera facing. setMirror swaps the
 * plist and posts a reload to the GL load thread. onSurfaceChange and onSizeChange update
 * orientation or surface size and then reapply the stored valid rectangle, so the renderer's
 * drawing area follows the current layout. validRect is the state these three paths share.
 */
package com.elletia.feature.render;

import android.graphics.Rect;

import com.elletia.camera.type.AspectRatio;
import com.elletia.library.util.Logger;

public class WaterMarkRender extends BaseRealTimeRender {

    private static final  String CONFIGURATION_4_3_BACK = "/arMaterial/waterMark/configuration_back.plist";
    private static final  String CONFIGURATION_4_3_FRONT = "/arMaterial/waterMark/configuration.plist";
    private static final  String CONFIGURATION_9_16_BACK = "/arMaterial/waterMark/configuration_9_16_back.plist";
    private static final  String CONFIGURATION_9_16_FRONT =  "/arMaterial/waterMark/configuration_9_16.plist";
    private static final  String CONFIGURATION_4_3_MIRROR_BACK = "/arMaterial/waterMark/configuration_mirror_back.plist";
    private static final  String CONFIGURATION_4_3_MIRROR_FRONT =  "/arMaterial/waterMark/configuration_mirror.plist";
    private static final  String CONFIGURATION_9_16_MIRROR_BACK = "/arMaterial/waterMark/configuration_mirror_9_16_back.plist";
    private static final  String CONFIGURATION_9_16_MIRROR_FRONT =  "/arMaterial/waterMark/configuration_mirror_9_16.plist";

    /**
     * Last rectangle passed to setRenderValidRect, possibly null; it is reapplied on every
     * orientation or size change.
     */
    private Rect validRect;

    public WaterMarkRender() {
        TAG = "WaterMarkRender";
        mMaterialPath = "/system/etc/camera_material/ar/arMaterial/waterMark/res";
        // The front 4:3 unmirrored configuration is used until setMirror picks another.
        mConfigPaths = new String[] { "/system/etc/camera_material/ar/arMaterial/waterMark/configuration.plist" };
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        Logger.d(TAG,"onRender");
        return super.onRender(renderParams);
    }

    public void setMirror(AspectRatio ratio,Boolean noMirror,Boolean isFront){
        // Any ratio other than RATIO_16_9 selects a 4:3 file; noMirror and isFront are unboxed, so
        // neither may be null.
        if(ratio == AspectRatio.RATIO_16_9){
            if(noMirror){
                if(isFront){
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_9_16_FRONT };
                }else{
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_9_16_BACK };
                }
            }else{
                if(isFront){
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_9_16_MIRROR_FRONT };
                }else{
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_9_16_MIRROR_BACK };
                }
            }
        }else{
            if(noMirror){
                if(isFront){
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_4_3_FRONT };
                }else{
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_4_3_BACK };
                }
            }else{
                if(isFront){
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_4_3_MIRROR_FRONT };
                }else{
                    mConfigPaths = new String[] { "/system/etc/camera_material/ar" + CONFIGURATION_4_3_MIRROR_BACK };
                }
            }
        }

        Logger.d(TAG,"mConfigPaths:"+mConfigPaths[0]);


        // When the load thread or its handler is not available the reload is skipped, and the new
        // path stays only in mConfigPaths.
        if (mGLLoadThread != null && mGLLoadThread.getHandler() != null) {
            mGLLoadThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // mConfigPaths is read when the task runs, so a later setMirror call made
                    // before then decides which file is loaded.
                    loadARMaterials(mConfigPaths, mMaterialPath);
                }
            });
        }
    }

    @Override
    public void onSurfaceChange(int orientation) {
        mOrientation = orientation;
        // -1 means no orientation is known, so nothing is updated.
        if (mOrientation != -1) {
            if (mMakeupRealTimeRenderer != null) {
                setRenderValidRect(validRect);
                // Device and texture orientation are offset by 90 degrees: orientation 270 gives
                // (270 + 90) % 360 = 0.
                mMakeupRealTimeRenderer.setDeviceOrientation(
                        ((mOrientation + 90) % 360), true);
                mMakeupRealTimeRenderer.setTextureOrientation(
                        ((mOrientation + 90) % 360), true, false);
            }
            // Camera ID 1 rotates the other way: orientation 0 gives (360 + 270) % 360 = 270,
            // where other cameras get (0 + 90) % 360 = 90.
            if (mCameraId == 1) {
                mRotation = (((360 - mOrientation) + 270) % 360);
            } else {
                mRotation = (mOrientation + 90) % 360;
            }
        }
    }

    @Override
    public void onSizeChange(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        setRenderValidRect(validRect);
    }



    /**
     * Stores rect, then passes it to the renderer together with the surface size; without a
     * renderer only the store happens.
     */
    public void setRenderValidRect(Rect rect) {
        Logger.d(TAG, "setRenderValidRect:" + rect);
        validRect = rect;
        if (mMakeupRealTimeRenderer != null) {
            // For orientations other than 0 and 180 the surface is passed as width by height, and
            // the rect edges go in top, left, bottom, right order.
            if (mOrientation != 0 && mOrientation != 180) {
                if (rect == null) {
                    // A null rect covers the whole surface: 1080x1920 gives 0, 0, 1080, 1920.
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceWidth
                            , mSurfaceHeight, 0, 0, mSurfaceWidth, mSurfaceHeight);
                }else {
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceWidth
                            , mSurfaceHeight, rect.top, rect.left, rect.bottom, rect.right);
                }
            } else {
                // validRect equals rect here, having just been assigned.
                if (validRect == null) {
                    // For 0 and 180 width and height swap, and the edges go in left, top, right,
                    // bottom order.
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceHeight
                            , mSurfaceWidth, 0, 0, mSurfaceHeight, mSurfaceWidth);
                } else {
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceHeight
                            , mSurfaceWidth, validRect.left, validRect.top, validRect.right,
                            validRect.bottom);
                }
            }
        }
    }

}
