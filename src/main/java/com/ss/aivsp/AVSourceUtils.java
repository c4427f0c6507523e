/*
 * Defines key numbers and helpers for configuring native sources that are addressed by long
 * handles. The key constants for video, audio, FAAC, RTMP, VMC and X264 sources share one number
 * space and are interleaved rather than grouped. The three create*Source helpers follow one
 * sequence: createSource with a type code, a series of setValue calls, addSource to link the new
 * source to preSource, and closeSource when the summed return codes are nonzero.
 */
package com.ss.aivsp;

public class AVSourceUtils {
	/**
	 * 视频源相关控制
	 */
	/**
	 * 源视频宽,{@link AVPixUtils}
	 */
	public final static int VideoSource_KeyIsWidthSI = 0;
	/**
	 * 源视频高,{@link AVPixUtils}
	 */
	public final static int VideoSource_KeyIsHeightSI = VideoSource_KeyIsWidthSI + 1;
	/**
	 * 源视频旋转角度,{@link AVRotation}
	 */
	public final static int VideoSource_KeyIsRotationSI = VideoSource_KeyIsHeightSI + 1;
	/**
	 * 源视频像素格式,{@link AVPixFormat}
	 */
	public final static int VideoSource_KeyIsFormatSI = VideoSource_KeyIsRotationSI + 1;
	/**
	 * 源视频帧率
	 */
	public final static int VideoSource_KeyIsRateFUN = VideoSource_KeyIsFormatSI + 1;
	/**
	 * 音频源相关
	 */
	/**
	 * 音频采样率
	 */
	public final static int AudioSource_KeyIsSampleRateSI = VideoSource_KeyIsRateFUN + 1;
	/**
	 * 音频采样格式
	 */
	public final static int AudioSource_KeyIsSampleFormatSI = AudioSource_KeyIsSampleRateSI + 2;
	/**
	 * 音频采样声道
	 */
	public final static int AudioSource_KeyIsSampleChannelSI = AudioSource_KeyIsSampleRateSI + 1;
	/**
	 * 摄像头数据行宽
	 */
	public final static int CameraSource_KeyIsLineSize = 17;
	/**
	 * 缓存采样率
	 */
	public final static int AudioSource_KeyIsBufferSampleRateSI = 13;
	/**
	 * FAAC配置
	 */
	/**
	 * 比特位率
	 */
	public final static int FAACSource_KeyIsBitrateSI = AudioSource_KeyIsBufferSampleRateSI - 2;
	/**
	 * 写入源相关，下方为需要配置的Key
	 */
	/**
	 * RTMP地址
	 */
	public final static int RTMPSource_KeyIsRTMPUrl = FAACSource_KeyIsBitrateSI + 1;
	/**
	 * 使能读或者写
	 */
	public final static int RTMPSource_KeyIsEnableWrite = RTMPSource_KeyIsRTMPUrl + 2;
	/**
	 * VMC码率
	 */
	public final static int VMCSource_KeyIsBitrateSI = RTMPSource_KeyIsEnableWrite + 1;
	/**
	 * VMC I帧间隔
	 */
	public final static int VMCSource_KeyIsIFrameIntervalSI = VMCSource_KeyIsBitrateSI + 1;
	/**
	 * RTMP读
	 */
	public final static int RTMPSource_IsRead = 0;
	/**
	 * RTMP写
	 */
	public final static int RTMPSource_IsWrite = 1;
    /**
     * 目标码率
     */
    public final static int X264Source_KeyIsBitrateSI = 8;
    /**
     * IFrame间隔最大
     */
    public final static int X264Source_KeyIsMaxIIntervalSI = 9;
    /**
     * Iframe间隔最小
     */
    public final static int X264Source_KeyIsMinIIntervalSI = X264Source_KeyIsMaxIIntervalSI + 1;
    /**
     * 最大码率
     */
    public final static int X264Source_KeyIsMaxBitrateSI = 18;
    /**
     * 最大B帧间隔
     */
    public final static int X264Source_KeyIsMaxBFrameSI = 19;
    /**
     * 关闭本地源
     * @param handle
     * @return
     */
	public final static native int closeSource(long handle);
	/**
	 * 添加源
	 * @param handle
	 * @param sourceHandle
	 * @return
	 */
	public final static native int addSource(long handle, long sourceHandle);
	/**
	 * 创建源
	 * @param sourceType
	 * @return
	 */
    public final static native long createSource(int sourceType); 
	/**
	 * 设置源属性
	 * @param handle
	 * @param key
	 * @param value
	 * @return
	 */
    public final static native int setValue(long handle, int key, int value);
    /**
     * 设置源属性
     * @param handle
     * @param key
     * @param value
     * @return
     */
    public final static native int setValue(long handle, int key, String value);
    /**
     * 设置源属性
     * @param handle
     * @param key
     * @param num
     * @param den
     * @return
     */
    public final static native int setValueOfRate(long handle, int key, int num, int den);
    /**
     * 设置源属性
     * @param handle
     * @param key
     * @param value
     * @return 0 代表成功
     */
    public final static native int setValue(long handle, int key, int value[]);
    /**
     * 获取源属性
     * @param handle
     * @param key
     * @param value
     * @return
     */
    public final static native int getValue(long handle, int key, StringBuilder value);
    /**
     * 获取源属性
     * @param handle
     * @param key
     * @param value
     * @return
     */
    public final static native int getValueOfRate(long handle, int key, AVRationalN value);
    /**
     * 设置是否自动操作
     * @param handle
     * @param value
     * @return
     */
    public final static native int setAutoManage(long handle, int value);
    /**
     * 创建VMCSource
     * @param mediaInfo
     * @param preSource
     * @return
     */
    public final static long createVMCSource(AVMediaInfo mediaInfo, long preSource){
        // Type code 101; the method returns 0 when the create call gives 0 or when the summed
        // setup return codes are nonzero.
        long handle = AVSourceUtils.createSource(101);
        if(handle != 0){
            // Return codes are added up, and only the total is checked.
            int ret = 0;
            ret += AVSourceUtils.setValue(handle, AVSourceUtils.VMCSource_KeyIsBitrateSI, mediaInfo.getVideoBitrate());
            // The I-frame interval is always 1 here, whatever the media info holds.
            ret += AVSourceUtils.setValue(handle, AVSourceUtils.VMCSource_KeyIsIFrameIntervalSI, 1);
            ret += AVSourceUtils.addSource(handle, preSource);
            if (ret != 0) {
                // The half-built handle is closed before 0 is returned, so it is not left open
                // when setup fails.
                closeSource(handle);
                handle = 0;
            }
        }
        return handle;
    }
    /*
     * 创建FAAC
     */
    public final static long createFaacSource(AVMediaInfo mediaInfo, long preSource){
        // Type code 203; it returns -1 when createSource gives 0 and returns 0 when setup fails,
        // so callers must treat both as failure.
        long handle = AVSourceUtils.createSource(203);
        if(handle == 0){
            handle = -1;
        }else{
            int ret = 0;
            // In this helper the link to preSource is made before the bitrate is set.
            ret += AVSourceUtils.addSource(handle, preSource);
            ret += AVSourceUtils.setValue(handle, AVSourceUtils.FAACSource_KeyIsBitrateSI, mediaInfo.getAudioBitrate());
            if (ret != 0) {
                closeSource(handle);
                handle = 0;
            }
        }
        return handle;
    }
    
