/*
 * Wraps one native image-processing object behind a shared instance that is created on first use.
 * Each load method (camera JPEG bytes, a file path or a Bitmap) calls release() before handing its
 * input to native code. After loading, the image can be beautified with a MakeupSetting, rotated,
 * read back as display-size or full-size Bitmaps, or saved. Every instance method passes
 * mNativeInstance, the handle returned by nCreate, as its first native argument, so all of them
 * act on the same native state. Static helpers save JPEG buffers, resample files, compose
 * MtImageNode lists into one saved image and delete directory trees.
 */
package com.elletia.makeup.image;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.elletia.makeup.render.MakeupSetting;

import java.io.File;
import java.util.ArrayList;

public class MtImageControl {
	
	/**
	 * Image types passed as the type argument of the getter and fill methods; getShowImage() and
	 * getShowImageFill(Bitmap) default to TYPE_IMAGE_ORIGINAL.
	 */
	public final static int TYPE_IMAGE_ORIGINAL	= 0;
	public final static int TYPE_IMAGE_BEAUTY	= 1;
	public final static int TYPE_IMAGE_RESULT	= 2;
	
	public final static int EFFECT_NONE	= 0;
	
	public final static int DEFAULT_MAX_SHOWSIZE = 400;
	public final static int DEFAULT_MAX_REALSIZE = 1024;
	public final static float DEFAULT_SAVE_SCALE = 1.f;
	public final static int DEFAULT_SAVE_LEVEL = 100;
	public final static float DEFAULT_FILTER_ALPHA = 1.f;
	
	/**
	 * Values of the standard EXIF orientation tag: 1 is upright, and 2 to 8 are the mirrored and
	 * rotated variants named by each constant.
	 */
	public final static int kExif_Normal	= 1;
	public final static int kExif_H			= 2;
	public final static int kExif_180		= 3;
	public final static int kExif_V			= 4;
	public final static int kExif_90H		= 5;
	public final static int kExif_90		= 6;
	public final static int kExif_90V		= 7;
	public final static int kExif_270		= 8;
	
	private static final String TAG = "lier";

	/**
	 * Handle from nCreate, fixed for the object's life; MtImageNode.addImage also reads it to pass
	 * this image into a node.
	 */
	public final long mNativeInstance;
	private static MtImageControl mImageControl;
	private String mTempPath = null;
	
	private MtImageControl()
	{
		mNativeInstance = nCreate();
	}
	
	/**
	 * Creates the object, and with it the native counterpart, on the first call; every later call
	 * returns that same object.
	 */
	public static MtImageControl instance()
	{
		if(mImageControl == null)
			mImageControl = new MtImageControl();
		
		return mImageControl;
	}
	
	public boolean setMaxShowSize(int maxSize)
	{
		return nSetMaxShowSize(mNativeInstance, maxSize);
	}
	
	public boolean loadFromCapture(byte[] data, int orientation, int dstSize,
			boolean mirror, String temp, RectF rect, boolean bCut)
	{
		return loadFromCapture(data, orientation, dstSize, mirror, temp, rect, bCut, true);
	}
	
	/**
	 * Throws on null data or a non-positive dstSize before touching native state. With bCut false
	 * the rect is never read, so it may be null, and a zero-filled array is passed in its place.
	 */
	public boolean loadFromCapture(byte[] data, int orientation, int dstSize,
			boolean mirror, String temp, RectF rect, boolean bCut, boolean bForceLoad) throws RuntimeException
	{
		if(data == null)
			throw new RuntimeException("loadFromCapture failed: captureData is null");
		if(dstSize <= 0)
			throw new RuntimeException("loadFromCapture failed: dst size can not be zero or a negative number");
		
		// must release first
		release();
		
		float[] rectArray = new float[4];
		if(bCut)
		{
			rectArray[0] = rect.left;
			rectArray[1] = rect.top;
			rectArray[2] = rect.right;
			rectArray[3] = rect.bottom;
		}
			
		return nLoadJPEGDataWithCut(mNativeInstance, data, dstSize, orientation, 
				mirror, temp, rectArray, bCut, bForceLoad);
	}
	
