/*
 * Static entry points that obtain native material handles, either by parsing a material file and
 * JSON or from built-in face presets. Each handle is wrapped in a MakeupData through its handle
 * constructor, which loads the initial cached values. The parse path fills in missing arguments
 * and then stamps the group and ID on the result. The no-argument preset methods supply fixed
 * strengths.
 */
package com.elletia.makeup.parse;

/**
 * 提供给APP层的素材JSON流解析接口
 *
 */
public class MakeupDataHelper {
	
	/**
	 * Values for the backgroundType argument. The doc comment below maps 0 to an image, 1 to a
	 * video and -1 to no background.
	 */
	public static final int BG_TYPE_INVALIDATE = -1;
	public static final int BG_TYPE_IMAGE = 0;
	public static final int BG_TYPE_VIDEO = 1;

	/**
	 * 提供给APP层
	 * @param dataFile
	 * @param imageResPath
	 * @return
	 */
	public static MakeupData parserMakeupData(String dataFile, String imageResPath)
	{
		// Uses no JSON string, an image background, group 0 and ID 0, so the result reports
		// position 0 and ID 0.
		return MakeupDataHelper.parserMakeupData(dataFile, imageResPath, null, BG_TYPE_IMAGE, 0, 0);
	}
	
	/**
	 * @param dataFile
	 * 			素材json文件路径
	 * @param imageResPath
	 * 			素材中的图片资源的根父路径
	 * @param jsonString
	 * 			素材json的流字串
	 * @param backgroundType
	 * 			素材的背景类型：{0:图片；1:视频；-1:无背景；}
	 * @param resourceGroup
	 * 			资源的group级别
	 * @param resourceID
	 * 			素材ID
	 * @return MakeupData
	 * 			返回一个init后的单项素材对象；
	 */
	public static MakeupData parserMakeupData(String dataFile, String imageResPath, String jsonString, int backgroundType, int resourceGroup, long resourceID) {
		
		// A null file returns null with no native call. A null image path or JSON string becomes
		// "", so native parsing never receives null for those two.
		if(dataFile == null)
			return null;
		if(imageResPath == null)
			imageResPath = "";
		if(jsonString == null)
			jsonString = "";
		
		long data = nParserMakeupData(dataFile, imageResPath, jsonString, backgroundType, resourceGroup);
		MakeupData makeupData = new MakeupData(data);
		// resourceGroup was already passed to the parser. This call pushes it to native code again
		// and also caches it for getMPosition.
		makeupData.setMPosition(resourceGroup);
		makeupData.setMakeupID(resourceID);

		return makeupData;
	}
	
	/**
	 * Splits the text before the first separa1 match by separa2; both separators are regular
	 * expressions. For "a,b;c,d" with ";" and ",", the result is ["a","b"]. If Content contains
	 * only separa1 matches, such as ";;", the first split is empty and the whole Content is split
	 * by separa2 instead. A null Content throws NullPointerException.
	 */
	public static String[] SplitString(String Content, String separa1, String separa2) {
		String[] String_First = Content.split(separa1);
		if (String_First.length <= 0) {
			return Content.split(separa2);
		}
		return String_First[0].split(separa2);
	}

	
	private native static long nParserWatermarkData(String dataFile, String imageResPath);
	
	
	public static MakeupData getFaceBeautifyData(int beautyDegree)
	{
		long data = nGetFaceBeautifyData(beautyDegree);
		MakeupData makeupData = new MakeupData(data);
		return makeupData;
	}
	public static MakeupData getFaceBeautifyData()
	{
		// The fixed default beauty degree is 70.
		long data = nGetFaceBeautifyData(70);
		MakeupData makeupData = new MakeupData(data);
		return makeupData;
	}
	
	public static MakeupData getThinFaceData(int thinFaceDegree)
	{
		long data = nGetThinFaceData(thinFaceDegree);
		MakeupData makeupData = new MakeupData(data);
		return makeupData;
	}
	public static MakeupData getThinFaceData()
	{
		// The fixed default thin-face degree is 80.
		long data = nGetThinFaceData(80);
		MakeupData makeupData = new MakeupData(data);
		return makeupData;
	}
	
	public static MakeupData getFigureData(String resourcePath, int figureID)
	{
		long data = nGetFigureData(resourcePath, figureID);
		MakeupData makeupData = new MakeupData(data);
		return makeupData;
	}
	
	public static boolean replaceFaceliftEffect(MakeupData makeupData, MakeupData faceliftEffect)
	{
		// Both arguments must be non-null; otherwise nativeInstance() throws before the native
		// call. The boolean result comes from native code.
		boolean replaceSuccess = nReplaceFaceliftEffect(makeupData.nativeInstance(), faceliftEffect.nativeInstance());
		return replaceSuccess;
	}
	
	private native static long nGetFaceBeautifyData(int beautyDegree);
	private native static long nGetThinFaceData(int thinFaceDegree);
	private native static long nGetFigureData(String resourcePath, int figureID);
	private native static boolean nReplaceFaceliftEffect(long makeupDataA, long faceliftEffectB);
	
	
	private native static boolean nIsHave3DFitFaceEffectType(long nativeInstance);
	
	
	/**
	 * 【*】解析单个素材；
	 * @param dataFile
	 * @param imageResPath
	 * @param jsonString
	 * @param backgroundType
	 * @param resourceGroup
	 * @return 
	 * <p>返回单个素材解析后的结构体对象的句柄</p>
	 */
	private native static long nParserMakeupData(String dataFile, String imageResPath, String jsonString, int backgroundType, int resourceGroup);
	
	private native static long nParserMakeupColor(String colorData);

	
}
