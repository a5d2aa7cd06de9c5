/*
 * Builds the analytics report for one shot from values held in the Analytics key-value store and
 * sends it as four events. The first is one onTeemoEvent named "shoot" that carries every field.
 * The next three are MiStat events, shoot_1, shoot_2 and shoot_3, all under "homepage", and they
 * split the same fields between them. Defaults for movie_size and list are written before any
 * reads, and values derived from the clock or helpers are computed once and reused by every event.
 * The shoot mode and the beauty and slender flags override some stored values, and after sending,
 * the method writes the after_* keys and resets list for the next shot. Because the object is a ()
 * -> Unit, callers run it by invoking it or can pass it wherever a no-argument callback is
 * expected.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 拍照事件统计上报器
 *
 * 负责上报拍照事件的所有统计数据，包括：
 * - Teemo统计上报
 * - MiStat统计上报（3个不同的事件）
 * - 存储事件数据供后续事件使用
 */
internal object ShootEventReporter : () -> Unit {

    /**
     * 上报统计事件
     */
    override fun invoke() {
        // The hour is read once, and its range string str_time is reused by the Teemo event,
        // shoot_1 and shoot_3. All three therefore carry the same time bucket, even if the clock
        // passes an hour boundary while this method runs.
        val hour = AnalyticsUtils.hourOfDay
        val str_time = AnalyticsHelper.getHourRange(hour)
        // The navigation bar type is computed once and reused as guide_bar_1 in both the Teemo
        // event and shoot_3.
        val str_guidebar = AnalyticsHelper.navigationBarType

        // A default is written only when the key is absent, and an existing value is never
        // overwritten. The later reads of movie_size for the Teemo param and for shoot_1 then get
        // "关" rather than null when no other code has stored one.
        if (null == Analytics.getString("movie_size")) {
            Analytics.putAnalyzeString("movie_size", "关")
        }
        // This is the same fill-if-absent rule for list. Because list is reset to "无" after all
        // events are sent, every shot reports "无" unless something writes list between shots.
        if (null == Analytics.getString("list")) {
            Analytics.putAnalyzeString("list", "无")
        }

        // The Teemo params are built first as name/value EventParam.Param pairs. Most values are
        // plain Analytics.getString reads, so a key that nothing has written arrives here as null
        // and is passed into the Param unchanged.
        val param_time = EventParam.Param("time", str_time)
        // versionCode is turned into a string for Teemo, while shoot_1 and shoot_3 put the same
        // value as a long.
        val param_version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val param_shoot_mode = EventParam.Param("shoot_mode", Analytics.getString("shoot_mode"))
        val param_shoot_type = EventParam.Param("shoot_type", Analytics.getString("shoot_type"))
        val param_shoot_way = EventParam.Param("shoot_way", Analytics.getString("shoot_way"))
        val param_size = EventParam.Param("size", Analytics.getString("size"))
        val param_delay = EventParam.Param("delay", Analytics.getString("delay"))
        val param_voice_button = EventParam.Param("voice_button", Analytics.getString("voice_button"))
        val param_screen = EventParam.Param("screen", Analytics.getString("screen"))
        val param_voice = EventParam.Param("voice", Analytics.getString("voice"))
        val param_position = EventParam.Param("position", Analytics.getString("position"))
        val param_acne = EventParam.Param("acne", Analytics.getString("acne"))
        val param_dark_circles = EventParam.Param("dark_circles", Analytics.getString("dark_circles"))
        val param_tooth = EventParam.Param("tooth", Analytics.getString("tooth"))
        val param_man_makeup = EventParam.Param("man_makeup", Analytics.getString("man_makeup"))
        val param_jibian = EventParam.Param("jibian", Analytics.getString("jibian"))
        val param_filter = EventParam.Param("filter", Analytics.getString("filter"))

        // shoot_mode is compared with Kotlin's String?.equals, case-sensitively; when shoot_mode
        // is null the result is false, so the stored value is used. In the "派对打闪模式" mode, style is
        // reported as "无" and the two style degrees below as "0", whatever the store holds.
        val param_style: EventParam.Param
        if (Analytics.getString("shoot_mode").equals("派对打闪模式", ignoreCase = false)) {
            param_style = EventParam.Param("style", "无")
        } else {
            param_style = EventParam.Param("style", Analytics.getString("style"))
        }

        val param_style_filter_degree: EventParam.Param
        if (Analytics.getString("shoot_mode").equals("派对打闪模式", ignoreCase = false)) {
            param_style_filter_degree = EventParam.Param("style_filter_degree", "0")
        } else {
            param_style_filter_degree = EventParam.Param("style_filter_degree", Analytics.getString("style_filter_degree"))
        }

        val param_style_makeup_degree: EventParam.Param
        if (Analytics.getString("shoot_mode").equals("派对打闪模式", ignoreCase = false)) {
            param_style_makeup_degree = EventParam.Param("style_makeup_degree", "0")
        } else {
            param_style_makeup_degree = EventParam.Param("style_makeup_degree", Analytics.getString("style_makeup_degree"))
        }

        val param_mirror = EventParam.Param("mirror", Analytics.getString("mirror"))

        // The focus value does not come from the store but from one of two helper properties.
        // flashFocusWay is used in the "派对打闪模式" shoot mode and focusWay in every other mode,
        // including a null mode.
        val param_focus: EventParam.Param
        if (Analytics.getString("shoot_mode").equals("派对打闪模式", ignoreCase = false)) {
            param_focus = EventParam.Param("focus", AnalyticsHelper.flashFocusWay)
        } else {
            param_focus = EventParam.Param("focus", AnalyticsHelper.focusWay)
        }

        val param_battery = EventParam.Param("battery", Analytics.getString("battery"))
        val param_mark = EventParam.Param("mark", Analytics.getString("mark"))
        val param_movie_size = EventParam.Param("movie_size", Analytics.getString("movie_size"))
        val param_movie_degree = EventParam.Param("movie_degree", Analytics.getString("movie_degree"))
        // blur is the only field read as a double; for example, a stored 0.5 becomes "0.5".
        // shoot_2 later puts the double itself.
        val param_blur = EventParam.Param("blur", Analytics.getDouble("blur").toString())
        val param_face_type = EventParam.Param("face_type", Analytics.getString("face_type"))
        // When isBeautyDisabled is true, each of the twelve face fields from buff through shadow
        // is sent as "0". Otherwise the stored int is turned into a string; for example, buff = 30
        // becomes "30".
        val param_buff: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_buff = EventParam.Param("buff", "0")
        } else {
            param_buff = EventParam.Param("buff", Analytics.getInt("buff").toString())
        }
        val param_slim: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_slim = EventParam.Param("slim", "0")
        } else {
            param_slim = EventParam.Param("slim", Analytics.getInt("slim").toString())
        }
        val param_cheekbone: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_cheekbone = EventParam.Param("cheekbone", "0")
        } else {
            param_cheekbone = EventParam.Param("cheekbone", Analytics.getInt("cheekbone").toString())
        }
        val param_jaw: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_jaw = EventParam.Param("jaw", "0")
        } else {
            param_jaw = EventParam.Param("jaw", Analytics.getInt("jaw").toString())
        }
        val param_bigeye: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_bigeye = EventParam.Param("bigeye", "0")
        } else {
            param_bigeye = EventParam.Param("bigeye", Analytics.getInt("bigeye").toString())
        }
        val param_nose: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_nose = EventParam.Param("nose", "0")
        } else {
            param_nose = EventParam.Param("nose", Analytics.getInt("nose").toString())
        }
        val param_makeup: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_makeup = EventParam.Param("makeup", "0")
        } else {
            param_makeup = EventParam.Param("makeup", Analytics.getInt("makeup").toString())
        }
        val param_hairline: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_hairline = EventParam.Param("hairline", "0")
        } else {
            param_hairline = EventParam.Param("hairline", Analytics.getInt("hairline").toString())
        }
        val param_teartank: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_teartank = EventParam.Param("teartank", "0")
        } else {
            param_teartank = EventParam.Param("teartank", Analytics.getInt("teartank").toString())
        }
        val param_silkyhair: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_silkyhair = EventParam.Param("silkyhair", "0")
        } else {
            param_silkyhair = EventParam.Param("silkyhair", Analytics.getInt("silkyhair").toString())
        }
        val param_highlight: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_highlight = EventParam.Param("highlight", "0")
        } else {
            param_highlight = EventParam.Param("highlight", Analytics.getInt("highlight").toString())
        }
        val param_shadow: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled) {
            param_shadow = EventParam.Param("shadow", "0")
        } else {
            param_shadow = EventParam.Param("shadow", Analytics.getInt("shadow").toString())
        }
        // The five body fields head, slimbody, leg, waist and arm are gated only by
        // isSlenderDisabled, not by the beauty flag. With beauty disabled and slender enabled, a
        // stored head = 15 is still sent here as "15".
        val param_head: EventParam.Param
        if (AnalyticsHelper.isSlenderDisabled) {
            param_head = EventParam.Param("head", "0")
        } else {
            param_head = EventParam.Param("head", Analytics.getInt("head").toString())
        }
        val param_slimbody: EventParam.Param
        if (AnalyticsHelper.isSlenderDisabled) {
            param_slimbody = EventParam.Param("slimbody", "0")
        } else {
            param_slimbody = EventParam.Param("slimbody", Analytics.getInt("slimbody").toString())
        }
        val param_leg: EventParam.Param
        if (AnalyticsHelper.isSlenderDisabled) {
            param_leg = EventParam.Param("leg", "0")
        } else {
            param_leg = EventParam.Param("leg", Analytics.getInt("leg").toString())
        }
        val param_waist: EventParam.Param
        if (AnalyticsHelper.isSlenderDisabled) {
            param_waist = EventParam.Param("waist", "0")
        } else {
            param_waist = EventParam.Param("waist", Analytics.getInt("waist").toString())
        }
        val param_arm: EventParam.Param
        if (AnalyticsHelper.isSlenderDisabled) {
            param_arm = EventParam.Param("arm", "0")
        } else {
            param_arm = EventParam.Param("arm", Analytics.getInt("arm").toString())
        }
        val param_grid_lines = EventParam.Param("grid_lines", Analytics.getString("grid_lines"))
        val param_slender_onoff_1 = EventParam.Param("slender_onoff_1", Analytics.getString("slender_onoff_1"))
        val param_slender_tab_open = EventParam.Param("slender_tab_open", Analytics.getString("slender_tab_open"))
        val param_face_onoff_1 = EventParam.Param("face_onoff_1", Analytics.getString("face_onoff_1"))
        val param_zoom = EventParam.Param("zoom", Analytics.getString("zoom"))
        // pendingCaptures is an int that is turned into a string for Teemo, while shoot_2 puts it
        // as an int. memory is passed as a string in both events.
        val param_pending_captures = EventParam.Param(
            "pending_captures",
            AnalyticsHelper.pendingCaptures.toString()
        )
        val param_memory = EventParam.Param("memory", AnalyticsHelper.memory)
        val param_eyes = EventParam.Param("eyes", Analytics.getString("eyes"))
        val param_face = EventParam.Param("face", Analytics.getInt("face").toString())
        // str_temp is a scratch variable that is reused several times. Unlike most keys, light
        // falls back to "无" and light_degree1 (on the next read) falls back to "0" through the
        // elvis operator when the store has no value.
        var str_temp = Analytics.getString("light")
        val param_light = EventParam.Param("light", str_temp ?: "无")
        str_temp = Analytics.getString("light_degree1")
        val param_light_degree1 = EventParam.Param("light_degree1", str_temp ?: "0")
        // Thanks to the fill-if-absent step at the top, list is never null here on a fresh store;
        // it is "无" or whatever was last written.
        val param_list = EventParam.Param("list", Analytics.getString("list"))
        val param_guide_bar_1 = EventParam.Param("guide_bar_1", str_guidebar)
        val param_camera = EventParam.Param("camera", Analytics.getString("camera"))
        val param_hd = EventParam.Param("hd", Analytics.getString("hd"))
        val param_party = EventParam.Param("party", Analytics.getString("party"))
        val param_repair = EventParam.Param("repair", Analytics.getString("repair"))
        val param_panorama = EventParam.Param("panorama", Analytics.getString("panorama"))
        val param_ai_beauty = EventParam.Param("ai_beauty", Analytics.getString("ai_beauty"))
        val param_camera_status = EventParam.Param("camera_status", Analytics.getString("camera_status"))
        val param_remove_moles = EventParam.Param("remove_moles", Analytics.getString("remove_moles"))
        val param_sd_state = EventParam.Param("sd_state", Analytics.getString("sd_state"))

        // eyes_degree is forced to "0" when beauty is disabled or when shoot_mode equals "电影"
        // exactly. Otherwise the stored int is sent; for example, 40 becomes "40". shoot_3 applies
        // the same rule.
        val param_eyes_degree: EventParam.Param
        if (AnalyticsHelper.isBeautyDisabled || Analytics.getString("shoot_mode").equals("电影", ignoreCase = false)) {
            param_eyes_degree = EventParam.Param("eyes_degree", "0")
        } else {
            param_eyes_degree = EventParam.Param("eyes_degree", Analytics.getInt("eyes_degree").toString())
        }

        // smilelines_1 is the last field read for Teemo. It is read once here and read again
        // separately for shoot_3.
        val param_smilelines_1 = EventParam.Param("smilelines_1", Analytics.getString("smilelines_1"))
        // A single Teemo call named "shoot" receives the params built above, in the order listed.
        // It runs before any MiStat work, so it does not depend on the three MiStat events that
        // follow.
        Analytics.onTeemoEvent(
            "shoot",
            param_shoot_mode,
            param_shoot_type,
            param_shoot_way,
            param_size,
            param_delay,
            param_voice_button,
            param_screen,
            param_voice,
            param_position,
            param_acne,
            param_dark_circles,
            param_tooth,
            param_man_makeup,
            param_jibian,
            param_filter,
            param_style,
            param_style_filter_degree,
            param_style_makeup_degree,
            param_mirror,
            param_focus,
            param_battery,
            param_mark,
            param_movie_size,
            param_time,
            param_version_code,
            param_movie_degree,
            param_blur,
            param_face_type,
            param_buff,
            param_slim,
            param_cheekbone,
            param_jaw,
            param_bigeye,
            param_nose,
            param_makeup,
            param_hairline,
            param_teartank,
            param_silkyhair,
            param_highlight,
            param_shadow,
            param_head,
            param_slimbody,
            param_leg,
            param_waist,
            param_arm,
            param_grid_lines,
            param_slender_onoff_1,
            param_slender_tab_open,
            param_face_onoff_1,
            param_zoom,
            param_pending_captures,
            param_memory,
            param_eyes,
            param_face,
            param_light,
            param_light_degree1,
            param_list,
            param_guide_bar_1,
            param_camera,
            param_hd,
            param_party,
            param_repair,
            param_panorama,
            param_ai_beauty,
            param_camera_status,
            param_time,
            param_version_code,
            param_remove_moles,
            param_sd_state,
            param_eyes_degree,
            param_smilelines_1
        )

        // Each MiStat event gets a new MiStatParams that is filled only through the
        // Analytics.onMiStatPut* helpers and then handed to onMiStatTrackEvent. shoot_1 carries
        // the capture-setup fields, and its values are read from the store again rather than taken
        // from the Teemo params.
        val shoot1Params = MiStatParams()
        Analytics.onMiStatPutString(shoot1Params, "shoot_mode", Analytics.getString("shoot_mode"))
        // after_shoot_mode is stored for later events before shoot_1 is sent. When shoot_mode is
        // unset, "经典" is stored instead of null.
        str_temp = Analytics.getString("shoot_mode")
        Analytics.putAnalyzeString("after_shoot_mode", str_temp ?: "经典")
        Analytics.onMiStatPutString(shoot1Params, "shoot_type", Analytics.getString("shoot_type"))
        Analytics.onMiStatPutString(shoot1Params, "shoot_way", Analytics.getString("shoot_way"))
        Analytics.onMiStatPutString(shoot1Params, "size", Analytics.getString("size"))
        Analytics.onMiStatPutString(shoot1Params, "delay", Analytics.getString("delay"))
        Analytics.onMiStatPutString(shoot1Params, "voice_button", Analytics.getString("voice_button"))
        Analytics.onMiStatPutString(shoot1Params, "screen", Analytics.getString("screen"))
        Analytics.onMiStatPutString(shoot1Params, "voice", Analytics.getString("voice"))
        Analytics.onMiStatPutString(shoot1Params, "position", Analytics.getString("position"))
        Analytics.onMiStatPutString(shoot1Params, "acne", Analytics.getString("acne"))
        Analytics.onMiStatPutString(shoot1Params, "dark_circles", Analytics.getString("dark_circles"))
        Analytics.onMiStatPutString(shoot1Params, "tooth", Analytics.getString("tooth"))
        Analytics.onMiStatPutString(shoot1Params, "man_makeup", Analytics.getString("man_makeup"))
        Analytics.onMiStatPutString(shoot1Params, "jibian", Analytics.getString("jibian"))
        Analytics.onMiStatPutString(shoot1Params, "filter", Analytics.getString("filter"))
        // This is the same party-mode rule as for the Teemo params. The two style degrees become
        // "0" and style becomes "无" only for an exact, case-sensitive match.
        if (Analytics.getString("shoot_mode").equals("派对打闪模式", ignoreCase = false)) {
            Analytics.onMiStatPutString(shoot1Params, "style_filter_degree", "0")
            Analytics.onMiStatPutString(shoot1Params, "style_makeup_degree", "0")
            Analytics.onMiStatPutString(shoot1Params, "style", "无")
        } else {
            Analytics.onMiStatPutString(shoot1Params, "style_filter_degree", Analytics.getString("style_filter_degree"))
            Analytics.onMiStatPutString(shoot1Params, "style_makeup_degree", Analytics.getString("style_makeup_degree"))
            Analytics.onMiStatPutString(shoot1Params, "style", Analytics.getString("style"))
        }
        Analytics.onMiStatPutString(shoot1Params, "mirror", Analytics.getString("mirror"))
        // focus again uses flashFocusWay in the "派对打闪模式" mode and focusWay otherwise, matching the
        // Teemo param.
        if (Analytics.getString("shoot_mode").equals("派对打闪模式", ignoreCase = false)) {
            Analytics.onMiStatPutString(shoot1Params, "focus", AnalyticsHelper.flashFocusWay)
        } else {
            Analytics.onMiStatPutString(shoot1Params, "focus", AnalyticsHelper.focusWay)
        }
        Analytics.onMiStatPutString(shoot1Params, "battery", Analytics.getString("battery"))
        Analytics.onMiStatPutString(shoot1Params, "mark", Analytics.getString("mark"))
        Analytics.onMiStatPutString(shoot1Params, "movie_size", Analytics.getString("movie_size"))
        // The time and version_code values are the same ones sent to Teemo and later to shoot_3,
        // so the three events agree for a given shot.
        Analytics.onMiStatPutString(shoot1Params, "time", str_time)
        // version_code is put as a long here and in shoot_3, whereas the Teemo param holds its
        // string form.
        Analytics.onMiStatPutLong(shoot1Params, "version_code", AnalyticsHelper.versionCode)
        // shoot_1 is sent under the "homepage" group. shoot_2 and shoot_3 follow in order, and
        // each is built from scratch.
        Analytics.onMiStatTrackEvent("homepage", "shoot_1", shoot1Params)

        // shoot_2 carries the numeric adjustment fields. blur is put as a double rather than as a
        // string, so a stored 0.5 is sent as 0.5.
        val shoot2Params = MiStatParams()
        Analytics.onMiStatPutString(shoot2Params, "movie_degree", Analytics.getString("movie_degree"))
        Analytics.onMiStatPutDouble(shoot2Params, "blur", Analytics.getDouble("blur"))
        Analytics.onMiStatPutString(shoot2Params, "face_type", Analytics.getString("face_type"))
        // MiStat uses a three-way branch that differs from the per-field rules used for Teemo. If
        // beauty is disabled, all seventeen face and body ints are 0, body fields included.
        // Otherwise, if slender is disabled, only head, slimbody and leg are 0, while waist and
        // arm keep their stored values. Otherwise every field is read from the store. For example,
        // with beauty enabled, slender disabled and a stored waist of 20, this event sends 20,
        // while the Teemo param sent "0".
        if (AnalyticsHelper.isBeautyDisabled) {
            Analytics.onMiStatPutInt(shoot2Params, "buff", 0)
            Analytics.onMiStatPutInt(shoot2Params, "slim", 0)
            Analytics.onMiStatPutInt(shoot2Params, "cheekbone", 0)
            Analytics.onMiStatPutInt(shoot2Params, "jaw", 0)
            Analytics.onMiStatPutInt(shoot2Params, "bigeye", 0)
            Analytics.onMiStatPutInt(shoot2Params, "nose", 0)
            Analytics.onMiStatPutInt(shoot2Params, "makeup", 0)
            Analytics.onMiStatPutInt(shoot2Params, "hairline", 0)
            Analytics.onMiStatPutInt(shoot2Params, "teartank", 0)
            Analytics.onMiStatPutInt(shoot2Params, "silkyhair", 0)
            Analytics.onMiStatPutInt(shoot2Params, "highlight", 0)
            Analytics.onMiStatPutInt(shoot2Params, "shadow", 0)
            Analytics.onMiStatPutInt(shoot2Params, "waist", 0)
            Analytics.onMiStatPutInt(shoot2Params, "arm", 0)
            Analytics.onMiStatPutInt(shoot2Params, "head", 0)
            Analytics.onMiStatPutInt(shoot2Params, "slimbody", 0)
            Analytics.onMiStatPutInt(shoot2Params, "leg", 0)
        } else if (AnalyticsHelper.isSlenderDisabled) {
            Analytics.onMiStatPutInt(shoot2Params, "buff", Analytics.getInt("buff"))
            Analytics.onMiStatPutInt(shoot2Params, "slim", Analytics.getInt("slim"))
            Analytics.onMiStatPutInt(shoot2Params, "cheekbone", Analytics.getInt("cheekbone"))
            Analytics.onMiStatPutInt(shoot2Params, "jaw", Analytics.getInt("jaw"))
            Analytics.onMiStatPutInt(shoot2Params, "bigeye", Analytics.getInt("bigeye"))
            Analytics.onMiStatPutInt(shoot2Params, "nose", Analytics.getInt("nose"))
            Analytics.onMiStatPutInt(shoot2Params, "makeup", Analytics.getInt("makeup"))
            Analytics.onMiStatPutInt(shoot2Params, "hairline", Analytics.getInt("hairline"))
            Analytics.onMiStatPutInt(shoot2Params, "teartank", Analytics.getInt("teartank"))
            Analytics.onMiStatPutInt(shoot2Params, "silkyhair", Analytics.getInt("silkyhair"))
            Analytics.onMiStatPutInt(shoot2Params, "highlight", Analytics.getInt("highlight"))
            Analytics.onMiStatPutInt(shoot2Params, "shadow", Analytics.getInt("shadow"))
            Analytics.onMiStatPutInt(shoot2Params, "waist", Analytics.getInt("waist"))
            Analytics.onMiStatPutInt(shoot2Params, "arm", Analytics.getInt("arm"))
            Analytics.onMiStatPutInt(shoot2Params, "head", 0)
            Analytics.onMiStatPutInt(shoot2Params, "slimbody", 0)
            Analytics.onMiStatPutInt(shoot2Params, "leg", 0)
        } else {
            Analytics.onMiStatPutInt(shoot2Params, "buff", Analytics.getInt("buff"))
            Analytics.onMiStatPutInt(shoot2Params, "slim", Analytics.getInt("slim"))
            Analytics.onMiStatPutInt(shoot2Params, "cheekbone", Analytics.getInt("cheekbone"))
            Analytics.onMiStatPutInt(shoot2Params, "jaw", Analytics.getInt("jaw"))
            Analytics.onMiStatPutInt(shoot2Params, "bigeye", Analytics.getInt("bigeye"))
            Analytics.onMiStatPutInt(shoot2Params, "nose", Analytics.getInt("nose"))
            Analytics.onMiStatPutInt(shoot2Params, "makeup", Analytics.getInt("makeup"))
            Analytics.onMiStatPutInt(shoot2Params, "hairline", Analytics.getInt("hairline"))
            Analytics.onMiStatPutInt(shoot2Params, "teartank", Analytics.getInt("teartank"))
            Analytics.onMiStatPutInt(shoot2Params, "silkyhair", Analytics.getInt("silkyhair"))
            Analytics.onMiStatPutInt(shoot2Params, "highlight", Analytics.getInt("highlight"))
            Analytics.onMiStatPutInt(shoot2Params, "shadow", Analytics.getInt("shadow"))
            Analytics.onMiStatPutInt(shoot2Params, "waist", Analytics.getInt("waist"))
            Analytics.onMiStatPutInt(shoot2Params, "arm", Analytics.getInt("arm"))
            Analytics.onMiStatPutInt(shoot2Params, "head", Analytics.getInt("head"))
            Analytics.onMiStatPutInt(shoot2Params, "slimbody", Analytics.getInt("slimbody"))
            Analytics.onMiStatPutInt(shoot2Params, "leg", Analytics.getInt("leg"))
        }
        // These toggle and zoom fields are read as strings from the store again. A key that was
        // never written passes null to the put helper.
        Analytics.onMiStatPutString(shoot2Params, "grid_lines", Analytics.getString("grid_lines"))
        Analytics.onMiStatPutString(shoot2Params, "slender_onoff_1", Analytics.getString("slender_onoff_1"))
        Analytics.onMiStatPutString(shoot2Params, "slender_tab_open", Analytics.getString("slender_tab_open"))
        Analytics.onMiStatPutString(shoot2Params, "face_onoff_1", Analytics.getString("face_onoff_1"))
        Analytics.onMiStatPutString(shoot2Params, "zoom", Analytics.getString("zoom"))
        // pending_captures is put as an int here, while the Teemo event received its string form.
        Analytics.onMiStatPutInt(shoot2Params, "pending_captures", AnalyticsHelper.pendingCaptures)
        Analytics.onMiStatPutString(shoot2Params, "memory", AnalyticsHelper.memory)
        // shoot_2 is sent after shoot_1 and before shoot_3. The three events share no params
        // object.
        Analytics.onMiStatTrackEvent("homepage", "shoot_2", shoot2Params)

        // shoot_3 carries the remaining fields, together with time and version_code again.
        val shoot3Params = MiStatParams()
        Analytics.onMiStatPutString(shoot3Params, "eyes", Analytics.getString("eyes"))
        Analytics.onMiStatPutInt(shoot3Params, "face", Analytics.getInt("face"))
        // light and light_degree1 are read again here with the same "无" and "0" fallbacks used for
        // Teemo, so both reports agree when these keys are unset.
        str_temp = Analytics.getString("light")
        Analytics.onMiStatPutString(shoot3Params, "light", str_temp ?: "无")
        str_temp = Analytics.getString("light_degree1")
        Analytics.onMiStatPutString(shoot3Params, "light_degree1", str_temp ?: "0")
        Analytics.onMiStatPutString(shoot3Params, "list", Analytics.getString("list"))
        Analytics.onMiStatPutString(shoot3Params, "camera", Analytics.getString("camera"))
        Analytics.onMiStatPutString(shoot3Params, "guide_bar_1", str_guidebar)
        Analytics.onMiStatPutString(shoot3Params, "hd", Analytics.getString("hd"))
        Analytics.onMiStatPutString(shoot3Params, "party", Analytics.getString("party"))
        Analytics.onMiStatPutString(shoot3Params, "repair", Analytics.getString("repair"))
        Analytics.onMiStatPutString(shoot3Params, "panorama", Analytics.getString("panorama"))
        Analytics.onMiStatPutString(shoot3Params, "ai_beauty", Analytics.getString("ai_beauty"))
        Analytics.onMiStatPutString(shoot3Params, "camera_status", Analytics.getString("camera_status"))
        Analytics.onMiStatPutString(shoot3Params, "time", str_time)
        Analytics.onMiStatPutLong(shoot3Params, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatPutString(shoot3Params, "remove_moles", Analytics.getString("remove_moles"))
        Analytics.onMiStatPutString(shoot3Params, "sd_state", Analytics.getString("sd_state"))
        Analytics.onMiStatPutString(shoot3Params, "smilelines_1", Analytics.getString("smilelines_1"))
        // This is the same eyes_degree rule as for the Teemo param: 0 when beauty is disabled or
        // when shoot_mode equals "电影" exactly, and otherwise the stored int.
        if (AnalyticsHelper.isBeautyDisabled || Analytics.getString("shoot_mode").equals("电影", ignoreCase = false)) {
            Analytics.onMiStatPutInt(shoot3Params, "eyes_degree", 0)
        } else {
            Analytics.onMiStatPutInt(shoot3Params, "eyes_degree", Analytics.getInt("eyes_degree"))
        }
        // shoot_3 is the last event sent. Only the writes for the next shot follow it.
        Analytics.onMiStatTrackEvent("homepage", "shoot_3", shoot3Params)

        // list is reset only after every event has read it. Together with the fill-if-absent step
        // at the top, the next report sends "无" unless list is written again in between.
        Analytics.putAnalyzeString("list", "无")
        // after_camera_status is stored for later events and falls back to "前置" when camera_status
        // is unset. It is written last, so all four events of this shot have already used the
        // current camera_status.
        str_temp = Analytics.getString("camera_status")
        Analytics.putAnalyzeString("after_camera_status", str_temp ?: "前置")
    }
}
