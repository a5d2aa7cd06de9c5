/*
 * Holds fixed size tables for each capture mode. Each enum entry pairs an aspect ratio with a
 * preview buffer size, a still image size, a thumbnail size and a rectangle where the preview is
 * placed. Most mode classes add a companion getAspectRatioInfo that maps a ratio and a camera
 * facing to one entry, with an extra hd or flash flag in two modes. That lookup throws
 * IllegalArgumentException for any ratio the mode has no entry for. Nothing is computed: every
 * value is a literal, and only IntentVideo.Front has properties that can be reassigned.
 */
package com.elletia.camera.type

import android.graphics.Rect
import android.util.Size
import com.elletia.library.mcamera.facing.CameraFacing

/**
 * Every table entry has this shape. Sizes are written long side first (for example 1920 by 960),
 * while the previewArea rectangles are taller than wide, so the two use opposite orientations.
 */
interface AspectRatioInfo {
    val aspectRatio: AspectRatio
    val previewSize: Size
    /**
     * Always one of the companion rectangles below. They lie in a space 1080 wide, except the
     * movie 16:9 one, which extends past both sides.
     */
    val previewArea: Rect
    /**
     * Stays Size(0, 0) in the Panorama, SlowMotion, TimeLapse, Video and IntentVideo tables, where
     * the constructor default is left in place.
     */
    val imageSize: Size
    /**
     * Every 18:9 entry leaves this at its Size(0, 0) default. Where a thumbnail is given, 4:3 and
     * movie 16:9 entries use 320 by 240 and 1:1 entries use 240 by 240.
     */
    val thumbnailSize: Size

    /**
     * Every entry that names one of these constants shares the same Rect instance.
     * android.graphics.Rect has public mutable fields, so changing a rectangle read from any entry
     * changes it for all entries and modes using that constant.
     */
    companion object {
        /**
         * This area is 1440 wide (from -180 to 1260) and 1920 tall, a 3:4 shape centred on x = 540
         * like the 1080-wide areas. It therefore reaches 180 past each side of the 0 to 1080 span,
         * and only the Movie 16:9 entries use it.
         */
        val PREVIEW_AREA_MOVIE_16_9 = Rect(-180, 0, 1260, 1920)
        /**
         * 1080 by 2160, a 1:2 area for the 18:9 entries.
         */
        val PREVIEW_AREA_18_9 = Rect(0, 0, 1080, 2160)
        /**
         * 1080 by 1920, used by the 16:9 entries of the video-style modes.
         */
        val PREVIEW_AREA_16_9 = Rect(0, 0, 1080, 1920)
        /**
         * 1080 by 1440, a 3:4 area starting at the top.
         */
        val PREVIEW_AREA_4_3 = Rect(0, 0, 1080, 1440)
        /**
         * 1080 by 1080 square starting 180 down, so it ends at y = 1260.
         */
        val PREVIEW_AREA_1_1 = Rect(0, 180, 1080, 1260)
        /**
         * 762 by 762 square (921 - 159 and 1167 - 405), centred on x = 540 and y = 786. Only the
         * Movie 1:1 entries use it.
         */
        val PREVIEW_AREA_MOVIE_GIF_1_1 = Rect(159, 405, 921, 1167)
    }

    /**
     * Tables for the classic photo mode, split by facing and by hd. The lookup below chooses among
     * the four enums.
     */
    class Classic {

