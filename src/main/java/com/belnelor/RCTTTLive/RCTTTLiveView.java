/*
 * Holds one SurfaceView child that a MediaLiver uses as its camera preview, and passes start,
 * stop, mute and resume on to that liver. The constructor fixes the stream settings, makes the
 * surface the liver's preview source and this view its size listener, and registers the view with
 * the RCTTTLive singleton. The liver reports the preview size through onSizeChange, which asks for
 * a layout pass, and onLayout then fits the surface to that size within the view's bounds.
 */
package com.belnelor.RCTTTLive;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;
import com.ss.aivsp.AVMediaInfo;
import com.ss.aivsp.AVUtils;
import com.ss.aivsp.DefaultSurfacePreview;
import com.ss.aivsp.MediaLiver;
import com.ss.aivsp.OnSizeChangeListener;

/**
 * The live view that JavaScript renders: the camera preview, covering the view, and the push that
 * RCTTTLive drives.
 */
public class RCTTTLiveView extends ViewGroup implements OnSizeChangeListener {
    private final SurfaceView mSurfaceView;
    private final MediaLiver mMediaLiver;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public RCTTTLiveView(ThemedReactContext context, Activity activity) {
        super(context);
        mSurfaceView = new SurfaceView(activity);
        addView(mSurfaceView);

        // 44100 Hz mono with sample format 2, which AVSampleUtils reads as 16-bit, and 64 and 800
        // as the audio and video bitrates.
        AVMediaInfo mediaInfo = new AVMediaInfo();
        mediaInfo.setSampleRate(44100);
        mediaInfo.setChannel(1);
        mediaInfo.setSampleFormat(2);
        mediaInfo.setAudioBitrate(64);
        mediaInfo.setVideoBitrate(800);
        mMediaLiver = new MediaLiver(mediaInfo);
        mMediaLiver.setPreviewSource(new DefaultSurfacePreview(mSurfaceView));
        mMediaLiver.setOnSizeChangeListener(this);
        RCTTTLive.getInstance().setTTLiveView(this);
    }

    /** @return 0 once the push has started */
    public int start(String pushURL) {
        mMediaLiver.setUrl(pushURL);
        // The liver is opened only from CLOSED. After stop its status is STOPED, so a later start
        // reuses the opened liver and only sets the new URL and calls start.
        if (mMediaLiver.getStatue() == MediaLiver.CLOSED) {
            mMediaLiver.open();
        }
        return mMediaLiver.start();
    }

    public void stop() {
        mMediaLiver.stop();
    }

    public void mute() {
        mMediaLiver.setIsMute(true);
    }

    public void resume() {
        mMediaLiver.setIsMute(false);
    }

    @Override
    public void onSizeChange(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        // The new size is used only in onLayout, so a layout pass must be requested for it to take
        // effect.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Until the first size report both fields are 0, and the surface fills the whole view.
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            mSurfaceView.layout(0, 0, r - l, b - t);
            return;
        }
        // The position and size come from the preview's size and the view's own width and height,
        // so they are relative to the view's top-left corner.
        AVUtils.ScaleInfo si = AVUtils.getScaleInfoFromSize(mPreviewWidth, mPreviewHeight, r - l, b - t);
        mSurfaceView.layout(si.x, si.y, si.x + si.w, si.y + si.h);
    }
}
