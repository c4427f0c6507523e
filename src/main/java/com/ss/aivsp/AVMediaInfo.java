/*
 * Holds the settings for a capture and encoding session: video geometry, frame rate, bitrates,
 * key-frame intervals, audio format, camera, orientation, watermark and bitrate-adaptation limits.
 * Other classes read these settings: AVLiver.setMediaInfo pushes resolution, bitrates, rate and
 * the adaptation values, and AVSourceUtils.createX264Source reads bitrate, I-frame intervals,
 * maximum bitrate and B frames. Several fields use -1 to mean unset, and either a getter falls
 * back or the consumer skips the value. Width and height follow the resolution index through
 * setVideoResolution.
 */
package com.ss.aivsp;

import java.io.IOException;
import java.io.InputStream;

/**
 * 视频信息
 * 
 */
public class AVMediaInfo {
    /**
     * 显示方向
     */
    /**
     * 竖屏
     */
    public final static int PORTRAIT = 0;
    /**
     * 横屏
     */
    public final static int LANDSCAPE = PORTRAIT + 1;

    /**
     * 视频分辨率
     */
    /**
     * 320像素 * 560像素
     */
    public final static int VIDEO_RESOLUTION_320P = 0;
    /**
     * 368像素 * 640像素
     */
    public final static int VIDEO_RESOLUTION_360P = VIDEO_RESOLUTION_320P + 1;
    /**
     * 480像素 * 848像素
     */
    public final static int VIDEO_RESOLUTION_480P = VIDEO_RESOLUTION_360P + 1;
    /**
     * 544像素 * 960像素
     */
    public final static int VIDEO_RESOLUTION_540P = VIDEO_RESOLUTION_480P + 1;
    /**
     * 720像素 * 1280像素
     */
    public final static int VIDEO_RESOLUTION_720P = VIDEO_RESOLUTION_540P + 1;
    /**
     * 1080像素 * 1920像素
     */
    public final static int VIDEO_RESOLUTION_1080P = VIDEO_RESOLUTION_720P + 1;

    /**
     * Rows are {width, height} indexed by the VIDEO_RESOLUTION_* constants, e.g.
     * VIDEO_RESOLUTIONS[VIDEO_RESOLUTION_540P] is {544, 960}; each constant must equal the
     * position of its row.
     */
    public final static int VIDEO_RESOLUTIONS[][] = new int[][] {
            new int[] { 320, 560 }, // 320p
            new int[] { 368, 640 }, // 360p
            new int[] { 480, 848 }, // 480P
            new int[] { 544, 960 }, // 540p
            new int[] { 720, 1280 }, // 720p
            new int[] { 1080, 1920 }, // 1080p
    };

    /**
     * 获取{@link AVWaterMark}
     * 
     * @return
     */
    public AVWaterMark getWaterMark() {
        return mWaterMark;
    }

    public void setWaterMark() {}

    /**
     * 是否为硬编
     */
    private boolean mIsHWEnc;

    /**
     * 是否为硬编
     * 
     * @param value
     */
    public void setIsHardWareEnc(boolean value) {
        mIsHWEnc = value;
    }

    /**
     * 是否为硬编
     * 
     * @return
     */
    public boolean isHardWareEnc() {
        return mIsHWEnc;
    }

    /* 相对于正向时的方向,取值只能是{@link AVRotation}定义,0,90,180,270 */
    private int mRotation;

    /**
     * 获取当前帧相对于正向的角度
     * 
     * @return
     */
    public int getRotation() {
        return mRotation;
    }

    /**
     * 设置当前帧相对于正向的角度
     * 
     * @param value
     */
    public void setRotation(int value) {
        // The value is stored as given, with no check that it is one of 0, 90, 180 or 270.
        mRotation = value;
    }

    /* 像素格式，这里保存的是{@link AVPixFormat} */
    private int mPixFormat = -1;

    /**
     * 设置像素格式
     * 
     * @param pixFormat {@link AVPixFormat}
     */
    public void setPixFormat(int pixFormat) {
        mPixFormat = pixFormat;
    }

    /**
     * 获取像素格式
     * 
     * @return {@link AVPixFormat}
     */
    public int getPixFormat() {
        // Returns -1 until set; AVFilterUtils.createWaterMarkFilter passes this value to
        // AVPixUtils.getImageFormat.
        return mPixFormat;
    }

    /* 宽度 */
    private int mWidth = VIDEO_RESOLUTIONS[VIDEO_RESOLUTION_360P][0];

    /**
     * 设置视频宽
     * 
     * @param value
     */
    protected void setWidth(int value) {
        // Protected, so code outside this package and its subclasses can change the width only
        // through setVideoResolution.
        mWidth = value;
    }

    /**
     * 获取视频宽
     * 
     * @return
     */
    public int getWidth() {
        return mWidth;
    }

