/*
 * Holds a material's watermark settings: an image path, a rectangle, a mix color, an opacity and a
 * placement code. It makes no native calls. Getters and setters read and write the fields
 * directly, and the arrays are kept by reference, not copied.
 */
package com.elletia.makeup.parse;

public class MakeupWatermark {

    /**
     * Placement codes stored in Position. Where a code has a comment, the comment gives its screen
     * placement.
     */
    public static final int POSITION_NORMAL = 0;  //水印显示在底部中间
    public static final int POSITION_ALIGN_LEFT_TOP = 1;   //水印显示在屏幕左上角
    public static final int POSITION_ALIGN_RIGHT_TOP = 2;  //水印显示在屏幕右上角
    public static final int POSITION_ALIGN_LEFT_BOTTOM = 3;  //水印显示在左下角
    public static final int POSITION_ALIGN_RIGHT_BOTTOM = 4;  //水印显示在右下角
    public static final int POSITION_ALIGN_MIDDLE_TOP = 5;    //水印显在在顶部中间
    public static final int POSITION_ALIGN_MIDDLE_BOTTOM = 6;  //水印显在底部中间
    public static final int POSITION_OVERSPREAD = 7;   //平铺显示
    public static final int POSITION_OVERSPREAD_ROTATE = 8;  //旋转平铺
    public static final int POSITION_ALIGN_IN_CENTER = 9;  //图片内显示在正中间
    public static final int POSITION_ALIGN_OUT_CENTER = 10;
    
    /**
     * After the no-arg constructor, path, rect and mixColor stay null, opacity is 0 and the
     * position is left-bottom.
     */
    private String Path = null;
    private int[] Rect = null;
    private float[] MixColor = null;
    private float Opcity = 0;
    private int Position = POSITION_ALIGN_LEFT_BOTTOM;
    
    /**
     * Both constructors are package-private, so code outside this package cannot call them
     * directly.
     */
    MakeupWatermark()
    {
    	
    }
    
    /**
     * The argument order differs from the field order: opacity comes before position, and rect
     * comes before mixColor.
     */
    MakeupWatermark(String path, float opacity, int position, int[] rect, float[] mixColor)
    {
    	this.Path = path;
    	this.Rect = rect;
    	this.MixColor = mixColor;
    	this.Opcity = opacity;
    	this.Position = position;
    }
    
    public void setPath(String path) {
        this.Path = path;
    }
    public String getPath() {
        return Path;
    }

    public void setRect(int[] rect) {
        // The caller's array is stored as is, so later changes to it change this watermark.
        Rect = rect;
    }
    public int[] getRect() {
    	return Rect;
    }

    public void setMixColor(float[] mixColor) {
        MixColor = mixColor;
    }
    public float[] getMixColor() {
        return MixColor;
    }

    public void setOpcity(float opcity) {
        Opcity= opcity;
    }
    public float getOpcity()
    {
        return Opcity;
    }
    
    public void setPosition(int position) {
        Position = position;
    }
    public int getPosition()
    {
        return Position;
    }
}
