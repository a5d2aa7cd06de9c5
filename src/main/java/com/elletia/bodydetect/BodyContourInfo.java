package com.elletia.bodydetect;

/**
 * The meaning of each field depends on detectorType.
 */
public class BodyContourInfo
{
   /**
    * Body contour width
    * It must be smaller than or equal to the input image width
    */
   public int     width = 0;
   /**
    * Body contour height
    * It must be smaller than or equal to the input image height
    */
   public int     height = 0;
   /**
    * Which detector
    * 0: LipsContour in matrix diagram
    * 1: BodyContour Advance
    */
   public int     detectorType = 0;
   /**
    * Detected person Num, ought to set to only one in current version
    */
   public int     bodyNum = 0;
   /**
    * Body contour box
    * Contains the consecutive coordinate value
    * format of [left-top_x left-top_y right-bottom_x right-bottom_y]
    */
   public float[] bodyContourBox = null;
   /**
    * Body contour point
    * When in matrix detector type: a sequence of 1 and 0, 1 means contour point, 0 means
    * not a contour point. Body contour mask image can be reconstructed according to body
    * contour point and its size, which is width * height.;
    * When in advance detector type:  contains the consecutive coordinate value
    * format of [x1 y1 x2 y2 ... xn yn]
    */
   public float[] bodyContourPoint = null;
};