    /* 高度 */
    private int mHeight = VIDEO_RESOLUTIONS[VIDEO_RESOLUTION_360P][1];

    /**
     * 设置视频高
     */
    protected void setHeight(int value) {
        mHeight = value;
    }

    /**
     * 返回视频高
     * 
     * @return
     */
    public int getHeight() {
        return mHeight;
    }

    /* 采样率 */
    private int mSampleRate;

    /**
     * 获取采样率
     * 
     * @return
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int samplerate) {
        mSampleRate = samplerate;
    }

    /* 采样格式 */
    private int mSampleFormat = -1;

    /**
     * 获取采样格式
     * 
     * @return
     */
    public int getSampleFormat() {
        // Stays -1 until setSampleFormat is called.
        return mSampleFormat;
    }

    /**
     * 设置采样格式
     * 
     * @param format
     */
    public void setSampleFormat(int format) {
        mSampleFormat = format;
    }

    /* 采样声道 */
    private int mSampleChannel;

    /**
     * 设置采样声道
     * 
     * @param channel 声道数
     */
    public void setChannel(int channel) {
        mSampleChannel = channel;
    }

    /* 采样声道 */
    public int getChannel() {
        return mSampleChannel;
    }

    /* Uri: 推流，视频 */
    private AVUri mUri;

    /**
     * 设置uri
     * 
     * @param uri
     */
    public void setUri(AVUri uri) {
        mUri = uri;
    }

    /**
     * 获取Uri
     * 
     * @return
     */
    public AVUri getUri() {
        return mUri;
    }

    /* 视频码率--流，视频 */
    private int mVideoBitrate;

    /* 音频码率--流，视频 */
    private int mAudioBitrate;

    /* 视频最大码率--视频 */
    private int mVideoMaxBitrate = -1;

    /* 视频最大B帧数--视频 */
    private int mVideoMaxBFrames = -1;

    /* 视频分辨率--流，视频 */
    private int mVideoResolution = VIDEO_RESOLUTION_360P;

