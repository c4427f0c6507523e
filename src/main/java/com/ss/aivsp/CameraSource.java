/*
 * Captures camera preview frames and writes them into a native sink through the base source's
 * handle, while also handing each frame to an optional preview target. startPreview opens the
 * camera through a CameraManager, reports the packed preview size to the listener and fixes the
 * source rotation. open() then publishes format, size, rotation, rate and line sizes to the base
 * source. Frames arrive in onPreviewFrame on one reused callback buffer. While recording, the
 * shared sync clock decides how many copies of each frame to write and is told the running frame
 * count. mLocker keeps the recording flag, frame count and rate consistent between the frame
 * callback and the control methods.
 */
package com.ss.aivsp;

import android.content.res.Resources;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSource extends AVSource implements Camera.PreviewCallback, Camera.AutoFocusCallback {

    private static String TAG = CameraSource.class.getSimpleName();

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private CameraManager mCameraManager = null;
    private AVMediaInfo mMediaInfo = null;
    private boolean mAutoFocus = false;
    private boolean mFlash = false;
    private boolean mIsRecording = false;
    private boolean mIsPreviewing = false;
    private boolean mFrontFacing = true;
    /**
     * Guards mIsRecording, mTotalFrames and the rate together, so a recording toggle or a rate
     * change from onError never lands halfway through the write loop in onPreviewFrame.
     */
    private Object mLocker = new Object();
    /**
     * The single callback buffer given to the camera. It is reallocated only when the frame size
     * changes, and it is returned to the camera after every frame.
     */
    private byte[] mBuffer;
    private AIVSPer mAIVSPer;
    private CamcorderProfile mProfile;
    private int mFrameWidth;
    private int mFrameHeight;

    private long mTotalFrames;

    public int mTargetResolution = AVMediaInfo.VIDEO_RESOLUTION_480P;
    public int mTargetRate;

    /**
     * Milliseconds per frame, computed with integer division: 25 fps gives 40 and 30 fps gives 33.
     */
    private float mFrameTimestamp;

    private int mScreenWidth;
    private int mScreenHeight;
    private int mCameraRotation;

    private int mPreviewRotation = 0;
    /**
     * Subtracted from the camera rotation before frames go downstream. It is set from orientation
     * and facing by setSourceRotation(), or directly through its public setter.
     */
    private int mSourceRotation = 0;

    private PreviewSource mPreviewSource;

    private SyncClock mSyncClock;

    public CameraSource(AVMediaInfo avMediaInfo, AIVSPer aivsPer, SyncClock syncClock) {
        this.mSourceType = 1;
        this.mMediaInfo = avMediaInfo;
        this.mAIVSPer = aivsPer;
        this.mFrontFacing = mMediaInfo.isFrontCamera();
        this.mTargetRate = mMediaInfo.getVideoRate();
        this.mAutoFocus = this.mMediaInfo.getAutoFocus();
        mSyncClock = syncClock;
        // addFocusArea takes screen coordinates
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    public void setPreviewDisplay(PreviewSource previewSource) {
        mPreviewSource = previewSource;
    }

    /**
     * Does nothing while already previewing. A fresh CameraManager is built on each call. If the
     * camera fails to open, openDefaultCamera has already released it and the flag stays false.
     */
    public void startPreview() {
        synchronized (this) {

            if (!mIsPreviewing) {
                mCameraManager = new CameraManager(this);
                if (openDefaultCamera(mFrontFacing)) {

                    mIsPreviewing = true;

                    mCameraRotation = mCameraManager.getCameraRotation();
                    int displayRotation = mCameraManager.getDisplayRotation();

                    // report preview size packed into one int: first dimension in the high 16 bits
                    int ang=Math.abs(displayRotation - mPreviewRotation);
                    // When display and preview rotation differ by a quarter turn, the width goes
                    // in the high bits. A 640x480 preview then gives (640<<16)|480; otherwise it
                    // gives (480<<16)|640.
                    if(ang == 90 || ang ==270){
                         mAIVSPer.onError(5, ((mCameraManager.getPreviewWidth() << 16) | (mCameraManager.getPreviewHeight())));
                    }else{
                        mAIVSPer.onError(5, ((mCameraManager.getPreviewHeight() << 16) | (mCameraManager.getPreviewWidth())));
                    }
                    setSourceRotation();

                    // Only a preview target that asks for buffers gets the callback buffer at this
                    // point; otherwise the first buffer is handed over when recording starts.
                    if (mPreviewSource != null && mPreviewSource.getPrevBuffer()) {
                        startRecvBuffer();
                    }

                } else {
                    mIsPreviewing = false;
                }

            }
        }

    }

    /**
     * Applies only in landscape: 270 for the front camera, 90 for the back one. In any other
     * orientation the current value is kept, whether that is 0 or whatever the int setter stored.
     */
    private void setSourceRotation() {
        if (mMediaInfo.getOrientation() == AVMediaInfo.LANDSCAPE) {
            if (this.mFrontFacing) {
                mSourceRotation = 270;
            } else {
                mSourceRotation = 90;
            }
        }
    }

    /**
     * Synchronized on this, like the block in startPreview, so a release can't interleave with
     * opening. It nulls the manager, so the getters that call into it need startPreview to run
     * again first.
     */
    public synchronized void releasePreview() {
        if (this.mCameraManager != null) {
            this.mCameraManager.releaseCameraAndPreview();
        }
        mIsPreviewing = false;
        this.mCameraManager = null;
    }

    @Override
    public int open() {
        // Starts the preview if the caller has not, and publishes format values only while
        // previewing, because they are read from the camera manager.
        create();

        if (!mIsPreviewing) {
            this.startPreview();
        }

        if (mIsPreviewing) {
            setValues();
        }

        mFrameTimestamp = 1000 / mTargetRate;

        mSyncClock.setVideoFrameRate(mTargetRate);

        // Any nonzero result from the base open becomes -1.
        return super.open() == 0 ? 0 : -1;
    }

    private void setValues() {

        int frameWidth = mCameraManager.getPreviewWidth();
        int frameHeight = mCameraManager.getPreviewHeight();
        setValue(AVSourceUtils.VideoSource_KeyIsFormatSI, AVPixUtils.getImageFormat(mCameraManager.getImageFormat()));
        setValue(AVSourceUtils.VideoSource_KeyIsWidthSI, frameWidth);
        setValue(AVSourceUtils.VideoSource_KeyIsHeightSI, frameHeight);

        // The same rotation difference that onPreviewFrame passes with each frame; for example,
        // camera rotation 270 with source rotation 270 gives 0.
        setValue(AVSourceUtils.VideoSource_KeyIsRotationSI, mCameraRotation - mSourceRotation);

        setValue(AVSourceUtils.VideoSource_KeyIsRateFUN, mTargetRate, 1);

        // The chroma planes of a 4:2:0 frame are half as wide: a 640 wide frame gives
        // {640, 320, 320, 0}.
        int[] linesize = {frameWidth, frameWidth >> 1, frameWidth >> 1, 0};
        setValue(AVSourceUtils.CameraSource_KeyIsLineSize, linesize);

    }

    public void startRecvBuffer() {

        // Reuses the existing buffer when its length matches the manager's frame size. Later calls
        // from setRecording or switchCamera therefore reallocate only after a size change.
        if (mBuffer == null || mBuffer.length != mCameraManager.getFrameSize()) {
            mBuffer = new byte[mCameraManager.getFrameSize()];
        }
        mCameraManager.addCallbackBuffer(mBuffer);
    }

    @Override
    public void close() {
        setRecording(false);

        super.close();

        if (mPreviewSource != null) {
            mPreviewSource.onPreviewStop();

        }
    }

    @Override
    public int start() {
        int ret = -1;
        super.start();
        // The base start runs even when the camera isn't ready; in that case recording stays off
        // and -1 is returned. The rate is re-read, so a start after onError(7) returns to the
        // configured rate.
        if (mCameraManager != null && mCameraManager.isCameraReady()) {
            mTotalFrames = 0;
            mTargetRate = mMediaInfo.getVideoRate();
            setRecording(true);
            ret = 0;
        }
        return ret;
    }

    public int pause() {
        setRecording(false);
        // Resetting the count means frames written after resume are numbered from 0 again.
        mTotalFrames = 0;
        return 0;
    }

    public int resume() {
        setRecording(true);
        return 0;
    }

    @Override
    public void stop() {
        setRecording(false);

        super.stop();

    }

    private boolean openDefaultCamera(boolean isFrontCamera) {

        // A null profile means the camera did not open. Any exception from starting the preview
        // counts as failure, and the partly opened camera is then released, which also nulls
        // mCameraManager.
        if ((mProfile = mCameraManager.openDefaultCamera(isFrontCamera)) != null) {

            boolean success = false;
            try {
                success = startCameraPreview();
            } catch (Exception e) {
            }

            if (success) {
                return true;
            } else {
                releasePreview();
            }
        }
        return false;
    }

    private boolean startCameraPreview() {
        boolean res = true;


        if (isCameraReady()) {

            // The requested resolution is looked up by index in a table of width and height pairs.
            // Size, rate and orientation are all fixed before the preview starts.
            mCameraManager.fixPreviewResolution(
                    AVMediaInfo.VIDEO_RESOLUTIONS[mMediaInfo.getVideoResolution()][0],
                    AVMediaInfo.VIDEO_RESOLUTIONS[mMediaInfo.getVideoResolution()][1]);
            mCameraManager.fixPreviewRate(mTargetRate);
            mCameraManager.fixPreviewOrientation(mPreviewRotation);

            mCameraManager.startPreview(mFlash, mAutoFocus);
            if (mPreviewSource != null) {
                mPreviewSource.onPreviewStart(mCameraManager);
            }


            // Rotation and size are read back after the preview starts, so the stored values are
            // what the manager reports rather than the requested resolution.
            mCameraRotation = mCameraManager.getCameraRotation();

            mFrameWidth = mCameraManager.getPreviewWidth();
            mFrameHeight = mCameraManager.getPreviewHeight();

        } else {
            res = false;
        }
        return res;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {

        // Every frame goes to the preview target, whether or not recording is on.
        if (mPreviewSource != null) {
            mPreviewSource.onPreviewBuffer(data, mFrameWidth, mFrameHeight, mCameraRotation - mSourceRotation);
        }

        if (mIsRecording) {
            synchronized (mLocker) {

                int ret = 0;

                // the sync clock tells how many times this frame is to be written (0 drops it)
                int mul = mSyncClock.isDropVideoFrame();
                // Each write passes mTotalFrames before it is incremented, so the count serves as
                // the frame index: with mul 2, one camera frame becomes frames n and n+1. A result
                // of 1 marks the clock's video side full; other nonzero results leave the count
                // unchanged.
                for (int i = 0; i < mul; i++) {
                    ret = _writeBuffer(mSafeHandle, data, data.length, mTotalFrames, mFrameWidth, mFrameHeight, mCameraRotation - mSourceRotation);
                    if (ret == 0) {
                        // for timestamp
                        mTotalFrames++;
                        mSyncClock.setVideoFrame(mTotalFrames);
                    } else if (ret == 1) {
                        mSyncClock.setVideoFulled(true);
                    }
                }
            }
        }
        // Gives the buffer back to the camera after each frame; without this the camera has no
        // callback buffer and further frames are discarded.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

    }


    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public void onError(int error, int value) {
        // video rate changed | value: target video rate
        if (7 == error) {
            // Held under the lock so the write loop sees the new rate and the reset count
            // together. The frame length follows the new rate: 15 fps gives 66 ms.
            synchronized (mLocker) {
                mTotalFrames = 0;
                mTargetRate = value;
                mFrameTimestamp = 1000 / mTargetRate;

                mSyncClock.setVideoFrameRate(mTargetRate);
            }
        }
    }


    public boolean switchCamera() {
        boolean ret;
        if (this.canSwitchCamera()) {
            // Flash is switched off before the switch and is not turned back on afterwards.
            if (getFlashStatus()) {
                switchFlash();
            }
            // The facing flag flips only after the other camera has opened. On failure,
            // openDefaultCamera has already released and nulled the manager.
            ret = openDefaultCamera(!mFrontFacing);
            if (ret) {
                mFrontFacing = !mFrontFacing;

                setSourceRotation();

                // The newly opened camera needs its callback buffer handed over again.
                startRecvBuffer();

            }
            return ret;
        } else {
            return false;
        }
    }

    public boolean canSwitchCamera() {
        return CameraManager.hasFrontFacingCamera()
                && CameraManager.hasBackFacingCamera();
    }

    public boolean isFontCamera() {
        return mFrontFacing;
    }

    public void setSourceRotation(int rotate) {
        mSourceRotation = rotate;
    }

    public void setPreviewRotation(int rotate) {
        mPreviewRotation = rotate;
    }

    public int getPreviewRotation() {
        return mPreviewRotation;
    }

    public boolean isCameraReady() {
        return mCameraManager.isCameraReady();
    }

    public boolean isFlashSupported() {
        return mCameraManager.isFlashSupported();
    }

    public boolean isBothFrontAndBackCameraSupported() {
        return mCameraManager.isFrontCameraSupported() && mCameraManager.isBackCameraSupported();
    }

    public long getTotalFrames() {
        return mTotalFrames;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean IsPreviewing() {
        return mIsPreviewing;
    }

    public int getDisplayRotation() {
        return mCameraManager.getDisplayRotation();
    }


    public int getCameraRotation() {
        return mCameraManager.getCameraRotation();
    }

    public int getCameraFrameWidth() {
        return mCameraManager.getPreviewWidth();
    }

    public int getCameraFrameHeight() {
        return mCameraManager.getPreviewHeight();
    }

    /**
     * Starting resets the frame count and hands the callback buffer to the camera. That call goes
     * through mCameraManager, so turning recording on needs an open camera.
     */
    public void setRecording(boolean isRecording) {
        synchronized (mLocker) {
            this.mIsRecording = isRecording;
            if (mIsRecording) {
                mTotalFrames = 0;
                startRecvBuffer();

            }
        }
    }

    public boolean getFlashStatus() {
        return mFlash;
    }

    /**
     * Toggles the stored state and pushes it to the camera.
     */
    public void switchFlash() {
        mFlash = !mFlash;
        mCameraManager.changeFlashState(mFlash);
    }

    public void addFocusArea(int x, int y) {
        int rotate = mCameraManager.getDisplayRotation();
        // map screen coordinates to the camera focus area range [-1000, 1000]
        x = 2000 * x / mScreenWidth - 1000;
        y = 2000 * y / mScreenHeight - 1000;
        // Example: a tap at (540, 960) on a 1080x1920 screen maps to (0, 0). When the display is
        // turned a quarter, the two axes are passed swapped.
        if (rotate == 90 || rotate == 270) {
            mCameraManager.addFocusArea(y, x);
        } else {
            mCameraManager.addFocusArea(x, y);
        }

    }

    public AVMediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    //safe object
    @Override
    protected long createSafe() {
        // Both overrides delegate straight to the native methods below.
        return _createSafe();
    }

    @Override
    protected long getGeneral(long safeHandle) {
        return _getGeneral(safeHandle);
    }

    private static final native long _createSafe();
    private static final native long _getGeneral(long safeHandle);


    //natives
    private static final native int _writeBuffer(long safeHandle, byte[] buffer, int size, long frames, int width, int height, int rotation);

}