        /**
         * Back camera with hd on. For 18:9 and 4:3, these image sizes are twice Back's in both
         * width and height (8000 by 4000 against 4000 by 2000).
         */
        enum class BackHd constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * previewArea is passed by name so that thumbnailSize keeps its Size(0, 0) default.
             * The 4:3 and 1:1 entries give all five values in order.
             */
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(8000, 4000), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(8000, 6000), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(6000, 6000), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        /**
         * Back camera without hd. NightShot.Back and Party.BackFlashCapture repeat these exact
         * numbers as separate entries, so editing one table leaves the others unchanged.
         */
        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(4000, 2000), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(4000, 3000), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(2952, 2952), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        /**
         * Front camera with hd. Its 18:9 and 4:3 image widths are twice Front's (6560 against
         * 3280).
         */
        enum class FrontHd constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(6560, 3280), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(6560, 4928), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(4928, 4928), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        /**
         * Front camera without hd. IntentPhoto.Front.RATIO_4_3 repeats the same 3280 by 2464 image
         * size.
         */
        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(3280, 1640), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(3280, 2464), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(2440, 2440), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        companion object {
            /**
             * Selection checks the ratio first, then facing, then hd. Only FRONT picks a front
             * table, so BACK and any other facing value get a back table. Example: RATIO_4_3,
             * FRONT, hd = true returns FrontHd.RATIO_4_3 with a 6560 by 4928 image, while the same
             * call with hd = false returns Front.RATIO_4_3 at 3280 by 2464.
             */
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing, hd: Boolean): AspectRatioInfo {
                return if (aspectRatio == AspectRatio.RATIO_18_9) {
                    if (cameraFacing == CameraFacing.FRONT) {
                        if (hd) {
                            FrontHd.RATIO_18_9
                        } else {
                            Front.RATIO_18_9
                        }
                    } else {
                        if (hd) {
                            BackHd.RATIO_18_9
                        } else {
                            Back.RATIO_18_9
                        }
                    }
                } else if (aspectRatio == AspectRatio.RATIO_4_3) {
                    if (cameraFacing == CameraFacing.FRONT) {
                        if (hd) {
                            FrontHd.RATIO_4_3
                        } else {
                            Front.RATIO_4_3
                        }
                    } else {
                        if (hd) {
                            BackHd.RATIO_4_3
                        } else {
                            Back.RATIO_4_3
                        }
                    }
                } else if (aspectRatio == AspectRatio.RATIO_1_1) {
                    if (cameraFacing == CameraFacing.FRONT) {
                        if (hd) {
                            FrontHd.RATIO_1_1
                        } else {
                            Front.RATIO_1_1
                        }
                    } else {
                        if (hd) {
                            BackHd.RATIO_1_1
                        } else {
                            Back.RATIO_1_1
                        }
                    }
                } else {
                    // Any ratio other than 18:9, 4:3 and 1:1, such as RATIO_16_9, ends here before
                    // facing is checked. The message still names both arguments.
                    throw IllegalArgumentException(
                        "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                    )
                }
            }

        }


    }

    /**
     * Night shot has a single back-camera enum with the same three ratios as Classic.
     */
    class NightShot {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(4000, 2000), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(4000, 3000), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(2952, 2952), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        companion object {
            // Night shot only uses the back camera, so the facing is ignored here
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                // Anything other than 18:9, 4:3 or 1:1, such as 16:9, throws. cameraFacing is used
                // only in that message.
                return when (aspectRatio) {
                    AspectRatio.RATIO_18_9 -> NightShot.Back.RATIO_18_9
                    AspectRatio.RATIO_4_3 -> NightShot.Back.RATIO_4_3
                    AspectRatio.RATIO_1_1 -> NightShot.Back.RATIO_1_1
                    else -> throw IllegalArgumentException(
                        "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                    )
                }
            }
        }
    }