    /*
     * 创建X264
     */
    public final static long createX264Source(AVMediaInfo media, long preSource){
        // Type code 2; the bitrate and both I-frame intervals are always sent, and the intervals
        // use AVMediaInfo's frame-rate fallbacks when unset, e.g. 15 and 7 at the default rate.
        long handle = AVSourceUtils.createSource(2);
        if(handle != 0){
            int ret = 0;
            ret += AVSourceUtils.setValue(handle, AVSourceUtils.X264Source_KeyIsBitrateSI, media.getVideoBitrate());
            ret += AVSourceUtils.setValue(handle, AVSourceUtils.X264Source_KeyIsMaxIIntervalSI, media.getVideoMaxIInterval());
            ret += AVSourceUtils.setValue(handle, AVSourceUtils.X264Source_KeyIsMinIIntervalSI, media.getVideoMinIInterval());
            // The maximum bitrate and maximum B frames stay -1 by default and are sent only when
            // positive.
            if(media.getVideoMaxBitrate() > 0){
                ret += AVSourceUtils.setValue(handle, AVSourceUtils.X264Source_KeyIsMaxBitrateSI, media.getVideoMaxBitrate());
            }
            if(media.getVideoMaxBFrame() > 0){
                ret += AVSourceUtils.setValue(handle, AVSourceUtils.X264Source_KeyIsMaxBFrameSI, media.getVideoMaxBFrame());
            }
            // The link to preSource is made last, after every setting has been sent.
            ret += AVSourceUtils.addSource(handle, preSource);
            if (ret != 0) {
                closeSource(handle);
                handle = 0;
            }
        }
        return handle;
    }
}