    /**
     * 设置音频码率
     * 
     * @param bitrate
     */
    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }

    /**
     * 获取音频码率
     * 
     * @return
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * 视频码率
     * 
     * @param bitrate
     */
    public void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    /**
     * 获取视频码率
     * 
     * @return
     */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * 获取视频分辨率
     * 
     * @return
     */
    public int getVideoResolution() {
        return mVideoResolution;
    }

    /**
     * 设置视频分辨率
     * 
     * @param resolution
     */
    public void setVideoResolution(int resolution) {
        // The raw index is stored before clamping, so getVideoResolution can return a value above
        // VIDEO_RESOLUTION_1080P, and AVLiver.setMediaInfo forwards that value as it is.
        mVideoResolution = resolution;
        // An index above 1080P uses the 1080P row, e.g. 7 gives 1080 x 1920; a negative index is
        // not clamped and throws ArrayIndexOutOfBoundsException.
        if (resolution > VIDEO_RESOLUTION_1080P)
            resolution = VIDEO_RESOLUTION_1080P;
        setWidth(VIDEO_RESOLUTIONS[resolution][0]);
        setHeight(VIDEO_RESOLUTIONS[resolution][1]);
    }

    /* 视频帧率 */
    public final static int TARGET_VIDEO_RATE = 15;
    /**
     * Defaults to 15, which also sets the I-frame interval fallbacks below to 15 and 7.
     */
    private int mVideoRate = TARGET_VIDEO_RATE;

    /**
     * 返回视频帧率
     * 
     * @return
     */
    public int getVideoRate() {
        return mVideoRate;
    }

    /**
     * 设置视频帧率
     * 
     * @param rate
     */
    public void setVideoRate(int rate) {
        mVideoRate = rate;
    }

    /* 视频最大码率 */
    public int getVideoMaxBitrate() {
        // -1 means unset; createX264Source sends this value only when it is above zero.
        return mVideoMaxBitrate;
    }

    /**
     * 设置最大码率
     * 
     * @param value
     */
    public void setVideoMaxBitrate(int value) {
        mVideoMaxBitrate = value;
    }

    /* 视频最大B帧数 */
    public int getVideoMaxBFrame() {
        // -1 means unset; createX264Source sends this value only when it is above zero.
        return mVideoMaxBFrames;
    }

    /**
     * 设置B帧最大帧数
     * 
     * @param value
     */
    public void setVideoMaxBFrame(int value) {
        mVideoMaxBFrames = value;
    }

    /* I帧间隔，-1表示未设置 */
    private int mMaxIInterval = -1;
    private int mMinIInterval = -1;

    /**
     * 设置视频最大I帧间隔
     * 
     * @param interval
     */
    public void setVideoMaxIInterval(int interval) {
        mMaxIInterval = interval;
    }

    /**
     * 设置最小I帧间隔
     * 
     * @param minInterval
     */
    public void setMinIInterval(int minInterval) {
        mMinIInterval = minInterval;
    }

    /**
     * 最大I帧间隔
     * 
     * @return
     */
    public int getVideoMaxIInterval() {
        // An unset (-1) maximum falls back to the frame rate, e.g. 15 at the default rate.
        return mMaxIInterval != -1 ? mMaxIInterval : mVideoRate;
    }

    /**
     * 最小I帧间隔
     * 
     * @return
     */
    public int getVideoMinIInterval() {
        // An unset minimum falls back to half the frame rate, rounded down by the shift, e.g. 15
        // >> 1 = 7.
        return mMinIInterval != -1 ? mMinIInterval : (mVideoRate >> 1);
    }

    /* 水印 */
    private AVWaterMark mWaterMark;

    /**
     * 载入水印
     * 
     * @param path
     * @throws IOException
     */
    public void setWaterMarkPath(String path) throws IOException {
        // The field is assigned only after load returns, so on IOException the previous watermark
        // stays in place.
        mWaterMark = AVWaterMark.load(path, 0);
    }

    /**
     * 载入水印
     * 
     * @param is
     * @throws IOException
     */
    public void setWaterMark(InputStream is) throws IOException {
        mWaterMark = AVWaterMark.load(is, 0);
    }

    /* 是否为前端摄像头 */
    private boolean mIsFrontCamera = false;

    /**
     * 设置是否为前端摄像头
     * 
     * @param b {false,后端，true,前端}
     */
    public void setIsFrontCamera(boolean b) {
        mIsFrontCamera = b;
    }

    /**
     * 获取是否为前端摄像头
     * 
     * @return
     */
    public boolean isFrontCamera() {
        return mIsFrontCamera;
    }

    /* 是否自动对焦 */
    private boolean mAutoFocus = false;

    /**
     * 设置是否自动对焦
     * 
     * @param focus
     */
    public void setAutoFocus(boolean focus) {
        mAutoFocus = focus;
    }

    /**
     * 是否自动对焦
     * 
     * @return
     */
    public boolean getAutoFocus() {
        return mAutoFocus;
    }

    /**
     * 方向
     */
    /* 1表示横屏 */
    private int mOrientation = PORTRAIT;

    /**
     * 设置屏幕方向
     * 
     * @param orientation 1为横屏
     */
    public void setOrientation(int orientation) {
        // Values other than PORTRAIT and LANDSCAPE are ignored and leave both the orientation and
        // the rotation unchanged.
        if (orientation == PORTRAIT || orientation == LANDSCAPE) {
            mOrientation = orientation;
            if (mOrientation == LANDSCAPE) {
                // Landscape forces rotation 270 and overwrites any earlier setRotation; setting
                // PORTRAIT afterwards leaves the rotation at 270, so call setRotation after
                // setOrientation when both matter.
                mRotation = 270;
            }
        }
    }

    /**
     * 获取屏幕方向
     * 
     * @return
     */
    public int getOrientation() {
        return mOrientation;
    }

    /* 调速条件 */
    /* 最小可调码率 */
    private int mMinVideoBitrate = 200;

    /**
     * 获取最小码率
     * 
     * @return
     */
    public int getMinVideoBitrate() {
        // Default 200; AVLiver.setMediaInfo sends it under KeyIsMinVideoBitrateSI only when it is
        // positive.
        return mMinVideoBitrate;
    }

    /**
     * 设置最小码率
     * 
     * @param value
     */
    public void setVideoMinBitrate(int value) {
        mMinVideoBitrate = value;
    }

    /* 调速步长 */
    private int mStepChangeBitrate = 100;

    /**
     * 获取变换过程中调速步长
     * 
     * @return
     */
    public int getStepOfChangeBitrate() {
        // Default 100; AVLiver.setMediaInfo sends it under KeyIsStepOfBitrateSI only when it is
        // positive.
        return mStepChangeBitrate;
    }

    /**
     * 设置调速过程中变换步长
     * 
     * @param value
     */
    public void setStepOfChangeBitrate(int value) {
        mStepChangeBitrate = value;
    }

    /* 提升码率尝试时间 */
    private int mUpBitrateTime = 1200;

    /**
     * 获取变换时间
     * 
     * @return
     */
    public int getUpBitrateTime() {
        // Default 1200; AVLiver.setMediaInfo sends it under KeyIsUpBitrateTimeSI only when it is
        // positive.
        return mUpBitrateTime;
    }

    /**
     * 设置变换时间
     * 
     * @param value
     */
    public void setUpBitrateTime(int value) {
        mUpBitrateTime = value;
    }
}
