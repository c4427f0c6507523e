package com.ss.aivsp;

/**
 * Key numbers for the three filters form one run from 0 to 19: watermark keys 0 to 5, rotater 6 to
 * 9 and cropper 10 to 19. The cropper's source format is fixed at 13, so the order is destination
 * format 10, width 11, height 12, then source format 13, width 14, height 15, and crop left 16
 * through bottom 19.
 */
public class AVFilterUtils {
	/**
	 * 裁剪器
	 */
	public final static int AVCROPER_FILTER = 0; 
	/**
	 * 旋转器
	 */
	public final static int AVROTATER_FILTER = AVCROPER_FILTER + 1;
	/**
	 * 水印
	 */
	public final static int AVWATER_FILTER = AVCROPER_FILTER + 2;
	/**
	 * 数据Buffer，需要Buffer类型
	 */
	public final static int AVWaterMark_KeyIsBufferU8PAFUN = AVROTATER_FILTER - 1;
	/**
	 * 水印宽
	 */
	public final static int AVWaterMark_KeyIsWidthSI = AVWaterMark_KeyIsBufferU8PAFUN + 1;
	/**
	 * 水印高
	 */
	public final static int AVWaterMark_KeyIsHeightSI = AVWaterMark_KeyIsWidthSI + 1;
	/**
	 * 水印宽·开始位置
	 */
	public final static int AVWaterMark_KeyIsPosXSI = AVWaterMark_KeyIsHeightSI + 1;
	/**
	 * 水印高·开始位置
	 */
	public final static int AVWaterMark_KeyIsPosYSI = AVWaterMark_KeyIsPosXSI + 1;
	/**
	 * digits:{@link AVPixFormat}
	 */
	public final static int AVWaterMark_KeyIsFormatSI = AVWaterMark_KeyIsPosYSI + 1;
	/**
	 * digits:{@link AVPixFormat}
	 */
	public final static int AVRotater_KeyIsFormatSI = AVWaterMark_KeyIsFormatSI + 1;
	/**
	 * digits:{@link AVRotation}
	 */
	public final static int AVRotater_KeyIsRotationSI = AVRotater_KeyIsFormatSI + 1;
	/**
	 * 期望最终输出的宽度
	 */
	public final static int AVRotater_KeyIsWidthSI = AVRotater_KeyIsRotationSI + 1;
	/**
	 * 期望最终输出的高度
	 */
	public final static int AVRotater_KeyIsHeightSI = AVRotater_KeyIsWidthSI + 1;
	/**
	 * digits:{@link AVPixFormat},输出像素格式
	 */
	public final static int AVCroper_KeyIsDstFormatSI = AVRotater_KeyIsHeightSI + 1;
	/**
	 * digits:{@link AVPixFormat},输入像素格式
	 */
	public final static int AVCroper_KeyIsSrcFormatSI = 13;
	/**
	 * 裁剪输出宽度
	 */
	public final static int AVCroper_KeyIsDstWidthSI = AVCroper_KeyIsDstFormatSI + 1;
	/**
	 * 裁剪输出高度
	 */
	public final static int AVCroper_KeyIsDstHeightSI = AVCroper_KeyIsDstWidthSI + 1;
	/**
	 * 裁剪输入宽度
	 */
	public final static int AVCroper_KeyIsSrcWidthSI = AVCroper_KeyIsSrcFormatSI + 1;
	/**
	 * 裁剪输入高度
	 */
	public final static int AVCroper_KeyIsSrcHeightSI = AVCroper_KeyIsSrcWidthSI + 1;
	/**
	 * 裁剪左边界
	 */
	public final static int AVCroper_KeyIsCropLeftSI = AVCroper_KeyIsSrcHeightSI + 1;
	/**
	 * 裁剪右边届
	 */
	public final static int AVCroper_KeyIsCropRightSI = AVCroper_KeyIsCropLeftSI + 1;
	/**
	 *  裁剪上边界
	 */
	public final static int AVCroper_KeyIsCropTopSI = AVCroper_KeyIsCropRightSI + 1;
	/**
	 * 裁剪下边界
	 */
	public final static int AVCroper_KeyIsCropBottomSI = AVCroper_KeyIsCropTopSI + 1;
	/**
	 * 创建FILTER
	 * @param filterType
	 * @return
	 */
	private final static native long _create(int filterType); 
	/**
	 * 设置Buffer数据
	 * @param handle
	 * @param key
	 * @param buffer
	 * @return
	 */
    public final static native int _setValue(long handle, int key, byte buffer[]);
    /**
     * 设置int型参数，可以用于水印宽和高
     * @param handle
     * @param key
     * @param value
     * @return
     */
    public final static native int _setValue(long handle, int key, int value);
    /**
     * 获取int型参数
     * @param handle
     * @param key
     * @param defValue
     * @return
     */
    public final static native int _getValue(long handle, int key, int defValue);
	/**
	 * 创建水印
	 * @param waterMark
	 * @param media
	 * @return
	 */
	public final static long createWaterMarkFilter(AVWaterMark waterMark, AVMediaInfo media){
		// Filter type 2 is AVWATER_FILTER.
		long handle = AVFilterUtils._create(AVFilterUtils.AVWATER_FILTER);
	    AVFilterUtils.setValue(handle, AVFilterUtils.AVWaterMark_KeyIsWidthSI, waterMark.getWidth());
	    AVFilterUtils.setValue(handle, AVFilterUtils.AVWaterMark_KeyIsHeightSI, waterMark.getHeight());
	    AVFilterUtils.setValue(handle, AVFilterUtils.AVWaterMark_KeyIsPosXSI, waterMark.getPosX());
	    AVFilterUtils.setValue(handle, AVFilterUtils.AVWaterMark_KeyIsPosYSI, waterMark.getPosY());
	    // The format is converted by AVPixUtils.getImageFormat before it is set, rather than
	    // passing the AVPixFormat value from the media info.
	    AVFilterUtils.setValue(handle, AVFilterUtils.AVWaterMark_KeyIsFormatSI, AVPixUtils.getImageFormat(media.getPixFormat()));
	    // The pixel buffer is set after size, position and format. No status from create or
	    // setValue is examined, and the handle is returned as created.
	    AVFilterUtils.setValue(handle, AVFilterUtils.AVWaterMark_KeyIsBufferU8PAFUN, waterMark.getBuffer());
	    return handle;
	}
	/**
	 * 设置Buffer数据
	 * @param handle
	 * @param key
	 * @param buffer
	 * @return
	 */
    public final static int setValue(long handle, int key, byte buffer[]){
    	// Thin wrapper. The native _setValue overloads are public too, so both paths reach the
    	// same call.
    	return _setValue(handle, key, buffer);
    }
    /**
     * 设置int型参数，可以用于水印宽和高
     * @param handle
     * @param key
     * @param value
     * @return
     */
    public final static int setValue(long handle, int key, int value){
    	return _setValue(handle, key, value);
    }
    /**
     * 获取int型参数
     * @param handle
     * @param key
     * @param defValue
     * @return
     */
    public final static int getValue(long handle, int key, int defValue){
    	return _getValue(handle, key, defValue);
    }
}
