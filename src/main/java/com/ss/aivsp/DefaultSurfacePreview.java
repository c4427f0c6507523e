/*
 * Connects the camera preview to a SurfaceView, drawing frames through the surface rather than
 * taking copies of the buffers. The surface callbacks track the current holder, and onPreviewStart
 * supplies the camera manager. Whichever of these arrives second attaches the holder to the
 * camera.
 */
package com.ss.aivsp;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DefaultSurfacePreview implements PreviewSource {

    private final static String TAG = DefaultSurfacePreview.class.getSimpleName();

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private CameraManager mCameraManager;
    /**
     * Guards mCameraManager and mSurfaceHolder, so a holder from the surface callbacks and a
     * manager from onPreviewStart are paired consistently whichever comes first.
     */
    private Object mLocker = new Object();

    private SurfaceHolderCallBack mCallBack;

    /**
     * Registers the callback at once; the holder stored here is attached if the preview starts
     * before any surface callback fires.
     */
    public DefaultSurfacePreview(SurfaceView surfaceView) {
        mCallBack = new SurfaceHolderCallBack();
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mCallBack);
    }

    @Override
    public void onPreviewBuffer(byte[] buffer, int frameWidth, int frameHeight,
                                int rotate) {

    }

    @Override
    public void onPreviewStart(CameraManager cm) {

        synchronized (mLocker) {
            this.mCameraManager = cm;
            if (mSurfaceHolder != null) {
                mCameraManager.setPreviewDisplay(mSurfaceHolder);
            }
        }

    }

    @Override
    public void onPreviewStop() {

    }

    @Override
    public boolean getPrevBuffer() {
        return false;
    }

    /**
     * Before a camera manager arrives the holder is only stored; onPreviewStart attaches it later.
     */
    private void setHolder(SurfaceHolder holder) {
        synchronized (mLocker) {
            if (mCameraManager != null) {
                mCameraManager.setPreviewDisplay(holder);
            }
            mSurfaceHolder = holder;
        }
    }

    public class SurfaceHolderCallBack implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            setHolder(holder);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setHolder(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            synchronized (mLocker) {
                // Passing null detaches the display from the camera. Taking mLocker again inside
                // setHolder is allowed because Java monitors are reentrant.
                setHolder(null);
            }
        }

    }


}
