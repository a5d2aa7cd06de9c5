/*
 * Reads camera feature switches and tuning numbers from Android system properties once, when the
 * class is first initialized, and exposes them as static fields so other code can branch on them
 * without looking properties up again. Each key constant names a property, and the field beside it
 * holds the parsed value, or the given default when the property is unset or cannot be parsed.
 * Because most fields are final, changing a property takes effect only in a process that loads
 * this class afterwards; the two non-final fields can be reassigned at runtime.
 */
package com.elletia.feature.util;

import android.os.SystemProperties;

public class DebugInfo {
    /**
     * The private keys are read only by the initializers below, while the public keys are also
     * exposed to code outside this class.
     */
    private static final String KEY_IS_MEITU_ALGORITHM_ENABLED = "sys.meitu.cam.algorithm";
    private static final String KEY_IS_FACE_DETECT_ENABLED = "sys.meitu.cam.face_detect";
    private static final String KEY_IS_MULTI_SHOT_ENABLED = "sys.meitu.cam.multi_shot";
    private static final String KEY_IS_LUX_SHOW_ENABLED = "sys.meitu.cam.lux_show";
    private static final String KEY_IS_BODY_DETECT_ENABLED = "sys.meitu.cam.body_detect";
    private static final String KEY_IS_NIGHT_SHOT_IN_TEST = "sys.meitu.cam.night_shot";
    private static final String KEY_IS_LOGGABLE = "sys.meitu.cam.log";
    private static final String KEY_IS_DEBUG_LOG_ENABLE = "sys.meitu.cam.debug.log";
    private static final String KEY_IS_FPS_SAMPLER_ENABLED = "sys.meitu.cam.fps";
    private static final String KEY_IS_PROFILE_ENABLED = "sys.meitu.cam.profile";
    private static final String KEY_IS_TUNING_ENABLED = "sys.meitu.cam.tuning";
    private static final String KEY_IS_FACE_VIEW_ENABLED = "sys.meitu.cam.face_view";
    /**
     * Only the key is declared here; no value is read for it in this class.
     */
    public static final String KEY_MULTISHOT_DONE_CNT = "sys.meitu.multishot.donecnt";
    private static final String KEY_IS_FACE_POINT_ENABLED = "sys.meitu.cam.face_point";
    private static final String KEY_IS_LEAK_CANARY_ENABLED = "sys.meitu.cam.leak_canary";
    private static final String KEY_IS_STRICT_MODE_ENABLED = "sys.meitu.cam.strict_mode";
    private static final String KEY_IS_MULTISHOT_EXIF_DEBUG_ENABLED = "sys.meitu.cam.multishot_exif_debug";
    private static final String KEY_IS_ANALYTICS_IN_TEST = "sys.meitu.cam.analytics";
    private static final String KEY_IS_SYS_TRACE_ENABLED = "sys.meitu.cam.sys_trace";
    public static final String KEY_DISTORTION_SURROUND_RATIO = "sys.meitu.surround.ratio";
    /**
     * Multiplying by 1.0f makes the division floating point, so the percentage becomes a fraction:
     * the default 50 gives 0.5 and a property of 75 gives 0.75, whereas integer division would
     * give 0 for both.
     */
    public static final float DISTORTION_SURROUND_RATIO = SystemProperties.getInt(KEY_DISTORTION_SURROUND_RATIO, 50) * 1.0f / 100.0f;
    public static final String KEY_DISTORTION_SHOW_SCOPE = "sys.meitu.distortion.show.scope";
    public static final boolean IS_DISTORTION_SHOW_SCOPE = SystemProperties.getBoolean(KEY_DISTORTION_SHOW_SCOPE, false);

    public static final String KEY_EXPINDEX_POWER = "sys.meitu.expindex.power";
    /**
     * Kept as a raw integer with default 100; unlike the surround ratio, it is not scaled here.
     */
    public static final int MAKEUP_EXPINDEX_POWER = SystemProperties.getInt(KEY_EXPINDEX_POWER, 100);

    private static final String KEY_IS_AUTO_HDR_HINT_ENABLED = "sys.meitu.cam.hdr_hint";
    private static final String KEY_IS_HIDL_ENABLED = "sys.meitu.cam.hidl_enable";
    private static final String KEY_IS_PARTY_FLASH_BRIGHT_ENABLE = "sys.meitu.cam.party_flash_bright";
    private static final String KEY_SCREEN_FLASH_TIME = "sys.meitu.cam.screen_flash_time";
    private static final String KEY_SCREEN_FLASH_BRIGHTNESS = "sys.meitu.cam.screen_flash_brightness";
    private static final String KEY_SCREEN_FLASH_HIDE_DELAY = "sys.meitu.cam.screen_flash_hide_delay";
    private static final String KEY_IS_SCREEN_FLASH_CCT_HINT_ENABLED = "sys.meitu.cam.screen_flash_cct_hint";
    private static final String KEY_IS_RAW_PREVIEW_DUMP_ENABLED = "sys.meitu.cam.raw_preview_dump";
    private static final String KEY_BODY_INFO_PASS_SCORE = "sys.meitu.cam.body_info_pass_score";
    private static final String KEY_CAMERA_DEBUG_ID = "sys.meitu.cam.debug_id";

