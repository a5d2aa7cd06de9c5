/*
 * Holds one set of integer face-beauty settings and moves them between three forms: a JSON string,
 * another instance and single values addressed by a string ID. parseJson fills every field it
 * cannot read from the params that ParamsDataSource returns for DEFAULT_FACE_TYPE, so a partial
 * JSON still yields a full set. toJson writes the same keys that parseJson reads, so its output
 * parses back to equal values. Adding a field means updating the constructor, parseJson, toJson,
 * copyParams, toString and both ID mappings together, or that field will be lost on the way
 * through.
 */
package com.elletia.camera.util.beautyprof

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Mutable holder whose 22 Int fields all start at 0; nothing here checks their ranges, so any Int
 * is accepted and written out as is.
 */
class BeautyProfileParams(

    internal var type: Int = 0,
    internal var buffing: Int = 0,          // 磨皮
    internal var slim: Int = 0,             // 瘦脸
    internal var hairline: Int = 0,         // 发际线
    internal var cheekbone: Int = 0,        // 颧骨
    internal var jaw: Int = 0,              // 下颚骨
    internal var solid3d: Int = 0,          // 立体
    internal var enlargeEyes: Int = 0,      // 大眼
    internal var eyesSpacing: Int = 0,      // 眼间距
    internal var eyelash: Int = 0,          // 长睫毛
    internal var nose: Int = 0,             // 鼻梁
    internal var mouth: Int = 0,            // 嘴巴
    internal var lip: Int = 0,              // 嘴唇
    internal var colour: Int = 0,           // 气色
    internal var smileLines: Int = 0,       // 法令纹
    internal var tearTank: Int = 0,         // 泪沟
    internal var darkCircles: Int = 0,      // 黑眼圈
    internal var suppleHair: Int = 0,       // 丝滑头发
    internal var d3Highlight: Int = 0,       // 3d高光
    internal var d3Shadow: Int = 0,         // 3d阴影
    internal var catchLightType: Int = 0,   // 亮眼-类型
    internal var catchLight: Int = 0        // 亮眼

) {

    /**
     * Stateless helpers; the only outside state they read is the default params fetched inside
     * parseJson.
     */
    companion object {

        /**
         * 解析json，缺失的字段取默认脸型参数
         */
        fun parseJson(jsonStr: String): BeautyProfileParams? {
            // Returns null on an empty string, so callers have to handle a missing result as well
            // as a bad one.
            if (TextUtils.isEmpty(jsonStr)) return null

            //获取默认
            var params: BeautyProfileParams? = null
            // Defaults are fetched before any parsing; if this lookup gives null, parseJson
            // returns null even for valid JSON.
            val defaultParams = ParamsDataSource.getParamByType(ParamsDataSource.DEFAULT_FACE_TYPE)
            if (defaultParams != null) {
                // The object exists before parsing starts, so malformed JSON still returns it,
                // with every field left at 0 rather than the defaults.
                params = BeautyProfileParams()
                try {
                    // Only this constructor can throw JSONException here, because optInt never
                    // throws; so on bad input no field is set at all.
                    val jsonObject = JSONObject(jsonStr)
                    // optInt falls back to the default when a key is absent or its value cannot be
                    // read as a number. For example, {"slim":30} gives slim 30 and defaults
                    // elsewhere. {"slim":"30"} also gives 30, because numeric strings are coerced,
                    // and 30.7 is truncated to 30.
                    params.type = jsonObject.optInt("type", defaultParams.type)
                    params.buffing = jsonObject.optInt("buffing", defaultParams.buffing)
                    params.slim = jsonObject.optInt("slim", defaultParams.slim)
                    params.hairline = jsonObject.optInt("hairline", defaultParams.hairline)
                    params.cheekbone = jsonObject.optInt("cheekbone", defaultParams.cheekbone)
                    params.jaw = jsonObject.optInt("jaw", defaultParams.jaw)
                    // The JSON key is "3d" rather than the field name; toJson uses the same key,
                    // so the two must change together.
                    params.solid3d = jsonObject.optInt("3d", defaultParams.solid3d)
                    params.enlargeEyes = jsonObject.optInt("enlargeEyes", defaultParams.enlargeEyes)
                    params.eyesSpacing = jsonObject.optInt("eyesSpacing", defaultParams.eyesSpacing)
                    params.eyelash = jsonObject.optInt("eyelash", defaultParams.eyelash)
                    params.nose = jsonObject.optInt("nose", defaultParams.nose)
                    params.mouth = jsonObject.optInt("mouth", defaultParams.mouth)
                    params.lip = jsonObject.optInt("lip", defaultParams.lip)
                    params.colour = jsonObject.optInt("colour", defaultParams.colour)
                    params.smileLines = jsonObject.optInt("smileLines", defaultParams.smileLines)
                    params.tearTank = jsonObject.optInt("tearTank", defaultParams.tearTank)
                    params.darkCircles = jsonObject.optInt("darkCircles", defaultParams.darkCircles)
                    params.suppleHair = jsonObject.optInt("suppleHair", defaultParams.suppleHair)
                    params.d3Highlight = jsonObject.optInt("d3Highlight", defaultParams.d3Highlight)
                    params.d3Shadow = jsonObject.optInt("d3Shadow", defaultParams.d3Shadow)
                    params.catchLightType = jsonObject.optInt("catchLightType", defaultParams.catchLightType)
                    params.catchLight = jsonObject.optInt("catchLight", defaultParams.catchLight)
                } catch (e: JSONException) {
                    // The failure is only logged, and the zero-filled object is still returned
                    // below.
                    e.printStackTrace()
                }
            }
            // Null only when the input was empty or no default params exist; otherwise always an
            // object.
            return params
        }


        /**
         * json字符串
         */
        fun toJson(params: BeautyProfileParams?): String {
            // A null params gives an empty string, which parseJson in turn maps back to null.
            if (params == null) return ""
            val jsonObject = JSONObject()
            try {
                // Every field is written, so the output always holds all 22 keys. For example, a
                // fresh BeautyProfileParams() yields every key with value 0.
                jsonObject.put("type", params.type)
                jsonObject.put("buffing", params.buffing)
                jsonObject.put("slim", params.slim)
                jsonObject.put("hairline", params.hairline)
                jsonObject.put("cheekbone", params.cheekbone)
                jsonObject.put("jaw", params.jaw)
                jsonObject.put("3d", params.solid3d)
                jsonObject.put("enlargeEyes", params.enlargeEyes)
                jsonObject.put("eyesSpacing", params.eyesSpacing)
                jsonObject.put("eyelash", params.eyelash)
                jsonObject.put("nose", params.nose)
                jsonObject.put("mouth", params.mouth)
                jsonObject.put("lip", params.lip)
                jsonObject.put("colour", params.colour)
                jsonObject.put("smileLines", params.smileLines)
                jsonObject.put("tearTank", params.tearTank)
                jsonObject.put("darkCircles", params.darkCircles)
                jsonObject.put("suppleHair", params.suppleHair)
                jsonObject.put("d3Highlight", params.d3Highlight)
                jsonObject.put("d3Shadow", params.d3Shadow)
                jsonObject.put("catchLightType", params.catchLightType)
                jsonObject.put("catchLight", params.catchLight)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Key order in the string follows JSONObject's own ordering, so compare the parsed
            // values rather than the raw strings.
            return jsonObject.toString()
        }


        /**
         * BeautyProfileParams 拷贝
         *
         * @param from
         * @param to
         */
        fun copyParams(from: BeautyProfileParams?, to: BeautyProfileParams?) {
            // A null on either side makes this a silent no-op; to is left unchanged.
            if (from == null || to == null) return
            // Copies field by field into an existing instance, so other references to to see the
            // new values.
            to.type = from.type
            to.buffing = from.buffing
            to.slim = from.slim
            to.hairline = from.hairline
            to.cheekbone = from.cheekbone
            to.jaw = from.jaw
            to.solid3d = from.solid3d
            to.enlargeEyes = from.enlargeEyes
            to.eyesSpacing = from.eyesSpacing
            to.eyelash = from.eyelash
            to.nose = from.nose
            to.mouth = from.mouth
            to.lip = from.lip
            to.colour = from.colour
            to.smileLines = from.smileLines
            to.tearTank = from.tearTank
            to.darkCircles = from.darkCircles
            to.suppleHair = from.suppleHair
            to.d3Highlight = from.d3Highlight
            to.d3Shadow = from.d3Shadow
            to.catchLightType = from.catchLightType
            to.catchLight = from.catchLight
        }
    }


    /**
     * Shows the solid3d field name, not the "3d" JSON key.
     */
    override fun toString(): String {
        return "BeautyProfileParams{" +
                "type=" + type +
                ", buffing=" + buffing +
                ", slim=" + slim +
                ", hairline=" + hairline +
                ", cheekbone=" + cheekbone +
                ", jaw=" + jaw +
                ", solid3d=" + solid3d +
                ", enlargeEyes=" + enlargeEyes +
                ", eyesSpacing=" + eyesSpacing +
                ", eyelash=" + eyelash +
                ", nose=" + nose +
                ", mouth=" + mouth +
                ", lip=" + lip +
                ", colour=" + colour +
                ", smileLines=" + smileLines +
                ", tearTank=" + tearTank +
                ", darkCircles=" + darkCircles +
                ", suppleHair=" + suppleHair +
                ", d3Highlight=" + d3Highlight +
                ", d3Shadow=" + d3Shadow +
                ", catchLightType=" + catchLightType +
                ", catchLight=" + catchLight +
                '}'
    }

    /**
     * 按美颜ID设置数值，未知ID忽略
     */
    fun setValueById(id: String, value: Int) {
        // Maps "type", the "MBnnn" IDs and the two catch-light IDs to fields; any ID not listed
        // here falls through and changes nothing.
        when (id) {

            "type" ->

                type = value

            "MB001" ->

                buffing = value

            "MB002" ->

                slim = value

            "MB003" ->

                hairline = value

            "MB004" ->

                cheekbone = value

            "MB005" ->

                jaw = value

            "MB006" ->

                solid3d = value

            "MB007" ->

                enlargeEyes = value

            "MB008" ->

                eyesSpacing = value

            "MB009" ->

                eyelash = value

            "MB010" ->

                nose = value

            "MB011" ->

                mouth = value

            "MB012" ->

                lip = value

            "MB013" ->

                colour = value

            "MB015" ->

                smileLines = value

            "MB016" ->

                tearTank = value

            "MB017" ->

                darkCircles = value

            "MB018" ->

                suppleHair = value

            "MB020" ->

                d3Highlight = value

            "MB021" ->

                d3Shadow = value

            "CATCH_LIGHT_TYPE" ->

                catchLightType = value

            "CATCH_LIGHT" ->

                catchLight = value
        }
    }

    /**
     * Reads the field that setValueById writes for the same ID, so the two mappings must stay
     * identical.
     */
    fun getByBeautyId(id: String): Int {
        // An unknown ID returns 0, which looks the same as a known field holding 0. For example,
        // getByBeautyId("MB002") returns slim, while "XYZ" returns 0 without any error.
        return when (id) {

            "type" -> type

            "MB001" -> buffing

            "MB002" -> slim

            "MB003" -> hairline

            "MB004" -> cheekbone

            "MB005" -> jaw

            "MB006" -> solid3d

            "MB007" -> enlargeEyes

            "MB008" -> eyesSpacing

            "MB009" -> eyelash

            "MB010" -> nose

            "MB011" -> mouth

            "MB012" -> lip

            "MB013" -> colour

            "MB015" -> smileLines

            "MB016" -> tearTank

            "MB017" -> darkCircles

            "MB018" -> suppleHair

            "MB020" -> d3Highlight

            "MB021" -> d3Shadow

            "CATCH_LIGHT_TYPE" -> catchLightType

            "CATCH_LIGHT" -> catchLight

            else -> 0
        }
    }
}