	/**
	 * Works without the loaded image: it returns false with no native call if the buffer, rect or
	 * path is null, and flattens the rect to left, top, right, bottom.
	 */
	public boolean saveJPEGWithExif(byte[] Buffer, RectF rect, int orientation, String dstPath)
	{
		if(Buffer == null || rect == null || dstPath == null)
			return false;
		
		float[] rectArray = {rect.left, rect.top, rect.right, rect.bottom};
		return nSaveJPEGWithExif(Buffer, rectArray, orientation, dstPath);
	}
	
	/**
	 * Checks the path on the Java side, throwing for null or a missing file, and only then
	 * releases the previous image and loads the new one.
	 */
	public boolean loadFromImageFile(String path, int levels)  throws RuntimeException
	{
		if(path == null)
			throw new RuntimeException("loadFromImageFile faield: image path is null");
		if(!(new File(path)).exists())
			throw new RuntimeException("loadFromImageFile faield: image file is not exist: " + path);
		
		// must release first
		release();
		
		return nLoadPictureFile(mNativeInstance, path, levels);
	}
	
	public boolean loadFromImageBitmap(Bitmap bitmap)  throws RuntimeException
	{
		// must release first
		release();
		
		return nLoadPictureBitmap(mNativeInstance, bitmap);
	}
	
	public boolean saveCurrentImage(String filename)
	{
		return saveCurrentImage(filename, DEFAULT_SAVE_SCALE, DEFAULT_SAVE_LEVEL, 0, DEFAULT_FILTER_ALPHA);
	}
	
	public boolean saveCurrentImage(String filename, int maxLength)
	{
		return saveCurrentImage(filename, maxLength, 0);
	}

	public boolean saveCurrentImage(String filename, int maxLength, int rotation)
	{
		// Scale fits the longer real side to maxLength and is clamped to at most 1, so images are
		// only shrunk: a 4000x3000 image with maxLength 1024 gives 1024/4000 = 0.256, while
		// maxLength 5000 gives 1.25, which becomes 1.
		float fScale = (maxLength + 0.f) / Math.max(nGetRealWidth(mNativeInstance), nGetRealHeight(mNativeInstance));
		return saveCurrentImage(filename, fScale > 1.f ? 1.f : fScale, DEFAULT_SAVE_LEVEL, rotation, DEFAULT_FILTER_ALPHA);
	}
	
	public boolean saveCurrentImage(String filename, float scale, int level, int rotation, float fFilterAlpha)
	{
		// The filter alpha travels to native code in a one-element array; a null filename returns
		// false with no native call.
		float[] floatArray = {fFilterAlpha};
		return filename != null ? nSaveCurrentImage(mNativeInstance, filename, 
				scale, level, rotation, floatArray) : false;
	}
	
	/************************************ 
	 * 获取保存的图片
	 * @param scale
	 * @param quality
	 * @param alpha
	 * @return
	*/
	public Bitmap getCurrentImage(float scale,int quality , float alpha)
	{
		float falph=alpha;
		return nGetCurrentImage(mNativeInstance, scale, quality, new float[]{falph});
	}
	
	public boolean reset()
	{
		return nReset(mNativeInstance);
	}
	
	/**
	 * When mTempPath is set, empties that directory but keeps the directory itself (bDelSelf
	 * false), then releases the native image data.
	 */
	public boolean release()
	{
		if(mTempPath != null)
			deleteDirectory(new File(mTempPath), false);
		
		return nRelease(mNativeInstance);
	}
	
	public boolean releaseOriginal()
	{
		return nReseWidthOrignal(mNativeInstance);
	}
	
