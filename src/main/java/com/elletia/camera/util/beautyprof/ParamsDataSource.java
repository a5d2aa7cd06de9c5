/*
 * Holds three fixed beauty-profile presets, each keyed by a face-type string, and hands out copies
 * of them. A caller passes a type string to getParamByType. It finds the preset through the enum's
 * linear search in getParamsByType. It then has copyParams write that preset's values into a newly
 * created BeautyProfileParams, so the enum's own instance is never returned by this method.
 */
package com.elletia.camera.util.beautyprof;

public class ParamsDataSource {

    /**
     * Resolves to the string "GIRL_FACE", the key of the first preset.
     */
    public static final String DEFAULT_FACE_TYPE = FaceTypeEnum.GIRL_FACE.getType();

    public static BeautyProfileParams getParamByType(String faceType){
        BeautyProfileParams defaultProfile = new BeautyProfileParams();
        // getParamsByType returns null for a string that matches no preset, and throws
        // NullPointerException for a null faceType because it calls equals on it.
        BeautyProfileParams.Companion.copyParams(FaceTypeEnum.getParamsByType(faceType), defaultProfile);
        return defaultProfile;
    }

    public enum FaceTypeEnum{
        /**
         * The three presets differ only in a few arguments: the leading id (1, 2, 3), the third
         * value (60 for BABY_FACE, 50 otherwise), the first 05 value (40, 30, 60) and the two 06
         * values (40 and 40, 40 and 50, 60 and 30).
         */
        GIRL_FACE("GIRL_FACE", // 少女脸
                new BeautyProfileParams(1,      // 00强度
                        43,     // 01 强度
                        50,     // 02 强度
                        30 + 30, 0, 50,    // 03 磨皮
                        0,      // 04 HSL 色调
                        30 + 10, 75 - 25, 0,    // 05 HSL 饱和度
                        30 + 10, 90 - 50,    // 06 HSL 亮度
                        40, 50, 0,    // 07 美白
                        50, 30, 0,     // 08 美粉色调
                        0,      // 09 影响
                        0,      // 10 饱和度
                        0,      // 11 饱和度
                        35      // 12 清晰度
                )
        ),
        NATURE_FACE("NATURE_FACE", // 通用脸
                new BeautyProfileParams(2,      // 00强度
                        43,     // 01 强度
                        50,     // 02 强度
                        30 + 30, 0, 50,    // 03 磨皮
                        0,      // 04 HSL 色调
                        30, 75 - 25, 0,    // 05 HSL 饱和度
                        30 + 10, 50,    // 06 HSL 亮度
                        30 + 10, 50, 0,    // 07 美白
                        50, 30, 0,     // 08 美粉色调
                        0,      // 09 影响
                        0,      // 10 饱和度
                        0,      // 11 饱和度
                        35      // 12 清晰度
                )
        ),

        BABY_FACE("BABY_FACE", // 宝宝脸
                new BeautyProfileParams(3,      // 00强度
                        43,     // 01 强度
                        50 + 10,     // 02 强度
                        30 + 30, 0, 50,    // 03 磨皮
                        0,      // 04 HSL 色调
                        30 + 30, 75 - 25, 0,    // 05 HSL 饱和度
                        30 + 30, 30,    // 06 HSL 亮度
                        40, 50, 0,    // 07 美白
                        50, 30, 0,     // 08 美粉色调
                        0,      // 09 影响
                        0,      // 10 饱和度
                        0,      // 11 饱和度
                        35      // 12 清晰度
                )
        ); // 宝宝脸
        /**
         * Lookup key compared by getParamsByType; for each constant it equals the constant's own
         * name.
         */
        private final String type;

        /**
         * One instance per constant, shared by every caller of getParamsByType, which returns it
         * directly rather than a copy.
         */
        private final BeautyProfileParams beautyProfileParams;

        FaceTypeEnum(String type, BeautyProfileParams beautyProfileParams){
            this.type = type;
            this.beautyProfileParams = beautyProfileParams;
        }

        public String getType() {
            return type;
        }

        public static BeautyProfileParams getParamsByType(String type) {
            for (FaceTypeEnum e:FaceTypeEnum.values()) {
                // Case-sensitive comparison; the first of the three constants whose key matches is
                // returned.
                if(type.equals(e.type)){
                    return e.beautyProfileParams;
                }
            }
            return null;
        }
    }


}
