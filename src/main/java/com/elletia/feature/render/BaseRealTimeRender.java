/*
 * Drives a makeup/AR effect renderer inside a GL render chain. onAttach reads camera and surface
 * info from the manager and calls init. init creates the MakeupRealTimeRenderer and, unless
 * loading is deferred to the render thread, posts mLoadRunnable to the load thread to configure it
 * and parse the material files. Each onRender call can refresh face data, which extractFaceData
 * builds from detected faces and the last RGB frame, and then draws one frame from the input
 * texture to the output. Orientation, size and camera callbacks keep mOrientation, mRotation and
 * the renderer's valid rect in step, and a shared lock with isReleaseStart stops load-thread work
 * once release has begun.
 */
package com.elletia.feature.render;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Trace;

import com.elletia.feature.gl.GLThread;
import com.elletia.feature.util.FaceUtils;
import com.elletia.library.mcamera.preview.FaceData;
import com.elletia.library.util.Logger;
import com.elletia.makeup.parse.MakeupData;
import com.elletia.makeup.parse.MakeupDataHelper;
import com.elletia.makeup.render.MakeupRealTimeRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseRealTimeRender implements GLRendererManager.Renderer {
    public static final String FILTER_OR_AR_MATERIAL_PATH = "/system/etc/camera_material/filter/";
    public static final String AR_ROOT = "/system/etc/camera_material/ar";
    /**
     * Two brightness weights that getMakeupAlpha multiplies; both start at 1, so the product is 1
     * until a setter changes one.
     */
    protected float makeupAlphaFromAEExposure = 1.0f;
    protected float makeupAlphaFromExpindex = 1.0f;
    /**
     * Material config files parsed on load; subclasses set them in their constructors, and each
     * path that parses becomes one MakeupData.
     */
    protected String[] mConfigPaths;
    protected String mMaterialPath = null;
    protected AtomicBoolean markRelease;
    protected MakeupRealTimeRenderer mMakeupRealTimeRenderer;
    protected GLRendererManager mGLRendererManager;
    protected String TAG = "BaseRealTimeRenderer";
    /**
     * Set on attach to 1 when the manager reports the front camera and 0 otherwise, and -1 before
     * that; the value 1 selects mirroring and the front-camera rotation formula.
     */
    protected int mCameraId = -1;
    protected int mCaptureWidth;
    protected int mCaptureHeight;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    protected int mOrientation;
    /**
     * Size of the latest RGB frame given to updateRGBData, 1 by 1 until the first frame arrives.
     */
    protected int mDataW = 1, mDataH = 1;
    protected byte[] mRGBData = null;
    /**
     * Reused face record handed to the renderer on each onRender while face updates are enabled;
     * extractFaceData gives it new arrays on every call with at least one face.
     */
    protected MakeupRealTimeRenderer.MakeupFaceData mFaceDatas = new MakeupRealTimeRenderer.MakeupFaceData();
    protected GLRendererManager.RendererCallbackListener mListener = null;
    /**
     * When true, materials load in onRender on the render thread instead of being posted by init.
     */
    protected boolean mNeedToLoadOnRender = false;
    /**
     * When false, onRender skips the RGB and face updates and draws with whatever data was last
     * sent.
     */
    protected boolean mNeedToUpdateData = true;
    public GLThread mGLLoadThread;
    /**
     * Set by init and cleared by release; a second init before release returns early.
     */
    protected volatile boolean isInitStart = false;
    /**
     * Set under lock by release; load-thread tasks read it under the same lock and leave the
     * renderer alone once it is set.
     */
    protected volatile boolean isReleaseStart = false;
    protected volatile boolean isEnabled = false;
    /**
     * Rotation used for the EXIF code and for face point mapping, derived from the surface degree
     * and the camera.
     */
    protected int mRotation;
    protected float mCurAlpha = 0f;
    protected float mCurAlphaEx = 0f;
    /**
     * Init flag read and written only through isInit and setInit, apart from isInitStart.
     */
    protected Boolean isinit = false;
    /**
     * Serializes load-thread configuration and loading with release, so neither touches the
     * renderer after release has released it and set it to null.
     */
    private Object lock = new Object();
    /**
     * Options copied into the renderer by mLoadRunnable, so their setters take effect only if
     * called before it runs.
     */
    private int mEnableInitProgram = 0;
    private int mEnableVideoDecoder = 0;
    private int mIsBlurEveryFrame = 0;
    /**
     * Runs on the load thread and configures the renderer and loads the materials in one block
     * under lock; it does nothing if release has started.
     */
    private Runnable mLoadRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.d(TAG, "renderer load thread enter");
            Trace.beginSection(TAG + " Load");
            synchronized (lock) {
                if (!isReleaseStart) {
                    mMakeupRealTimeRenderer.enableVideoDecoder(mEnableVideoDecoder);
                    mMakeupRealTimeRenderer.enableInitProgram(mEnableInitProgram);
                    mMakeupRealTimeRenderer.setCameraID(mCameraId);
                    mMakeupRealTimeRenderer.isBlurEveryFrame(mIsBlurEveryFrame);
                    mMakeupRealTimeRenderer.setFilterMaterialBasePath(FILTER_OR_AR_MATERIAL_PATH);
                    loadARMaterials(mConfigPaths, mMaterialPath);
                }
            }
            Trace.endSection();
            Logger.d(TAG, "renderer load thread exit");
        }
    };

    /**
     * Repeated calls before release create only one renderer. The renderer is created and
     * initialized on the calling thread, and loading is posted only when the load thread has a
     * handler and loading is not deferred to onRender.
     */
    protected void init() {
        Trace.beginSection(TAG + " Init");
        System.currentTimeMillis();
        Logger.d(TAG, "init enter");
        if (isInitStart) {
            Trace.endSection();
            return;
        }
        isInitStart = true;
        isReleaseStart = false;
        mMakeupRealTimeRenderer = new MakeupRealTimeRenderer();
        mMakeupRealTimeRenderer.init();
        if (!mNeedToLoadOnRender && mGLLoadThread != null && mGLLoadThread.getHandler() != null)
            mGLLoadThread.getHandler().post(mLoadRunnable);

        Logger.d(TAG, "init exit");

        Trace.endSection();
    }


    /**
     * Loads the configured materials into group 0.
     */
    void loadARMaterials(String[] configPaths, String materialPath) {
        Logger.d(TAG, "loadARMaterials configPaths:" + Arrays.toString(configPaths) + " materialPath:" + materialPath);
        loadARMaterialsWithGroupId(configPaths, materialPath, 0);
    }

    /**
     * Parses each config path against materialPath, drops paths whose parse gives null, then loads
     * all parsed entries in one call under groupId and clears each one afterward. If configPaths
     * is null, nothing parses, or the renderer is gone, no load happens.
     */
    void loadARMaterialsWithGroupId(String[] configPaths, String materialPath, int groupId) {
        ArrayList<MakeupData> paramsArray = new ArrayList<>();
        if (configPaths != null) {
            Logger.d(TAG, "[loadARMaterialsWithGroupId], materialPath = " + materialPath + ", configPaths[0] = " + configPaths[0] + ", groupId = " + groupId);
            for (String configPath : configPaths) {
                MakeupData data = MakeupDataHelper.parserMakeupData(configPath, materialPath);
                if (data != null)
                    paramsArray.add(data);
            }
        }

        if (!paramsArray.isEmpty() && mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.loadMakeupEffect(paramsArray, groupId);
            for (int i = 0; i < paramsArray.size(); i++) {
                paramsArray.get(i).clearData();
            }
            paramsArray.clear();
        }

    }

    /**
     * Takes the load thread, camera facing and major surface size from the manager before init,
     * because init posts its work to that load thread.
     */
    @Override
    public void onAttach(GLRendererManager manager) {
        mGLLoadThread = manager.getLoadThread();
        mCameraId = manager.isFrontCamera() ? 1 : 0;
        mGLRendererManager = manager;
        mSurfaceWidth = manager.getMajorCameraSurfaceWidth();
        mSurfaceHeight = manager.getMajorCameraSurfaceHeight();
        init();
    }

    /**
     * Returns the texture the renderer produces, or the unchanged input texture when the renderer
     * is null, as after release.
     */
    @Override
    public int onRender(GLRendererManager.RenderParams params) {
        try {
            Trace.beginSection(TAG);

            // Deferred loading runs once: materials load here on the render thread, mLoadRunnable,
            // which configures the renderer and loads again, is posted to the load thread, and the
            // flag is cleared.
            if (mNeedToLoadOnRender) {
                loadARMaterials(mConfigPaths, mMaterialPath);
                if(mGLLoadThread != null && mGLLoadThread.getHandler() != null)
                    mGLLoadThread.getHandler().post(mLoadRunnable);
                mNeedToLoadOnRender = false;
            }

            if (mMakeupRealTimeRenderer == null) {
                Logger.w(TAG, "onRender exception, mMakeupRealTimeRenderer was null");
                return params.getMajorTextureIn();
            }

            // The EXIF code is set before the RGB frame is stored, and face data is rebuilt
            // against that frame; with no face list the count drops to 0 so earlier faces are not
            // reused.
            if (mNeedToUpdateData) {
                if (params.getRgbaData() != null) {
                    mFaceDatas.rgbaExif = getOrientationForExif();
                    updateRGBData(params.getRgbaData().getWidth(), params.getRgbaData().getHeight(), params.getRgbaData().getRgbaData());
                }

                if (params.getFaceData() != null) {
                    extractFaceData(params.getFaceData(), 0);
                } else {
                    mFaceDatas.faceCount = 0;
                }
                if (mFaceDatas != null) {
                    mFaceDatas.textureWidth = params.getWidth();
                    mFaceDatas.textureHeight = params.getHeight();
                    // The renderer gets the raw surface degree here, not mRotation.
                    mFaceDatas.rotation = mOrientation;
                    mMakeupRealTimeRenderer.updateFaceData(mFaceDatas);
                }
            }
            int texIn = mMakeupRealTimeRenderer.onDrawFrame(params.getMajorTextureIn(), params.getMajorTextureOut(),
                    params.getWidth(), params.getHeight(), params.getMajorFbIn(), params.getMajorFbOut());
            return texIn;
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public void onDetach(GLRendererManager manager) {
        release();
    }

    @Override
    public void onSurfaceChange(int degree) {

        // A degree of -1 only records the orientation. Other values reset the valid rect, with
        // width and height swapped for 0 and 180, set device and texture orientation to degree +
        // 90 mod 360 (270 gives 0), and recompute mRotation.
        if (degree != -1) {
            if (mMakeupRealTimeRenderer != null) {
                if (degree == 0 || degree == 180)
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceHeight, mSurfaceWidth, 0, 0, mSurfaceHeight, mSurfaceWidth);
                else
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceWidth, mSurfaceHeight, 0, 0, mSurfaceWidth, mSurfaceHeight);

                mMakeupRealTimeRenderer.setDeviceOrientation((degree + 90) % 360, true);
                mMakeupRealTimeRenderer.setTextureOrientation((degree + 90) % 360, true, false);
            }

            // The front camera turns the opposite way: degree 90 gives (270 - 90 + 360) % 360 =
            // 180, and degree 0 gives 270 here against 90 for the back camera.
            if (mCameraId == 1) {
                mRotation = (270 - degree + 360) % 360;
            } else {
                mRotation = (degree + 90) % 360;
            }
        }

        mOrientation = degree;
    }

    @Override
    public void onSizeChange(int width, int height) {

        // The stored size later scales face rects and maps face points; the valid rect follows the
        // same swap rule as onSurfaceChange.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mMakeupRealTimeRenderer != null) {
            if (mOrientation == 0 || mOrientation == 180)
                mMakeupRealTimeRenderer.setValidRect(height, width, 0, 0, height, width);
            else
                mMakeupRealTimeRenderer.setValidRect(width, height, 0, 0, width, height);
        }
    }

    @Override
    public void onCameraSwitch(int currentCameraId) {
        mCameraId = currentCameraId;

        // Recomputes mRotation from the stored orientation with the same per-camera formula as
        // onSurfaceChange.
        if (mCameraId == 1)
            mRotation = (270 - mOrientation + 360) % 360;
        else
            mRotation = (mOrientation + 90) % 360;

        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setCameraID(mCameraId);
        }
    }

    public void setIsMaleMakeup(final boolean isMaleMakeup, Handler glHandler) {
        // Hops onto glHandler and then onto the load thread if it has a handler, where the flag is
        // applied under lock only while the renderer exists and release has not started; without a
        // load thread the request is dropped.
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isThreadInit = mGLLoadThread != null && mGLLoadThread.getHandler() != null;
                Logger.d(TAG, "setIsMaleMakeup:" + isMaleMakeup + " thread isInit:" + isThreadInit);
                if (isThreadInit) {
                    mGLLoadThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "setIsMaleMakeup:" + isMaleMakeup + " render isInit:" + (mMakeupRealTimeRenderer != null));
                            synchronized (lock) {
                                if (!isReleaseStart && mMakeupRealTimeRenderer != null)
                                    mMakeupRealTimeRenderer.isMaleMakeup(isMaleMakeup);
                            }
                        }
                    });
                }
            }
        });
    }

    public void onFaceDetection(List<FaceData> faceDatas, int isCapture) {
        extractFaceData(faceDatas, isCapture);
    }

    @Override
    public void setRendererCallbackListener(GLRendererManager.RendererCallbackListener listener) {
        mListener = listener;
    }

    public void updateRGBData(int width, int height, byte[] rgb) {
        mDataW = width;
        mDataH = height;
        // Keeps the array reference itself, not a copy; extractFaceData passes the same array to
        // the renderer as rawData.
        mRGBData = rgb;
    }

    private void release() {
        Logger.d(TAG, "release enter");
        // Clearing isInitStart lets init run again, and setting isReleaseStart under lock makes
        // pending load-thread tasks skip the renderer before it is released and dropped.
        synchronized (lock) {
            isInitStart = false;
            isReleaseStart = true;
            if (mMakeupRealTimeRenderer != null) {
                mMakeupRealTimeRenderer.release();
                mMakeupRealTimeRenderer = null;
            }
        }
        Logger.d(TAG, "release exit");
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    private int getOrientationForExif() {
        // Maps mRotation and camera to an EXIF orientation tag: the back camera gives plain
        // rotations (0 to 1, 90 to 6, 180 to 3, 270 to 8), any other camera the mirrored tags 2,
        // 5, 4 and 7, and any other rotation gives -1.
        switch (mRotation) {
            case 0:
                return mCameraId == 0 ? 1 : 2;
            case 90:
                return mCameraId == 0 ? 6 : 5;
            case 180:
                return mCameraId == 0 ? 3 : 4;
            case 270:
                return mCameraId == 0 ? 8 : 7;
        }
        return -1;
    }

    /**
     * Fills mFaceDatas from the detected faces.
     *
     * @param isCapture 0-preview 1-capture
     */
    protected void extractFaceData(List<FaceData> faceDatas, int isCapture) {

        // A null or empty list only zeroes faceCount; the arrays and raw data from the previous
        // call stay in place.
        if (faceDatas == null || faceDatas.size() == 0) {
            mFaceDatas.faceCount = 0;
            return;
        }
        int faceCount = faceDatas.size();

        // Per-face buffers: 118 points as x,y pairs (236 floats), 118 confidences, a 48 by 48 tip
        // mask and a 6-float matrix; they are new each call, so a face missing a field leaves
        // zeros in its slots.
        mFaceDatas.facePoints = new float[faceCount * 2 * 118];
        mFaceDatas.faceRect = new int[faceCount * 4];
        mFaceDatas.genders = new int[faceCount];
        mFaceDatas.faceConfidences = new float[faceCount * 118];
        mFaceDatas.tipMask = new byte[faceCount * 48 * 48];
        mFaceDatas.tipMaskMatrix = new float[faceCount * 6];
        for (int i = 0; i < faceCount; i++) {
            mFaceDatas.genders[i] = faceDatas.get(i).getGender();
        }
        mFaceDatas.rawData = mRGBData; // set preview RGB data
        mFaceDatas.format = 1;
        mFaceDatas.dataWidth = mDataW;
        mFaceDatas.dataHeight = mDataH;
        // Face size and the main face id come from the first face only.
        mFaceDatas.faceWidth = faceDatas.get(0).getWidth();
        mFaceDatas.faceHeight = faceDatas.get(0).getHeight();
        mFaceDatas.faceCount = faceCount;
        mFaceDatas.masterIndex = faceDatas.get(0).getMainFaceid();
        for (int i = 0; i < faceCount; i++) {
            FaceData faceData = faceDatas.get(i);

            float[] facePoints = faceData.getFacePoints();
            // Points and rect are filled only when a face has exactly 236 point values, each face
            // writing at offset 236 * i; otherwise its slots stay zero.
            if (facePoints != null && facePoints.length == 236) {
                System.arraycopy(faceData.getFacePoints(), 0, mFaceDatas.facePoints, faceData.getFacePoints().length * i, faceData.getFacePoints().length);
                faceData.getViewBounds();
                RectF viewRect = convertFaceRect(faceData.getViewBounds(), mOrientation);

                // The normalized rect is scaled to pixels, with surface height on the x axis for 0
                // and 180; on a surface 1080 wide and 1920 high at orientation 0, left 0.25
                // becomes 480.
                switch (mOrientation) {
                    case 0:
                    case 180: {
                        mFaceDatas.faceRect[i * 4 + 0] = (int) (viewRect.left * mSurfaceHeight);   //rect left
                        mFaceDatas.faceRect[i * 4 + 1] = (int) (viewRect.top * mSurfaceWidth);    //rect top
                        mFaceDatas.faceRect[i * 4 + 2] = (int) (viewRect.right * mSurfaceHeight);  //rect right
                        mFaceDatas.faceRect[i * 4 + 3] = (int) (viewRect.bottom * mSurfaceWidth);  //rect bottom
                        break;
                    }
                    case 90:
                    case 270: {

                        mFaceDatas.faceRect[i * 4 + 0] = (int) (viewRect.left * mSurfaceWidth);  //rect left
                        mFaceDatas.faceRect[i * 4 + 1] = (int) (viewRect.top * mSurfaceHeight);   //rect top
                        mFaceDatas.faceRect[i * 4 + 2] = (int) (viewRect.right * mSurfaceWidth); //rect right
                        mFaceDatas.faceRect[i * 4 + 3] = (int) (viewRect.bottom * mSurfaceHeight); //rect bottom
                        break;
                    }
                }
            }
            float[] faceConfidences = faceData.getConfidences();
            if (faceConfidences != null && faceConfidences.length == 118)
                System.arraycopy(faceConfidences, 0, mFaceDatas.faceConfidences, faceConfidences.length * i, faceConfidences.length);

            byte[] tipMask = faceData.getTipMask();
            if (tipMask != null) {
                System.arraycopy(tipMask, 0, mFaceDatas.tipMask, tipMask.length * i, tipMask.length);
            }

            float[] tipMaskMatrix = faceData.getTipMaskMatrix();
            if (tipMaskMatrix != null) {
                System.arraycopy(tipMaskMatrix, 0, mFaceDatas.tipMaskMatrix, tipMaskMatrix.length * i, tipMaskMatrix.length);
            }

        }
        // Preview points are mapped to the surface, orientation-aware unless the orientation is
        // -1; capture points use the capture size as both source and target. Front-camera points
        // are then mirrored for all faces.
        if (isCapture == 0) {
            if (mOrientation == -1)
                FaceUtils.INSTANCE.mapFacePointsForPreview(mFaceDatas.facePoints, mSurfaceWidth, mSurfaceHeight);
            else
                FaceUtils.INSTANCE.mapFacePointsForPreviewOrientation(mFaceDatas.facePoints, mFaceDatas.faceWidth, mFaceDatas.faceHeight,
                        mSurfaceWidth, mSurfaceHeight, mCameraId, mRotation);
        } else {
            FaceUtils.INSTANCE.mapFacePointsForCapture(mFaceDatas.facePoints, mCaptureWidth, mCaptureHeight, mCaptureWidth, mCaptureHeight, mRotation);
        }
        if (mCameraId == 1)
            mFaceDatas.facePoints = FaceUtils.INSTANCE.mirrorFacePoints(mFaceDatas.faceCount, mFaceDatas.facePoints, 118);
    }

    public void setMakeupAlphaFromAE(float weight) {
        makeupAlphaFromAEExposure = weight;
    }

    public void setMakeupAlphaFromExpindex(float weight) {
        makeupAlphaFromExpindex = weight;
    }

    public void enableInitProgram(int enable) {
        mEnableInitProgram = enable;
    }

    public float getMakeupAlpha() {
        // For example, weights 0.8 and 0.5 give an alpha of 0.4.
        return makeupAlphaFromAEExposure * makeupAlphaFromExpindex;
    }

    public void setIsBlurEveryFrame(int isBlur) {
        mIsBlurEveryFrame = isBlur;
    }

    public void setIsLoadOnRender(boolean isLoadOnRender) {
        // Setting this before onAttach stops init from posting the load; setting it later makes
        // the next onRender load.
        mNeedToLoadOnRender = isLoadOnRender;
    }

    public void setFaceUpdateEnable(boolean enable) {
        mNeedToUpdateData = enable;
    }

    public boolean getFaceUpdateEnable() {
        return mNeedToUpdateData;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    /**
     * Rotates a normalized rect by the orientation; at 90, (0.1, 0.2, 0.3, 0.4) becomes (0.6, 0.1,
     * 0.8, 0.3). Any other orientation, including -1, returns null.
     */
    private RectF convertFaceRect(RectF viewBounds, int mOrientation) {
        RectF resRect = null;
        switch (mOrientation) {
            case 0:
                resRect = new RectF(viewBounds.left, viewBounds.top, viewBounds.right, viewBounds.bottom);
                break;
            case 90:
                resRect = new RectF(1f - viewBounds.bottom, viewBounds.left, 1f - viewBounds.top, viewBounds.right);
                break;
            case 180:
                resRect = new RectF(1f - viewBounds.right, 1f - viewBounds.bottom, 1f - viewBounds.left, 1f - viewBounds.top);
                break;
            case 270:
                resRect = new RectF(viewBounds.top, 1f - viewBounds.right, viewBounds.bottom, 1f - viewBounds.left);
                break;
        }
        return resRect;
    }

    @Override
    public AtomicBoolean getMarkRelease() {
        return markRelease;
    }

    @Override
    public void setMarkRelease(AtomicBoolean atomicBoolean) {
        markRelease = atomicBoolean;
    }

    @Override
    public boolean isInit() {
        return isinit;
    }

    @Override
    public void setInit(boolean init) {
        isinit = init;
    }
}
