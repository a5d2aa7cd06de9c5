/*
 * Maps beauty slider values and camera or face measurements (ISO, lux, expression index, AE index,
 * largest face box) to blend strengths for render effects. Each function is a stateless piecewise
 * formula except mapBeautyAlpha. Through getISOAlphaValue, mapBeautyAlpha reads and updates three
 * private fields, so its result depends on earlier calls, and those fields have no locking.
 */
package com.elletia.feature.render

import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.preview.FaceData

import java.util.ArrayList

object ArHelper {
    /**
     * Starts at -1, so the first ISO at or above 320 counts as a change and begins a ramp.
     */
    private var lastISO = -1
    private var lastISOAlpha = 1.0f
    private var curAlphaUpdateIndex = 0
    /**
     * 根据美颜值、iso和camera_id计算alpha
     */
    fun mapBeautyAlpha(value: Int, iso: Int, camera_id: Int): Float {
        var alpha = value * 0.01f
        // For camera_id 2 the result is linear in value: 0 gives 0.08 and 100 gives 0.40, with no
        // ISO factor.
        if (camera_id == 2) {
            return 0.08f + alpha * 0.32f
        }
        // 根据ISO 计算来波动Alpha
        var isoAlpha = when (iso) {
            in 320..639 -> getISOAlphaValue(0.85f, iso)
            in 640..799->  getISOAlphaValue(0.75f, iso)
            in 800..999->  getISOAlphaValue(0.6f, iso)
            else -> if(iso >= 1000){
                getISOAlphaValue(0.5f, iso)
            } else 1.0f
        }
        // The curve is piecewise linear in alpha. For example, value 50 gives alpha 0.5, which
        // falls in the 0.43 to 0.58 band, so 0.53 + 0.5 × 0.190 = 0.625. Alpha above 1 keeps
        // offset 0 and slope 1, so it passes through unchanged.
        var offset = 0.0f
        var slope = 1.0f
        if (alpha <= 0.14f) {
            offset = 0.00f
            slope = 2.357f
        } else if (alpha > 0.14f && alpha <= 0.28f) {
            offset = 0.33f
            slope = 0.357f
        } else if (alpha > 0.28f && alpha <= 0.43f) {
            offset = 0.43f
            slope = 0.233f
        } else if (alpha > 0.43f && alpha <= 0.58f) {
            offset = 0.53f
            slope = 0.190f
        } else if (alpha > 0.58f && alpha <= 0.71f) {
            offset = 0.64f
            slope = 0.112f
        } else if (alpha > 0.71f && alpha <= 0.86f) {
            offset = 0.72f
            slope = 0.150f
        } else if (alpha > 0.86f && alpha <= 1.0f) {
            offset = 0.85f
            slope = 0.070f
        }
        var dstAlpha = offset + alpha * slope
        // At ISO 200 the 0.625 above stays 0.625. Once a ramp toward ISO 640 has finished, it
        // becomes 0.625 × 0.75 ≈ 0.469.
        dstAlpha *= isoAlpha
        return dstAlpha
    }

