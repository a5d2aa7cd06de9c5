/*
 * Keeps an Activity's window brightness in step with the system brightness settings while that
 * Activity is resumed. onResume stores the Activity, reads whether automatic brightness is on,
 * applies the brightness and registers one observer for both settings. onPause unregisters the
 * observer and drops the Activity. In manual mode the system value is rescaled, boosted and set as
 * the window's screenBrightness, and the weakly held callback gets that value. In automatic mode
 * the window override is cleared and the callback gets -1.
 */
package com.elletia.camera.util;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.elletia.library.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import miui.util.ReflectionUtils;

public class CameraBrightness {
    private Activity activity;

    /**
     * Set by updateBrightnessMode and read by updateBrightness, so the mode has to be read before
     * the brightness is applied.
     */
    private boolean mIsAutoBrightness = true;

    public void setBrightnessCallback(CameraBrightnessCallback callback) {
        this.brightnessReference = new WeakReference<>(callback);
    }

    public interface CameraBrightnessCallback {
        void setBrightness(int brightness);
    }

    private WeakReference<CameraBrightnessCallback> brightnessReference;

    private Integer getBrightIsAndroidP(WindowManager.LayoutParams attr, Activity activity) {
        final int systemMaxBrightness;
        try {
            Field field = ReflectionUtils.findField(PowerManager.class, "BRIGHTNESS_ON");
            systemMaxBrightness = field.getInt(PowerManager.class);

            int current = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Logger.d("CameraBrightness", "android P -> current back light -> " + current);

            // Rescales the system value into 0–256 steps. If the maximum were 255, a current value
            // of 100 gives 100*256/256 = 100.
            float newBrightness = (float) (current * 256) / (systemMaxBrightness + 1);
            float enlargedBrightness = toEnLargeBrightness((int) Math.ceil(newBrightness));

            float previousBrightness = attr.screenBrightness;

            // A previous value of zero or less means the window has no explicit brightness yet, so
            // the new value is always applied. Otherwise null is returned when the value on the
            // 0–255 scale is unchanged, and the caller leaves the window alone.
            if (previousBrightness <= 0.0f || enlargedBrightness != (int) (previousBrightness * 255)) {
                return (int) enlargedBrightness;
            } else {
                Logger.v("CameraBrightness", "android P -> doInBackground brightness unchanged");
                return null;
            }
        } catch (Exception e) {
            Logger.e("CameraBrightness", e.toString());

            return null;
        }
    }

    // Boosts the brightness by 10% up to 40%, growing with the input up to 185.
    private int toEnLargeBrightness(int brightness) {
        int enLargeFactor = 185;
        float ratio = clamp(brightness, 0, enLargeFactor) / (float) enLargeFactor;
        // For 100 the ratio is 100/185 ≈ 0.54, the factor is about 1.26, and the result is 126.
        // For 200 the ratio is clamped to 1.0, so 200*1.4 = 280, which the clamp below cuts to
        // 255.
        brightness = (int) (brightness * (ratio * 0.3f + 0.1f + 1.0));
        return clamp(brightness, 0, 255);
    }

    private void updateBrightness(Activity activity) {
        if (activity == null) return;
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        if (!mIsAutoBrightness) {
            Integer enlargedBrightness = getBrightIsAndroidP(activity.getWindow().getAttributes(), activity);
            if (enlargedBrightness == null) return;
            Logger.d("CameraBrightness", "updateBrightness:" + enlargedBrightness);
            // Converts the boosted 0–255 value to the 0.0–1.0 range that screenBrightness uses,
            // while the callback still gets the 0–255 integer.
            params.screenBrightness = (float) enlargedBrightness / 255;
            Logger.d("CameraBrightness", "updateBrightness light");
            if (brightnessReference != null) {
                CameraBrightnessCallback callback = brightnessReference.get();
                if (callback != null) {
                    callback.setBrightness(enlargedBrightness);
                }
            }
        } else {
            // -1 is the window override value meaning no override, so the window follows the
            // system brightness.
            params.screenBrightness = -1.0f;
            Logger.d("CameraBrightness", "updateBrightness normal");
        }
        activity.getWindow().setAttributes(params);
    }

    /**
     * new Handler() binds to the looper of the thread that builds this object, and onChange runs
     * on that thread.
     */
    private ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Logger.d("CameraBrightness", "onchanged:" + uri);
            switch (uri.getLastPathSegment()) {
                case Settings.System.SCREEN_BRIGHTNESS_MODE:
                    updateBrightnessMode(activity);
                    // a mode change also refreshes the brightness
                case Settings.System.SCREEN_BRIGHTNESS:
                    updateBrightness(activity);
            }
        }
    };

    public void onResume(Activity activity) {
        this.activity = activity;
        // Called before updateBrightness so the brightness step sees the current mode.
        updateBrightnessMode(activity);
        updateBrightness(activity);
        activity.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, mBrightnessObserver);
        activity.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, mBrightnessObserver);
    }

    public void onPause(Activity activity) {
        activity.getContentResolver().unregisterContentObserver(mBrightnessObserver);
        // Clearing this makes any late observer callback reach the update methods with null, and
        // they return at once.
        this.activity = null;
    }

    private void updateBrightnessMode(Activity activity) {
        if (activity == null) return;
        // If the setting is missing, the value stays -1 and manual mode is assumed.
        int brightnessMode = -1;
        try {
            brightnessMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // 1 is Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC.
        if (brightnessMode == 1) {
            mIsAutoBrightness = true;
            if (brightnessReference != null) {
                CameraBrightnessCallback callback = brightnessReference.get();
                if (callback != null) {
                    callback.setBrightness(-1);
                }
            }
        } else {
            mIsAutoBrightness = false;
        }
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }
}
