/*
 * Drives body reshaping through the shared makeup renderer: slider values set reshaping strengths,
 * body contour detections are fed to the renderer, and a listener hears when reshaping starts or
 * stops and what body length the renderer reports. A fresh contour detection refills a budget of
 * six frames; each rendered frame applies the held contour and spends one, and once the budget is
 * gone the renderer is sent zero bodies and the contour is dropped. mDoBodyBeauty tracks the last
 * start or stop tip sent so each transition is reported once.
 */
package com.elletia.feature.render;

import android.os.Trace;
import android.util.Log;

import com.elletia.bodydetect.BodyContourInfo;
import com.elletia.bodydetect.BodyInfo;
import com.elletia.library.util.Logger;
import com.elletia.makeup.render.MakeupRealTimeRenderer;

import java.util.Arrays;

public class RealTimeBodyARRender extends BaseRealTimeRender {

    private BodyInfo mBodyInfo;
    private BodyContourInfo mBodyContourInfo;
    /**
     * Number of rendered frames one detection stays applied without a newer one.
     */
    static final int BODY_INFO_CACHE_CNT = 6;
    private int mBodyInfoUpdateCnt;
    private boolean mDoBodyBeauty = false;
    /**
     * Arms a single stop tip for frames without a contour once the budget is spent;
     * setNeedToCallBack1stTime re-arms it.
     */
    private boolean mNeedToCallBack1stTime = true;

    public RealTimeBodyARRender() {
        TAG = "RealTimeBodyARRender";
        mMaterialPath = "/system/etc/camera_material/ar/arMaterial/face/res";
        mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/face/bodySlimConfiguration.plist"};
        mBodyInfoUpdateCnt = BODY_INFO_CACHE_CNT;
    }

    @Override
    public void onAttach(GLRendererManager glRendererManager) {
        super.onAttach(glRendererManager);
        Logger.d(TAG, "onAttached ");
    }

    public void setParams(String s, int i) {
        // i is a percent, so 60 becomes 0.6.
        setParamsToARRenderer(s, i * 0.01f);
    }

