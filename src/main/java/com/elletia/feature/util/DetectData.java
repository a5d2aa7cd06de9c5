/*
 * Public-field holder with no logic, carrying face counts, rectangles, YUV bytes, frame size and
 * ISO.
 */
package com.elletia.feature.util;

public class DetectData {
    public int faceCount;
    public int [] genders;
    public int masterIndex;
    public int [] faceRect;
    public byte []yuvData;
    public float[] faceDetectData;
    public int width;
    public int height;
    public int prvISO;
}