    /**
     * Defaults differ per flag: algorithm, face detection, multi-shot, logging, FPS sampling and
     * face view start enabled, and every other flag in this block stays disabled until its
     * property is set.
     */
    public static final boolean IS_MEITU_ALGORITHM_ENABLED =
            SystemProperties.getBoolean(KEY_IS_MEITU_ALGORITHM_ENABLED, true);
    public static final boolean IS_FACE_DETECT_ENABLED =
            SystemProperties.getBoolean(KEY_IS_FACE_DETECT_ENABLED, true);
    public static final boolean IS_MULTI_SHOT_ENABLED =
            SystemProperties.getBoolean(KEY_IS_MULTI_SHOT_ENABLED, true);
    public static final boolean IS_LUX_SHOW_ENABLED =
            SystemProperties.getBoolean(KEY_IS_LUX_SHOW_ENABLED, false);
    public static final boolean IS_BODY_DETECT_ENABLED =
            SystemProperties.getBoolean(KEY_IS_BODY_DETECT_ENABLED, false);
    public static final boolean IS_NIGHT_SHOT_IN_TEST =
            SystemProperties.getBoolean(KEY_IS_NIGHT_SHOT_IN_TEST, false);
    public static final boolean IS_LOGGABLE =
            SystemProperties.getBoolean(KEY_IS_LOGGABLE, true);
    /**
     * The general log flag defaults on and this debug-log flag defaults off, and each reads its
     * own property, so they can be switched independently.
     */
    public static final boolean IS_DEBUG_LOGGABLE =
            SystemProperties.getBoolean(KEY_IS_DEBUG_LOG_ENABLE, false);
    public static final boolean IS_FPS_SAMPLER_ENABLED =
            SystemProperties.getBoolean(KEY_IS_FPS_SAMPLER_ENABLED, true);
    public static final boolean IS_PROFILE_ENABLED =
            SystemProperties.getBoolean(KEY_IS_PROFILE_ENABLED, false);
    public static final boolean IS_TUNING_ENABLED =
            SystemProperties.getBoolean(KEY_IS_TUNING_ENABLED, false);
    public static final boolean IS_FACE_VIEW_ENABLED =
            SystemProperties.getBoolean(KEY_IS_FACE_VIEW_ENABLED, true);
    public static final boolean IS_FACE_POINT_ENABLED =
            SystemProperties.getBoolean(KEY_IS_FACE_POINT_ENABLED, false);
    public static final boolean IS_LEAK_CANARY_ENABLED =
            SystemProperties.getBoolean(KEY_IS_LEAK_CANARY_ENABLED, false);
    public static final boolean IS_STRICT_MODE_ENABLED =
            SystemProperties.getBoolean(KEY_IS_STRICT_MODE_ENABLED, false);
    public static final boolean IS_ANALYTICS_IN_TEST =
            SystemProperties.getBoolean(KEY_IS_ANALYTICS_IN_TEST, false);
    public static final boolean IS_SYSTRACE_ENABLED =
            SystemProperties.getBoolean(KEY_IS_SYS_TRACE_ENABLED, false);

    public static final boolean IS_AUTO_HDR_HINT_ENABLED =
            SystemProperties.getBoolean(KEY_IS_AUTO_HDR_HINT_ENABLED, false);
    public static final boolean IS_HIDL_ENABLED =
            SystemProperties.getBoolean(KEY_IS_HIDL_ENABLED, false);
    public static final boolean IS_PARTY_FLASH_BRIGHT_ENABLE =
            SystemProperties.getBoolean(KEY_IS_PARTY_FLASH_BRIGHT_ENABLE, false);
    /**
     * Read with getLong, so values beyond int range are kept; the default is 600.
     */
    public static final long SCREEN_FLASH_TIME = SystemProperties.getLong(KEY_SCREEN_FLASH_TIME, 600);
    /**
     * Integer with default 100; no range is enforced here, so any integer the property holds is
     * passed through.
     */
    public static final int SCREEN_FLASH_BRIGHTNESS = SystemProperties.getInt(KEY_SCREEN_FLASH_BRIGHTNESS, 100);
    public static final boolean IS_SCREEN_FLASH_CCT_HINT_ENABLED = SystemProperties.getBoolean(KEY_IS_SCREEN_FLASH_CCT_HINT_ENABLED, false);

    /**
     * Only the key is declared; no value is read for it in this class.
     */
    public static final String KEY_IS_MTRAW_ENABLED = "sys.meitu.cam.mtraw_enable";

    public static final boolean IS_MULTISHOT_EXIF_DEBUG_ENABLED = SystemProperties.getBoolean(KEY_IS_MULTISHOT_EXIF_DEBUG_ENABLED, false);
    public static final boolean IS_RAW_PREVIEW_DUMP_ENABLED = SystemProperties.getBoolean(
            KEY_IS_RAW_PREVIEW_DUMP_ENABLED, false);
    /**
     * The default 91 applies when the property is absent or is not an integer.
     */
    public static final int BODY_INFO_PASS_SCORE = SystemProperties.getInt(KEY_BODY_INFO_PASS_SCORE, 91);
    /**
     * Not final, so callers may overwrite it after initialization; -1 is used when the property is
     * unset.
     */
    public static int VALUE_CAMERA_DEBUG_ID = SystemProperties.getInt(KEY_CAMERA_DEBUG_ID, -1);

    /**
     * Not backed by any property: it starts false in every process and changes only when code
     * assigns the field.
     */
    public static boolean IS_SCREEN_SHOT_ENABLED = false;
}
