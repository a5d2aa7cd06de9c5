package com.elletia.bodydetect;

/**
 * Model setup is static native and takes no instance, while nativeRelease runs on the instance.
 */
public class BodyDetectorJNI
{
    static
    {
        System.loadLibrary("BodyTrackJNI");
    }

    /**
     * 输入模型初始化函数
     * api    :OpenGL ES版本
     * model_path :模型路径
     */
    private static native void nativeInitBodyTrack(int api,String model_path);
    /**
     * 调用函数释放相关资源
     */
    private native void nativeRelease();

    /**
     *  输入跟踪的图片数据
     *  @param data:图像数据
     *  @param w:图像宽度
     *  @param h:图像高度
     *  @param matrixformat:图像格式
     *  @param fov:相机fov
     *  @param surfaceRotation:图像方向
     *  @return 返回跟踪得到的数据
     */
    private native BodyInfo nativeBodyTrack(byte[] data, int w,int h,int matrixformat,float fov,int surfaceRotation);

    /**
     * 初始化模型
     */
    public void init(int api,String path)
    {
        // Must run before bodyTracking.
        nativeInitBodyTrack(api,path);
    }

    /**
     * 跟踪图像中的人体
     */
    public BodyInfo bodyTracking(byte[] data, int w,int h,int matrixformat,float fov,int surfaceRotation)
    {
        return nativeBodyTrack(data,w,h,matrixformat,fov,surfaceRotation);
    }

    public void release()
    {
        nativeRelease();
    }



}