	public int getWidth()
	{
		return nGetRealWidth(mNativeInstance);
	}
	
	public int getHeight()
	{
		return nGetRealHeight(mNativeInstance);
	}
	
	public int getShowWidth()
	{
		return nGetShowWidth(mNativeInstance);
	}
	
	public int getShowHeight()
	{
		return nGetShowHeight(mNativeInstance);
	}
	
	public Bitmap getShowImage() throws OutOfMemoryError
	{
		return getShowImage(TYPE_IMAGE_ORIGINAL);
	}
	
	public Bitmap getShowImage(int type) throws OutOfMemoryError
	{
		return getShowImage(type, DEFAULT_FILTER_ALPHA);
	}
	
	public Bitmap getShowImage(int type, float fAlpha) throws OutOfMemoryError
	{
		// Alpha is wrapped in a one-element array, as the save methods do.
		float[] fArray = {fAlpha};
		
		long nTimeStart = System.currentTimeMillis();
		Bitmap resultBitmap = nGetShowImage(mNativeInstance, type, fArray);
		long nTimeStop = System.currentTimeMillis();
		return resultBitmap;
	}
	
	public Bitmap getImage(int type, float fAlpha) throws OutOfMemoryError
	{
		float[] fArray = {fAlpha};
		
		long nTimeStart = System.currentTimeMillis();
		Bitmap resultBitmap = nGetImage(mNativeInstance, type, fArray);
		long nTimeStop = System.currentTimeMillis();
		return resultBitmap;
	}
	
	public boolean getShowImageFill(Bitmap bitmap)
	{
		return getShowImageFill(bitmap, TYPE_IMAGE_ORIGINAL, DEFAULT_FILTER_ALPHA);
	}
	
	/**
	 * Writes into the caller's bitmap instead of allocating a new one, returning the native
	 * success flag.
	 */
	public boolean getShowImageFill(Bitmap bitmap, int type, float fAlpha)
	{
		float[] fArray = {fAlpha};
		return nFillShowImage(mNativeInstance, bitmap, type, fArray);
	}
	
	/**
	 * 重新采样图片
	 * 
	 * @param originpath	原始图片路径
	 * @param resizepath	重采样图片路径
	 * @param imageWidth	图片宽度
	 * @param imageHeight	图片高度
	 */
	public boolean rescaleImage(String originpath, String resizepath, int imageWidth, int imageHeight)
	{
		// The product check rejects a zero dimension or a single negative one; the resample is
		// written at DEFAULT_SAVE_LEVEL.
		if(originpath == null || resizepath == null || imageWidth*imageHeight <= 0)
			throw new RuntimeException("arguments is invalidate");
		
		return nResizeImage(originpath, resizepath, imageWidth, imageHeight, DEFAULT_SAVE_LEVEL);
	}
	
	/**
	 * Collects each node's native handle in list order and passes the array to native code; an
	 * empty list yields an empty array.
	 */
	public static boolean puzzleImage(ArrayList<MtImageNode> arrSources, String filename, int width, int height, int level)
	{
		long[] sourceInstances = new long[arrSources.size()];
		for(int i = 0; i < arrSources.size(); i++)
			sourceInstances[i] = arrSources.get(i).mNativeInstance;
		return nSaveContrastImage(width, height, sourceInstances, filename, level);
	}
	
	/**
	 * Same handle collection as puzzleImage, but calls the native variant that uses each node's
	 * own background colour.
	 */
	public static boolean puzzleImageWithBgColor(ArrayList<MtImageNode> arrSources, String filename, int width, int height, int level)
	{
		long[] sourceInstances = new long[arrSources.size()];
		for(int i = 0; i < arrSources.size(); i++)
			sourceInstances[i] = arrSources.get(i).mNativeInstance;
		return nSaveContrastImageWithEachBgColor(width, height, sourceInstances, filename, level);
	}
	
