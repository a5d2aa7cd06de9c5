/*
 * Holds five body-shaping strengths addressed by the ids QS001 to QS005 and converts them to and
 * from a flat JSON object. Height, slim and head default to 30; leg and loin default to 0.
 */
package com.elletia.camera.type

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class BeautyBodyParams {
    private var height: Int = 30
    private var slim: Int = 30
    private var head: Int = 30
    private var leg: Int = 0
    private var loin: Int = 0

    /**
     * The mapping is QS001 to height, QS002 to slim, QS003 to head, QS004 to leg and QS005 to
     * loin. Any other id, such as "Clear", throws a plain `Throwable` rather than an `Exception`,
     * so `catch (e: Exception)` does not intercept it.
     */
    fun setValueById(id: String, value: Int) {
        when (id) {
            "QS001" ->
                height = value
            "QS002" ->
                slim = value
            "QS003" ->
                head = value
            "QS004" ->
                leg = value
            "QS005" ->
                loin = value
            else ->
                throw Throwable("$id is not exit,set the beauty body value $value error.")
        }
    }

    /**
     * Uses the same id-to-field mapping as `setValueById` and throws the same way on an unknown
     * id.
     */
    fun getByBeautyId(id: String): Int {
       return when (id) {
            "QS001" ->
                height
            "QS002" ->
                slim
            "QS003" ->
                head
            "QS004" ->
                leg
            "QS005" ->
                loin
            else ->
                throw Throwable("$id id is not exit,get value error.")
        }
    }
    companion object {
        fun parseJson(param: String): BeautyBodyParams? {
            // Empty input returns null, which lets the caller fall back to a default-constructed
            // instance.
            if (TextUtils.isEmpty(param)) {
                return null
            }
            val bodyParam = BeautyBodyParams()
            // Keys are read in order, and the first missing or non-int key stops the reads.
            // Earlier fields keep their parsed values and later ones keep their defaults. For
            // example, {"height":50} gives height 50, slim 30, head 30, leg 0 and loin 0.
            // Malformed JSON returns an all-default object, not null.
            try {
                var jsonObject = JSONObject(param)
                bodyParam.height = jsonObject.getInt("height")
                bodyParam.slim = jsonObject.getInt("slim")
                bodyParam.head = jsonObject.getInt("head")
                bodyParam.leg = jsonObject.getInt("leg")
                bodyParam.loin = jsonObject.getInt("loin")
            } catch (e:JSONException) {
                e.printStackTrace()
            }

            return bodyParam
        }

        fun toJson(bodyParams: BeautyBodyParams?): String {

            // Null becomes an empty string, which `parseJson` turns back into null.
            if (bodyParams == null) {
                return ""
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("height", bodyParams.height)
                jsonObject.put("slim", bodyParams.slim)
                jsonObject.put("head", bodyParams.head)
                jsonObject.put("leg", bodyParams.leg)
                jsonObject.put("loin", bodyParams.loin)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return jsonObject.toString()
        }
     }

}
