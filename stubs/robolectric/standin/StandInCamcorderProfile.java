package standin;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Stand-in for the device's media profiles: each camera records at 30 fps in MPEG-4 with H.264 and AAC,
 * from QCIF (the low quality) up to 1080p (the high quality). Profiles a test adds with addProfile win.
 */
@Implements(CamcorderProfile.class)
public class StandInCamcorderProfile extends ShadowCamcorderProfile {

    private static final int[][] SIZES = {{176, 144}, {1920, 1080}, {176, 144}, {352, 288}, {720, 480}, {1280, 720}, {1920, 1080}};

    @Implementation
    protected static CamcorderProfile get(int quality) {
        return get(0, quality);
    }

    @Implementation
    protected static boolean hasProfile(int cameraId, int quality) {
        return quality >= 0 && quality < SIZES.length || ShadowCamcorderProfile.hasProfile(cameraId, quality);
    }

    @Implementation
    protected static CamcorderProfile get(int cameraId, int quality) {
        if (ShadowCamcorderProfile.hasProfile(cameraId, quality)) return ShadowCamcorderProfile.get(cameraId, quality);
        if (quality < 0 || quality >= SIZES.length) return null;
        int width = SIZES[quality][0], height = SIZES[quality][1];
        return createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                width * height * 8, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2);
    }
}