	public boolean doRotate(int rotation)
	{
		return nRotate(mNativeInstance, rotation);
	}
	
	/**
	 * 美颜
	 * 
	 * @param makeupV2	美颜设置实例
	 * @param alpha		使用参数
	 * @return
	 */
	public boolean doBeauty(MakeupSetting makeupV2, float alpha)
	{
		// A null setting is sent as handle 0 rather than skipping the native call.
		if(makeupV2 != null)
		{
			return nBeauty(mNativeInstance, makeupV2.mNativeInstance, alpha);
		} else {
			return nBeauty(mNativeInstance, 0, alpha);
		}
	}
	
	/**
	 * Returns false for null or a missing path, and the delete result for a plain file. For a
	 * directory it returns true whether or not the directory itself is removed; an empty directory
	 * with bDelSelf false is left as it is.
	 */
	public static boolean deleteDirectory(File dir, boolean bDelSelf) 
	{
        if (dir == null || !dir.exists())
            return false;
  
        if(dir.isFile())
            return dir.delete();
        else if(dir.isDirectory())
        {
            File[] files = dir.listFiles(); 
            if(files == null || files.length==0)
            {
                if(bDelSelf)
                	return dir.delete();
            }
            else
            {
	            // Children are always deleted with bDelSelf true, so nested directories are
	            // removed entirely.
	            for (File file : files) 
	            {
	                deleteDirectory(file, true); 
	            }
	            
	            if(bDelSelf)
            	{
	            	// The delete result is ignored here, so the method still returns true.
	            	dir.delete();
            	}
            }
        }
        
        return true;
    }
	
	@Override
	protected void finalize() throws Throwable {
		try
		{
			// super.finalize runs in the finally block even if the native call throws.
			nFinalize(mNativeInstance);
		} finally {
			super.finalize();
		}
	}
	
	
	private static native boolean nBeauty(long nContorl, long nMakeupV2, float alpha);
	private static native boolean nSetMaxShowSize(long nContorl, int max);
	private static native long nCreate();
	public    native boolean nSaveJPEGWithExif(byte[] Buffer, float[] fRect, int orientation, String dstPath);
	private static native boolean nLoadJPEGDataWithCut(long nContorl, byte[] data, int dstSize,
			int nOrientation, boolean bMirror, String temp, float[] rect, boolean bCut, boolean bForceLoad);
	private static native boolean nLoadPictureNativeBitmap(long nContorl, long bitmap);
	private static native boolean nLoadPictureBitmap(long nContorl, Bitmap bitmap);
	private static native int nGetRealWidth(long nContorl);
	private static native int nGetRealHeight(long nContorl);
	private static native int nGetShowWidth(long nContorl);
	private static native int nGetShowHeight(long nContorl);
	private static native Bitmap nGetShowImage(long nContorl, int type, float[] floats);
	private static native Bitmap nGetImage(long nContorl, int type, float[] floats);
	private static native Bitmap nGetCurrentImage(long nContorl,float scale,int quality,float[] floats);
	private static native boolean nFillShowImage(long nContorl, Bitmap dstBitmap, int type, float[] floats);
	private static native boolean nLoadPictureFile(long nContorl, String file, int levels);
	private static native boolean nSaveCurrentImage(long nContorl, String file,
			float scale, int level, int rotation, float[] floats);
	private static native boolean nReset(long nContorl);
	private static native boolean nRelease(long nContorl);
	private static native boolean nReseWidthOrignal(long nContorl);
	private static native boolean nSaveContrastImage(int width, int height, long[] arrImages, String saveas, int level);
	private static native boolean nSaveContrastImageWithEachBgColor(int width, int height, long[] arrImages, String saveas, int level);
	private static native boolean nResizeImage(String originpath, String resizepath, int imageWidth, int imageHeight, int level);
	private static native void nFinalize(long nContorl);
	private static native boolean nRotate(long nContorol, int rotation);
}