    /**
     * 构造时间平滑参数
     */
    private fun getISOAlphaValue(alpha: Float, iso:Int): Float {
        var dstAlpha = alpha
        if (lastISO != iso) {
            if (curAlphaUpdateIndex < 20) {
                curAlphaUpdateIndex += 1
            } else {
                lastISO = iso
                curAlphaUpdateIndex = 0
                lastISOAlpha = alpha
            }
            dstAlpha = lastISOAlpha + (alpha - lastISOAlpha) / 20f * curAlphaUpdateIndex
        }
        return dstAlpha
    }
    // 返回0-1
    fun getMakeupAlphaRatioFromExpindex(expindex: Float): Float {
        var ratio = 1.0f;
        if (expindex <= 360) {
            ratio = 1f;
        } else if (expindex > 360 && expindex < 430) {
            // Example: with MAKEUP_EXPINDEX_POWER 100, expindex 395 gives 1 - 35/70 = 0.5. Lower
            // power values make the drop shallower, but from 430 upward the result is 0.
            ratio = 1 - (expindex - 360) / (430 - 360) * (DebugInfo.MAKEUP_EXPINDEX_POWER / 100.0f);
        } else if (expindex >= 430) {
            ratio = 0f;
        }
        return ratio;
    }
    // 返回0-1
    fun getMakeupAlphaRatioFromLux(
        lux: Float,
        faceData: ArrayList<FaceData>
    ): Float {
        var ratio = 1.0f;
        // The negated test also sends NaN down this branch, where the clamp below turns it into 0.
        if (!(lux < 350)) {
            // 根据光强计算比例
            if (lux >= 410 && lux < 420) {
                // Example: lux 415 gives 0.65 - 125/200 = 0.025.
                ratio = 0.65f - (lux - 350 + 60) / 200;
            } else if (lux >= 420 && lux < 430) {
                ratio =  0.55f - (lux - 360 + 60) / 200;
            } else if (lux >= 430 && lux < 440) {
                ratio =  0.45f - (lux - 370 + 60) / 200;
            } else if (lux >= 440 && lux < 450) {
                ratio =  0.35f - (lux - 380 + 60) / 200;
            } else {
                // Covers lux from 350 to below 410 and lux from 450 up. Lux 350 gives 0.3 - 60/250
                // = 0.06, and lux 400 goes negative, so the clamp sets it to 0.
                ratio =  0.3f - (lux - 350 + 60) / 250;
            }
            if (!(ratio >= 0)) {
                ratio = 0f;
            }
        } else {
            // 根据最大人脸面积计算比例
            if (faceData.size > 0) {
                // 获取最大人脸框面积
                var area = 0.0f;
                var i = 0;
                var len = faceData.size;
                while (i < len) {
                    var left = faceData.get(i).viewBounds.left;
                    var top = faceData.get(i).viewBounds.top;
                    var right = faceData.get(i).viewBounds.right;
                    var bottom = faceData.get(i).viewBounds.bottom;
                    var tmpArea = (right - left) * (bottom - top);
                    if (tmpArea > area) {
                        area = tmpArea; // 获取最大脸
                    }
                    i++
                }
                ratio = 1.0f;
                // Dividing by 1.0 leaves the area unchanged, so the 0.0227 threshold is compared
                // against the raw viewBounds units.
                val areaRatio = area / (1.0f  * 1.0f);
                if (areaRatio < 0.0227f) {
                    // Example: area 0.01135 gives 0.3 + 0.7 × 0.5 = 0.65.
                    ratio = 0.3f + 0.7f * (areaRatio / 0.0227f);
                }
            }
        }
        return ratio;
    }

    fun getMakeupAlphaRatioFromAE(aeIndex: Int): Float {
        // Example: aeIndex -2 gives 1 - 2/7 ≈ 0.714. Indices beyond ±7 give negative values, which
        // are returned as they are.
        return 1.0f - Math.abs(aeIndex) * 1.0f / 7;
    }

    /**
     * A largest face area below 0.0227 returns alpha unchanged. Otherwise, or when there are no
     * faces, both linear pieces meet at 30 for alpha 50, and alpha 80 gives 112 - 40 = 72. toInt()
     * truncates toward zero.
     */
    fun getFaceMakeupAlpha(alpha: Int, faceData:ArrayList<FaceData>): Int{
        if (faceData.size > 0) {
            // 获取最大人脸框面积
            var area = 0.0f;
            for (i in faceData.indices) {
                var left = faceData.get(i).viewBounds.left;
                var top = faceData.get(i).viewBounds.top;
                var right = faceData.get(i).viewBounds.right;
                var bottom = faceData.get(i).viewBounds.bottom;
                var tmpArea = (right - left) * (bottom - top);
                if (tmpArea > area) {
                    area = tmpArea; // 获取最大脸
                }
            }
            val areaRatio = area / (1.0f  * 1.0f);
            if (areaRatio < 0.0227f) {
                return alpha;
            } else if (alpha <= 50){
                return (alpha * 0.6f).toInt();
            } else {
                return (alpha * 1.4 - 40).toInt();
            }
        } else {
            if (alpha <= 50){
                return (alpha * 0.6f).toInt();
            } else {
                return (alpha * 1.4 - 40).toInt();
            }
        }
    }

    /**
     * Both pieces meet at 25 for alpha 50. Alpha 60 gives 36, and alpha 100 gives 80.
     */
    fun getFaceTransAlpha(alpha: Int): Int{
        if (alpha <= 50){
            return (alpha * 0.5f).toInt();
        } else {
            return (alpha * 1.1f - 30).toInt();
        }
    }

    /**
     * Alpha 50 gives 20, while 51 gives 21, and 100 gives 70.
     */
    fun getFaceWocanAlpha(alpha: Int): Int{
        if (alpha <= 50){
            return (alpha * 0.4f).toInt();
        } else {
            return (alpha - 30);
        }
    }
}