    private void setParamsToARRenderer(String s, float i) {
        if (mMakeupRealTimeRenderer == null)
            return;
        // Each id maps to one reshaping type; "Clear" only disables this render, an unknown id is
        // logged as an error, and the closing debug log runs for every id.
        switch (s) {
            case "QS005":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REALTIME_SLIM_WAIST, i);
                break;
            case "QS004":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REALTIME_SLIM_HAND, i);
                break;
            case "QS003":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REALTIME_SHRINK_HEAD, i);
                break;
            case "QS002":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REALTIME_SLIM_BODY, i);
                break;
            case "QS001":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REALTIME_LENGTHEN_BODY, i);
                break;
            case "Clear":
                isEnabled = false;
                break;
            default:
                Log.e(TAG, s + " id is not exit, setParams fail.");
        }

        Log.d(TAG, "setParams:" + s + ": " + i);
    }
    public void onBodyDetection(BodyInfo info) {
        // A null detection is ignored; a non-null one also refills the frame budget shared with
        // contour detections.
        if (info != null) {
            mBodyInfo = info;
            mBodyInfoUpdateCnt = BODY_INFO_CACHE_CNT;
        }
    }

    public void onBodyDetection(BodyContourInfo info) {
        // A null detection or one with no bodies is ignored, so the held contour keeps ageing out
        // rather than being replaced.
        if (info != null && info.bodyNum > 0) {
            mBodyContourInfo = info;
            mBodyInfoUpdateCnt = BODY_INFO_CACHE_CNT;
        }
    }

    public void resetBodyInfo() {
        if (mBodyInfo != null) {
            mBodyInfo.bodyNum = 0;
        }
        if (mBodyContourInfo != null) {
            mBodyContourInfo.bodyNum = 0;
        }
        // Zeroing the budget makes the next frame that still holds a contour send zero bodies,
        // post a stop tip if one is due, and drop it.
        mBodyInfoUpdateCnt = 0;
    }

    private BodyInfo getTempBodyInfo() {
        // Builds a fixed single-body sample: a 640 by 480 frame with 14 points stored as x, y
        // pairs in 28 floats, every point scored 0.9.
        BodyInfo bodyInfo = new BodyInfo();

        float[] bodyPoints = new float[14 * 2];
        float[] pointScores = new float[14];

        bodyInfo.width = 640;
        bodyInfo.height = 480;
        bodyInfo.bodyNum = 1;
        bodyInfo.bodyPoints = bodyPoints;
        bodyInfo.pointScores = pointScores;

        bodyPoints[0] = 335.5357f;
        bodyPoints[1] = 80.1855f;
        bodyPoints[2] = 330.89285f;
        bodyPoints[3] = 119.964325f;

        bodyPoints[4] = 283.46277f;
        bodyPoints[5] = 135.56544f;

        bodyPoints[6] = 375.133f;
        bodyPoints[7] = 135.77621f;

        bodyPoints[8] = -1.3333334f;
        bodyPoints[9] = -0.75f;
        bodyPoints[10] = -1.3333334f;
        bodyPoints[11] = -0.75f;
        bodyPoints[12] = -1.3333334f;
        bodyPoints[13] = -0.75f;
        bodyPoints[14] = -1.3333334f;
        bodyPoints[15] = -0.75f;

        bodyPoints[16] = 290.7767f;
        bodyPoints[17] = 230.17369f;

        bodyPoints[18] = 349.91254f;
        bodyPoints[19] = 230.31131f;

        bodyPoints[20] = 266.87656f;
        bodyPoints[21] = 302.48853f;

        bodyPoints[22] = 355.7295f;
        bodyPoints[23] = 307.60684f;

        bodyPoints[24] = 246.90874f;
        bodyPoints[25] = 371.5834f;

        bodyPoints[26] = 372.6013f;
        bodyPoints[27] = 385.396f;

        Arrays.fill(pointScores, 0.9f);

        return bodyInfo;
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        try {
            Trace.beginSection(TAG);

            // Starts as the input texture, which is what comes back when there is no makeup
            // renderer.
            int tex2D = renderParams.getMajorTextureIn();

            Logger.d(TAG, "doBodyExactRender 1");
            if (mMakeupRealTimeRenderer != null) {
                Logger.d(TAG, "doBodyExactRender 2");
                if (mBodyContourInfo != null && mBodyContourInfo.bodyContourPoint != null) {
                    Logger.d(TAG, "doBodyExactRender 3");
                    // E.g. a detection sets the budget to 6; the next six frames apply it,
                    // counting down to 0, and the seventh takes the else branch unless a new
                    // detection arrived.
                    if (mBodyInfoUpdateCnt > 0) {
                        // The start tip (arg1 1) goes out only on the first applied frame after a
                        // stop; with no listener the flag stays false.
                        if (mListener != null && !mDoBodyBeauty) {
                            mDoBodyBeauty = true;
                            RenderCallBackInfo resultInfo = new RenderCallBackInfo();
                            resultInfo.what = RenderCallBackInfo.RENDER_CB_TYPE_BODY_TIPS;
                            resultInfo.arg1 = 1;
                            mListener.onRendererCallback(resultInfo);
                        }

                        mMakeupRealTimeRenderer.setBodyContour(mBodyContourInfo.bodyNum, mBodyContourInfo.bodyContourPoint.length,
                                mBodyContourInfo.bodyContourPoint, mBodyContourInfo.bodyContourBox, mBodyContourInfo.width, mBodyContourInfo.height, mBodyContourInfo.detectorType);
                        mBodyInfoUpdateCnt--;
                    } else {
                        if (mListener != null && mDoBodyBeauty) {
                            mDoBodyBeauty = false;
                            RenderCallBackInfo resultInfo = new RenderCallBackInfo();
                            resultInfo.what = RenderCallBackInfo.RENDER_CB_TYPE_BODY_TIPS;
                            resultInfo.arg1 = 0;
                            mListener.onRendererCallback(resultInfo);
                        }

                        // A body count of zero is sent with the old arrays and sizes, then the
                        // contour is nulled so later frames take the no-contour path until a new
                        // detection arrives.
                        mMakeupRealTimeRenderer.setBodyContour(0, mBodyContourInfo.bodyContourPoint.length,
                                mBodyContourInfo.bodyContourPoint, mBodyContourInfo.bodyContourBox, mBodyContourInfo.width, mBodyContourInfo.height, mBodyContourInfo.detectorType);

                        mBodyContourInfo = null;
                    }
                } else {
                    // The budget starts at 6, so this fires only after a contour has aged out or
                    // resetBodyInfo ran, and then only once until re-armed.
                    if (mNeedToCallBack1stTime && mBodyInfoUpdateCnt == 0) {
                        Logger.d(TAG, "doBodyExactRender 4");
                        if (mListener != null) {
                            mNeedToCallBack1stTime = false;
                            RenderCallBackInfo resultInfo = new RenderCallBackInfo();
                            resultInfo.what = RenderCallBackInfo.RENDER_CB_TYPE_BODY_TIPS;
                            resultInfo.arg1 = 0;
                            mListener.onRendererCallback(resultInfo);
                        }
                    }
                }
                tex2D = super.onRender(renderParams);
                // Length is reported only while a contour is held, scaled by 1000 and truncated:
                // 0.8765 becomes 876; the frame that drops the contour sends none.
                if (mListener != null && mBodyContourInfo != null) {
                    RenderCallBackInfo resultInfo = new RenderCallBackInfo();
                    resultInfo.what = RenderCallBackInfo.RENDER_CB_TYPE_BODY_LENGTH;
                    resultInfo.arg1 = (int)(mMakeupRealTimeRenderer.getBodyLengthValue() * 1000);
                    mListener.onRendererCallback(resultInfo);
                }
            }

            return tex2D;
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public void setEnabled(boolean mEnabled) {
        super.setEnabled(mEnabled);

        Logger.d(TAG, "setEnabled:" + mEnabled);
        // Disabling posts a stop tip whenever a listener exists, even if none was due, and sends
        // an empty contour; the held contour and budget are not touched here.
        if (!mEnabled) {
            mDoBodyBeauty = false;
            if (mListener != null) {
                RenderCallBackInfo resultInfo = new RenderCallBackInfo();
                resultInfo.what = RenderCallBackInfo.RENDER_CB_TYPE_BODY_TIPS;
                resultInfo.arg1 = 0;
                mListener.onRendererCallback(resultInfo);
            }
            if (mMakeupRealTimeRenderer != null) {
                mMakeupRealTimeRenderer.setBodyContour(0, 0, new float[0], new float[0], 0, 0, 0);
            }
        }
    }

    public void setNeedToCallBack1stTime(boolean neededToCallback) {
        mNeedToCallBack1stTime = neededToCallback;
    }
}
