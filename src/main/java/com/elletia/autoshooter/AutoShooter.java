/*
 * Wraps one native burst-shot judging instance behind a handle. The constructor gets the handle
 * from nativeInit, and prepare, updateGyro and process each pass it through to the matching native
 * call. collect and finalize both free the handle and set it back to 0, so whichever runs second
 * skips the release.
 */
package com.elletia.autoshooter;

public class AutoShooter {
/*******************************************************************************
* 函数名称: nativeInit
* 功能描述: 模型初始化
* 注意事项: 使用其它API前必须先调用。
******************************************************************************/
    public native long       nativeInit();

/*******************************************************************************
* 函数名称: nativePrepare
* 功能描述: 连拍前调用，32帧拍完后也需要调用
* 输入参数: nativeHandle初始化返回的句柄
******************************************************************************/
    public native void       nativePrepare(long nativeHandle);

/*******************************************************************************
* 函数名称: nativeUpdateGyro
* 功能描述: 连拍过程中或者连拍开始的时候，push陀螺仪数据进去
* 输入参数: nativeHandle——初始化返回的句柄
*           gyroArray——陀螺仪，三个float元素表示x、y、z三个方向
*           createTimestamp——时间戳，用android的SystemClock.elapsedRealtimeNanos()
******************************************************************************/
    public native void       nativeUpdateGyro(long nativeHandle, float[] gyroArray,long createTimestamp);

/*******************************************************************************
* 函数名称: nativeProcess，断言是否应该拍照
* 功能描述: 跟踪特征点，满足条件返回true
* 输入参数: nativeHandle——初始化返回的句柄
*           w——Y图像w
*           h——Y图像h
*           stride——行对齐padding
*           yPtr——Y图像
*           createTimestamp——yuv创建的时间
*           gyroArray——陀螺仪
*           flag——IMAGE_FORMAT_NV12 = 0, IMAGE_FORMAT_NV21 = 1
******************************************************************************/
    public native boolean    nativeProcess(long nativeHandle,int w,int h, int stride, int yPtr,long createTimestamp, float[] gyroArray, int flag);

/*******************************************************************************
* 函数名称: Collect
* 功能描述: 释放初始化返回的句柄
* 输入参数: nativeHandle——初始化返回的句柄
******************************************************************************/
    public native void       Collect(long nativeHandle);


    static
    {
        // Loaded in the static block so the library is present before the constructor makes the
        // first native call, nativeInit.
        System.loadLibrary("mtAutoShooter");
    }

    /**
     * 0 marks "no live handle": collect and finalize test it before freeing, and the wrappers pass
     * it on unchecked.
     */
    private long nativeInstance=0;

    public AutoShooter()
    {
        // The returned handle is stored as-is; no check is made here for a failed init.
        nativeInstance = nativeInit();
    }

    public void prepare()
    {
        nativePrepare(nativeInstance);
    }

    public void updateGyro(float[] fs,long timestamp)
    {
        nativeUpdateGyro(nativeInstance,fs,timestamp);
    }

    public boolean process(int w,int h, int stride, int yPtr,float[] fs,long timestamp, int flag)
    {
        // The wrapper takes the gyro array before the timestamp, but the native call expects the
        // timestamp first, so the two are swapped here on purpose.
        return nativeProcess(nativeInstance, w, h, stride, yPtr, timestamp, fs, flag);
    }

    public void collect()
    {
        // The guard makes collect safe to call more than once: after the first call the handle is
        // 0 and Collect is not reached again.
        if( nativeInstance!=0 ) {
            Collect(nativeInstance);
            nativeInstance=0;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Object.finalize does nothing, so calling it first changes nothing; the release below
        // still runs for instances that were never collected.
        super.finalize();
        if( nativeInstance!=0 ) {
            Collect(nativeInstance);
            nativeInstance=0;
        }
    }
}
