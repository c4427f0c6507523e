/*
 * Runs one live session by linking input and output sources into a native pipeline and pushing
 * encoding settings to it. The constructor sets source type 601 and calls create(), which in
 * AVSource gets mSafeHandle from _createSafe and then the general handle from _getGeneral. Every
 * setter here uses mSafeHandle, while the source-linking methods go through AVSource.addSource on
 * the general handle. setMediaInfo copies an AVMediaInfo into the native side in one pass.
 */
package com.ss.aivsp;

public class AVLiver extends AIVSPer {
    /**
     * Keys for _setValue, numbered 0 to 8 in declaration order; setMediaInfo uses only the minimum
     * video bitrate (2), the bitrate step (3) and the up-bitrate time (8).
     */
    public final static int KeyIsStepOfFramerateSI = 0;
    public final static int KeyIsMinVideoRateSI = KeyIsStepOfFramerateSI + 1;
    public final static int KeyIsMinVideoBitrateSI = KeyIsMinVideoRateSI + 1;
    public final static int KeyIsStepOfBitrateSI = KeyIsMinVideoBitrateSI + 1;
    public final static int KeyIsVideoBitrateSI = KeyIsStepOfBitrateSI + 1;
    public final static int KeyIsAudioBitrateSI = KeyIsVideoBitrateSI + 1;
    public final static int KeyIsVideoResolutionSI = KeyIsAudioBitrateSI + 1;
    public final static int KeyIsVideoRateSI = KeyIsVideoResolutionSI + 1;
    public final static int KeyIsUpBitrateTimeSI = KeyIsVideoRateSI + 1;

    @Override
    protected long createSafe() {
        return AVLiver._createSafe();
    }

    @Override
    protected long getGeneral(long handle) {
        return AVLiver._getGeneral(handle);
    }

    public AVLiver() {
        mSourceType = 601;
        // create() must run here so that mSafeHandle and the general handle exist before any
        // setter or addSource call.
        create();
    }

    public final static int RESET_SYNC = 0;

    /**
     * 添加视频源
     * 
     * @param handle
     * @return
     */
    public int setInVideoSource(long handle) {
        // Video, audio and output sources all reach the same addSource call on the general handle;
        // the method name only records the caller's intent.
        return addSource(handle);
    }

    /**
     * 添加音频源
     * 
     * @param handle
     * @return
     */
    public int setInAudioSource(long handle) {
        return addSource(handle);
    }

    public int setInVideoSource(AVSource source) {
        return addSource(source);
    }

    public int setInAudioSource(AVSource source) {
        return addSource(source);
    }

    /**
     * 添加源
     * 
     * @param handle
     * @return
     */
    public int setOutSource(long handle) {
        return addSource(handle);
    }

    public int setOutSource(AVSource source) {
        return addSource(source);
    }

    /**
     * 创建安全句柄
     * 
     * @return
     */
    private final native static long _createSafe();

    private final native static long _getGeneral(long handle);

    public void setBitrate(int audioType, int bitrate) {
        _setBitrate(mSafeHandle, audioType, bitrate);
    }

    private final native static void _setBitrate(long handle, int audioType, int bitrate);

    private final native static int _setValue(long handle, int key, int value);

    public void setVideoResolution(int videoResolution) {
        _setVideoResolution(mSafeHandle, videoResolution);
    }

    private final native static void _setVideoResolution(long handle, int videoResolution);

    public void setVideoRate(int fps) {
        _setVideoRate(mSafeHandle, fps);
    }

    private final native static void _setVideoRate(long handle, int fps);

    public void setMediaInfo(AVMediaInfo mediaInfo) {
        setVideoResolution(mediaInfo.getVideoResolution());
        // The first argument of setBitrate selects the stream: 0 for the video bitrate, 1 for the
        // audio bitrate.
        setBitrate(0, mediaInfo.getVideoBitrate());
        setBitrate(1, mediaInfo.getAudioBitrate());
        setVideoRate(mediaInfo.getVideoRate());

        // These three values are sent only when positive, so zero or a negative value is simply
        // not sent; with AVMediaInfo's defaults (200, 100, 1200) all three are sent.
        if (mediaInfo.getMinVideoBitrate() > 0) {
            _setValue(mSafeHandle, KeyIsMinVideoBitrateSI, mediaInfo.getMinVideoBitrate());
        }

        if (mediaInfo.getStepOfChangeBitrate() > 0) {
            _setValue(mSafeHandle, KeyIsStepOfBitrateSI, mediaInfo.getStepOfChangeBitrate());
        }

        if (mediaInfo.getUpBitrateTime() > 0) {
            _setValue(mSafeHandle, KeyIsUpBitrateTimeSI, mediaInfo.getUpBitrateTime());
        }
    }
}