    /**
     * Movie tables cover 16:9, 4:3 and 1:1, with no 18:9. The constructor has no default for
     * thumbnailSize, so every entry must supply it.
     */
    class Movie {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size,
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * This 16:9 entry uses a 4:3 preview buffer (1440 by 1080) with a 16:9 image (4000 by
             * 2250, since 4000 × 9 / 16 = 2250). It places the preview in the wider
             * PREVIEW_AREA_MOVIE_16_9.
             */
            RATIO_16_9(AspectRatio.RATIO_16_9,Size(1440, 1080), Size(4000, 2250), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_MOVIE_16_9),
            RATIO_4_3(AspectRatio.RATIO_4_3,  Size(1440, 1080), Size(4000, 3000), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            /**
             * Unlike the photo 1:1 entries, the image size here equals the 1080 by 1080 preview
             * size.
             */
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(1080, 1080), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_MOVIE_GIF_1_1)
        }

        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size,
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * The front 16:9 image keeps the same 3280 width as the front 4:3 entry.
             */
            RATIO_16_9(AspectRatio.RATIO_16_9,Size(1440, 1080), Size(3280, 1846), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_MOVIE_16_9),
            RATIO_4_3(AspectRatio.RATIO_4_3,  Size(1440, 1080), Size(3280, 2464), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(1080, 1080), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_MOVIE_GIF_1_1)
        }

        companion object {

            /**
             * Follows Classic's ratio-then-facing pattern without an hd flag: FRONT selects Front
             * and any other facing selects Back. RATIO_18_9 falls to the else branch and throws.
             */
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                return when (aspectRatio) {
                    AspectRatio.RATIO_16_9 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_16_9
                        } else {
                            Back.RATIO_16_9
                        }
                    }
                    AspectRatio.RATIO_4_3 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_4_3
                        } else {
                            Back.RATIO_4_3
                        }
                    }
                    AspectRatio.RATIO_1_1 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_1_1
                        } else {
                            Back.RATIO_1_1
                        }
                    }
                    else -> {
                        throw IllegalArgumentException(
                            "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                        )
                    }
                }
            }

        }
    }

    /**
     * Party mode has three tables: a plain back table, a back table for flash capture, and a front
     * table holding only 4:3.
     */
    class Party {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * Plain back image sizes here are 3264 wide for 18:9 and 4:3, against 4000 in the
             * flash capture entries.
             */
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(3264, 1632), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(3264, 2448), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(2440, 2440), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        /**
         * These numbers match Classic.Back entry for entry.
         */
        enum class BackFlashCapture constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_18_9(AspectRatio.RATIO_18_9, Size(1920, 960), Size(4000, 2000), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(4000, 3000), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(2952, 2952), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1)
        }

        /**
         * Only RATIO_4_3 exists here, so front requests at 18:9 and 1:1 must throw. thumbnailSize
         * has no default, so the single entry gives all five values.
         */
        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size,
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * Same 3264 by 2448 image as Party.Back.RATIO_4_3.
             */
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(3264, 2448), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
        }

        companion object {

            // flashFlag selects the flash-capture sizes for the back camera
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing, flashFlag: Boolean = false): AspectRatioInfo {
                // Facing tests differ by ratio. 18:9 and 1:1 accept only BACK and throw otherwise,
                // while 4:3 sends FRONT to Front and every other value to the back tables.
                // flashFlag matters only on back paths, so a FRONT 4:3 call returns
                // Front.RATIO_4_3 whatever the flag. Example: RATIO_1_1, BACK, flashFlag = true
                // gives BackFlashCapture.RATIO_1_1 at 2952 by 2952, and the default false gives
                // Back.RATIO_1_1 at 2440 by 2440.
                return when (aspectRatio) {
                    AspectRatio.RATIO_18_9 -> {
                        if (cameraFacing == CameraFacing.BACK) {
                            if (flashFlag) {
                                BackFlashCapture.RATIO_18_9
                            } else {
                                Back.RATIO_18_9
                            }
                        } else {
                            // A FRONT 18:9 request ends here, as does any facing value other than
                            // BACK.
                            throw IllegalArgumentException(
                                "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                            )
                        }
                    }
                    AspectRatio.RATIO_4_3 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_4_3
                        } else {
                            if (flashFlag) {
                                BackFlashCapture.RATIO_4_3
                            } else {
                                Back.RATIO_4_3
                            }
                        }
                    }
                    AspectRatio.RATIO_1_1 -> {
                        if (cameraFacing == CameraFacing.BACK) {
                            if (flashFlag) {
                                BackFlashCapture.RATIO_1_1
                            } else {
                                Back.RATIO_1_1
                            }
                        } else {
                            throw IllegalArgumentException(
                                "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                            )
                        }
                    }
                    else -> {
                        // 16:9 and any other ratio without a Party table end here.
                        throw IllegalArgumentException(
                            "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                        )
                    }
                }
            }
        }
    }

    /**
     * Panorama has a single back-camera 16:9 entry.
     */
    class Panorama {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * Only the preview size and area are set; imageSize and thumbnailSize stay Size(0, 0).
             */
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9),
        }

        companion object {

            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                // Returns Back.RATIO_16_9 for any facing, FRONT included, and throws for every
                // other ratio.
                return when (aspectRatio) {
                    AspectRatio.RATIO_16_9 -> {
                        Back.RATIO_16_9
                    }
                    else -> {
                        throw IllegalArgumentException(
                            "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                        )
                    }
                }
            }

        }
    }

    /**
     * Slow motion tables cover 4:3 and 16:9, with smaller front preview sizes.
     */
    class SlowMotion {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9)
        }

        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * Front previews are 1280 wide (1280 by 960 and 1280 by 720), against 1440 and 1920 on
             * the back. The semicolon after the last entry is optional because the enum declares
             * no members.
             */
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1280, 960), previewArea = AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1280, 720), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9);
        }

        companion object {

            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                // FRONT picks Front and every other facing picks Back; 18:9 and 1:1 throw.
                return when (aspectRatio) {
                    AspectRatio.RATIO_16_9 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_16_9
                        } else {
                            Back.RATIO_16_9
                        }
                    }
                    AspectRatio.RATIO_4_3 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_4_3
                        } else {
                            Back.RATIO_4_3
                        }
                    }
                    else -> {
                        throw IllegalArgumentException(
                            "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                        )
                    }
                }
            }

        }
    }

    /**
     * Time-lapse covers 16:9 only. Front and back hold identical values in separate enums, so a
     * change to one must be repeated in the other to keep them equal.
     */
    class TimeLapse {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9)
        }

        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9)
        }

        companion object {

            /**
             * Same facing rule as SlowMotion; any ratio other than 16:9 throws.
             */
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                return when (aspectRatio) {
                    AspectRatio.RATIO_16_9 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_16_9
                        } else {
                            Back.RATIO_16_9
                        }
                    }
                    else -> {
                        throw IllegalArgumentException(
                            "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                        )
                    }
                }
            }

        }
    }

    /**
     * Tuning has one Common enum that serves every facing.
     */
    class Tuning {

        enum class Common constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * The 18:9 image size equals the preview size (1920 by 960), while 4:3 and 1:1 use
             * 4032 by 3024 and 2976 by 2976.
             */
            RATIO_18_9(AspectRatio.RATIO_18_9,Size(1920, 960), Size(1920, 960), previewArea = AspectRatioInfo.PREVIEW_AREA_18_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), Size(4032, 3024), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_1_1(AspectRatio.RATIO_1_1, Size(1080, 1080), Size(2976, 2976), Size(240, 240), AspectRatioInfo.PREVIEW_AREA_1_1);
        }

        companion object {

            // Tuning uses the same sizes for every camera facing
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                // Anything outside 18:9, 4:3 and 1:1 throws.
                return when (aspectRatio) {
                    AspectRatio.RATIO_18_9 -> Common.RATIO_18_9
                    AspectRatio.RATIO_4_3 -> Common.RATIO_4_3
                    AspectRatio.RATIO_1_1 -> Common.RATIO_1_1
                    else -> throw IllegalArgumentException(
                        "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                    )
                }
            }
        }
    }

    /**
     * Video tables cover 16:9 and 4:3, with identical numbers for front and back.
     */
    class Video {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9),
            /**
             * This 4:3 preview is 1920 by 1440, larger than the 1440 by 1080 used by the other 4:3
             * entries.
             */
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1920, 1440), previewArea = AspectRatioInfo.PREVIEW_AREA_4_3)
        }

        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9),
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1920, 1440), previewArea = AspectRatioInfo.PREVIEW_AREA_4_3),
        }

        companion object {

            /**
             * FRONT picks Front and any other facing picks Back; 18:9 and 1:1 throw.
             */
            fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
                return when (aspectRatio) {
                    AspectRatio.RATIO_16_9 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_16_9
                        } else {
                            Back.RATIO_16_9
                        }
                    }
                    AspectRatio.RATIO_4_3 -> {
                        if (cameraFacing == CameraFacing.FRONT) {
                            Front.RATIO_4_3
                        } else {
                            Back.RATIO_4_3
                        }
                    }
                    else -> {
                        throw IllegalArgumentException(
                            "Illegal arguments: aspectRatio = $aspectRatio; cameraFacing = $cameraFacing"
                        )
                    }
                }
            }

        }
    }

    /**
     * IntentPhoto has one 4:3 entry per facing. This class declares only the enums and no
     * companion lookup.
     */
    class IntentPhoto {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size,
            override val previewArea: Rect
        ) : AspectRatioInfo {

            /**
             * Same 4000 by 3000 image as Classic.Back.RATIO_4_3.
             */
            RATIO_4_3(AspectRatio.RATIO_4_3,  Size(1440, 1080), Size(4000, 3000), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3)

        }

        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size,
            override val thumbnailSize: Size,
            override val previewArea: Rect
        ) : AspectRatioInfo {

            RATIO_4_3(AspectRatio.RATIO_4_3,  Size(1440, 1080), Size(3280, 2464), Size(320, 240), AspectRatioInfo.PREVIEW_AREA_4_3);

        }
    }

    /**
     * IntentVideo tables cover 4:3 and 16:9. As with IntentPhoto, there is no companion lookup in
     * this class.
     */
    class IntentVideo {

        enum class Back constructor(
            override val aspectRatio: AspectRatio,
            override val previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override val previewArea: Rect
        ) : AspectRatioInfo {
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_4_3),
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9)
        }

        // Preview size and area of the front camera can be replaced at runtime
        enum class Front constructor(
            override val aspectRatio: AspectRatio,
            override var previewSize: Size,
            override val imageSize: Size = Size(0, 0),
            override val thumbnailSize: Size = Size(0, 0),
            override var previewArea: Rect
        ) : AspectRatioInfo {
            /**
             * Kotlin lets a var override the interface's val. Because each enum entry is one
             * shared instance, assigning previewSize or previewArea here changes what every holder
             * of the entry reads for the rest of the process. Assigning a new Rect leaves the
             * shared companion constant alone, but mutating the current Rect changes it
             * everywhere.
             */
            RATIO_4_3(AspectRatio.RATIO_4_3, Size(1440, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_4_3),
            /**
             * This entry starts with the same values as Back.RATIO_16_9, and they stay equal only
             * until one of its properties is reassigned.
             */
            RATIO_16_9(AspectRatio.RATIO_16_9, Size(1920, 1080), previewArea = AspectRatioInfo.PREVIEW_AREA_16_9)
        }
    }
}
