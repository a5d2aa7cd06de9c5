package com.elletia.bodydetect;

/**
 * bodyPoints holds 17 points as x,y pairs, which is 34 floats. pointScores holds one score for
 * each of those 17 points.
 */
public class BodyInfo
{
    /**
     * 图像宽度(总是等于源图像宽度)
     * 它总是等于原始的图像宽度
     */
    public int    width = 0;
    /**
     * 图像高度(总是等于源图像高度)
     * 它总是等于原始的图像高度
     */
    public int    height = 0;
    /**
     * 身体点数(比如人数)
     * 当前版本只支持包含一个人体
     */
    public int    bodyNum = 0;
    /**
     * 人体关键点坐标
     * 包含坐标值,每两个数字表示一点(x,y)，第一个点为鼻子，以此编号到右耳朵
     * [x1,y1,x2,y2,x3,y3, ... ,x17,y17]
     */
    public float[] bodyPoints = null;
    /**
     * 人体关键点坐标置信度
     * 17个人体关键点，每个量化到0-1，表示点识别的可信程度
     */
    public float[] pointScores = null;

}
