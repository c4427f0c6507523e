/*
 * Wraps the legacy android.hardware.Camera API to open one camera, configure its preview and
 * deliver frames to a CameraSource. Camera ids are sorted into front and back once, when the class
 * loads. openDefaultCamera picks an id, releases any open camera, opens the new one, asks for NV21
 * and returns a preferred recording profile. Callers then tune resolution, frame rate and
 * orientation, call startPreview, and feed preview buffers through addCallbackBuffer. mCamera and
 * mCurrentCamera are the state shared by all of these. Several methods dereference mCamera
 * directly, so they need a successfully opened camera.
 */
package com.ss.aivsp;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole class is built on the deprecated Camera API.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private static final String LOG_TAG = CameraManager.class.getSimpleName();

    // The camera object that accesses the camera and its parameters through the
    // Android API.
    private Camera mCamera;

    // The currently active camera.
    private int mCurrentCamera;

    // Cameras indexed by their camera id.
    private final SparseArray<Camera> mCameras;

    // Ids of the front facing cameras of this device.
    private static final Integer[] mFrontFacing;

    // Ids of the back facing cameras of this device.
    private static final Integer[] mBackFacing;

    // True if the currently active camera is a front facing camera.
    private boolean mIsCurrentFront = false;

    // The currently active CameraSource object.
    private CameraSource mPreviewCallback;

    // Flag to hold the current preview state.
    private boolean mIsPreviewing;

    /**
     * Display orientation computed by fixPreviewOrientation and returned by getDisplayRotation.
     */
    private int mFixedDegrees;
    /**
     * Sensor mounting orientation, recorded as a side effect of getCameraDisplayOrientation.
     */
    private int mCameraRotate;
    /**
     * Bytes per preview frame, computed in startPreview from the format and size active at that
     * moment.
     */
    private int mFrameSize;
    /**
     * Preview width and height are first chosen in fixPreviewResolution and then overwritten with
     * the camera's actual size in startPreview.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * The preview format read back from the driver after NV21 was requested; getImageFormat maps
     * it to an AVPixUtils constant.
     */
    private int mImageFormat;

    // A static constructor that initializes all the immutable state of the
    // camera manager.
    static {
        // Runs once per class load. Any camera not reported as front facing is counted as back
        // facing.
        CameraInfo cameraInfo = new CameraInfo();
        int n = Camera.getNumberOfCameras();

        ArrayList<Integer> front = new ArrayList<Integer>();
        ArrayList<Integer> back = new ArrayList<Integer>();

        // Determine which cameras are facing front and back.
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                front.add(Integer.valueOf(i));
            } else {
                back.add(Integer.valueOf(i));
            }
        }
        mFrontFacing = front.toArray(new Integer[front.size()]);
        mBackFacing = back.toArray(new Integer[back.size()]);

    }

    /**
     * mCurrentCamera of -1 means no camera is open.
     */
    public CameraManager(CameraSource callback) {
        mCameras = new SparseArray<Camera>();
        mIsCurrentFront = false;
        mCurrentCamera = -1;
        mPreviewCallback = callback;
    }

    /**
     * Returns the id of the first back facing camera.
     */
    public static int getFirstBackFacingCameraId() {
        // Throws ArrayIndexOutOfBoundsException when the device has no back camera, so check
        // hasBackFacingCamera first.
        return mBackFacing[0];
    }

    public static boolean hasBackFacingCamera() {
        return (mBackFacing.length > 0);
    }

    public static boolean hasCamera() {
        return hasBackFacingCamera() || hasFrontFacingCamera();
    }

    public static boolean hasFrontFacingCamera() {
        return (mFrontFacing.length > 0);
    }

    public boolean isCurrentFront() {
        return mIsCurrentFront;
    }

    /**
     * Stops the preview and detaches the callback before releasing the camera. Any exception is
     * printed and swallowed, and the steps after the throwing one, including clearing mCamera, are
     * skipped.
     */
    protected void releaseCameraAndPreview() {
        try {
            if (mCamera != null) {
                stopPreview();
                mCamera.setPreviewCallback(null);
                mCameras.remove(mCurrentCamera);
                mCamera.release();
                mCamera = null;
                mCurrentCamera = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * usage:
    * CamcorderProfile profile = openDefaultCamera(false);
    * 
	* Opens a suitable camera, this method is not thread safe.
	* @param is_front_first whether the camera should prefer a front facing camera or not.
	* @return user's prefer camera profile, or null if no camera could be opened
    */
    public CamcorderProfile openDefaultCamera(boolean is_front_first) {
        // Stays -1 when no camera of the preferred kind, or of the back-facing fallback, exists;
        // safeCameraOpen then returns null.
        int camera_id = -1;

        if (is_front_first && hasFrontFacingCamera()) {
            camera_id = mFrontFacing[0];
        } else if (hasBackFacingCamera()) {
            camera_id = mBackFacing[0];
        }

        if (camera_id == mCurrentCamera) {
            releaseCameraAndPreview();
        }

        return safeCameraOpen(is_front_first, camera_id);
    }

    /**
     * Returns null when the id is -1, when opening or configuring throws, or when no recording
     * profile is available.
     */
    private CamcorderProfile safeCameraOpen(boolean is_front, int requested_cameraid) {

        CamcorderProfile prefer_profile = null;
        if (requested_cameraid == -1) {
            return prefer_profile;
        }

        try {
            releaseCameraAndPreview();
            mCamera = Camera.open(requested_cameraid);

            if (mCamera != null) {
                // warn: setting the preview format may fail in setParameters
                Parameters params = mCamera.getParameters();
                params.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(params);
                // The format is read back because the driver may keep a different one than
                // requested.
                mImageFormat = mCamera.getParameters().getPreviewFormat();
                if (ImageFormat.NV21 != mImageFormat) {
                    // no way to check whether the format is force converted or really supported
                }

                // Set only after the open succeeded, because getCamcorderProfile queries profiles
                // for mCurrentCamera.
                mCurrentCamera = requested_cameraid;
                mIsCurrentFront = is_front;
                prefer_profile = getCamcorderProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefer_profile;
    }

    public boolean isCameraReady() {
        return mCamera != null;
    }

    protected boolean isPreviewing() {
        return mIsPreviewing;
    }

    protected void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        mIsPreviewing = false;
    }

    /**
     * Frame size is width * height * bits per pixel / 8. For example, 640x480 NV21 at 12 bits
     * gives 460800 bytes. The callback is registered with buffers, so frames arrive only in
     * buffers the caller has queued through addCallbackBuffer.
     */
    protected void startPreview(boolean fancyCameraFlash, boolean fancyCameraFocus) {

        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            int bits_per_pixel =  ImageFormat.getBitsPerPixel(params.getPreviewFormat());
            Camera.Size size = params.getPreviewSize();
            mFrameSize = size.width * size.height * bits_per_pixel / 8;
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.startPreview();
            mIsPreviewing = true;

            enableFancyCameraFeatures(fancyCameraFlash, fancyCameraFocus);
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }

    /**
     * Has no effect unless a preview is already running.
     */
    public void setPreviewDisplay(SurfaceHolder holder){
        if (mIsPreviewing) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPreviewDisplay(SurfaceTexture holder){
        if (mIsPreviewing) {
            try {
                mCamera.setPreviewTexture(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queued buffers should be sized from getFrameSize, and they are ignored while no camera is
     * open.
     */
    public void addCallbackBuffer(byte[] buffer){
        if(mCamera != null){
            mCamera.addCallbackBuffer(buffer);
        }
    }

    public int getCurrentPreviewFormat() {
        Camera.Parameters params = mCamera.getParameters();
        return params.getPreviewFormat();
    }
    public int getImageFormat(){
        // Any format other than NV21 maps to -1.
        return (ImageFormat.NV21 == mImageFormat) ? AVPixUtils.NV21 : -1;
    }

    public int getDisplayRotation(){
        return mFixedDegrees;
    }
    
    public int getPreviewWidth(){
        return mPreviewWidth;
    }
    public int getPreviewHeight(){
        return mPreviewHeight;
    }

    /**
     * @return the orientation of the current camera as installed on the device, in degrees.
     */
    public int getCameraRotation(){
        return mCameraRotate;
    }

    /**
     * @return the size in bytes of one preview frame
     */
    public int getFrameSize(){
        return mFrameSize;
    }
    /**
     * Returns true if this device has a front facing camera.
     */
    public boolean isFrontCameraSupported() {
        // Instance counterpart of the static facing checks.
        return mFrontFacing != null && mFrontFacing.length > 0;
    }

    /**
     * Returns true if this device has a back facing camera.
     */
    public boolean isBackCameraSupported() {
        return mBackFacing != null && mBackFacing.length > 0;
    }

    /**
     * Returns true if the flash is supported, false otherwise.
     */
    @SuppressLint("InlinedApi")
    public boolean isFlashSupported() {
        // Requires an opened camera.
        Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();

        // If the camera has no flash modes then return false.
        if (flashModes == null || flashModes.size() == 0) {
            return false;
        }

        for (String flashMode : flashModes) {
            if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                return true;
            }

            // Any mode other than off and torch counts as flash support.
            if (!Parameters.FLASH_MODE_TORCH.equals(flashMode) && !Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                return true;
            }
        }

        // Only off and torch modes are supported.
        return false;
    }

    /**
     * True selects torch mode, a continuous light, rather than flash-on.
     */
    public void changeFlashState(boolean supportFlash) {
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();
            if (supportFlash) {
                params.setFlashMode(Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(params);
        }
    }

    @SuppressWarnings("unused")
    public boolean isFocusAreasSupported() {
        boolean ret = false;

        // The focus area query is used only on API level 14 and above; earlier levels report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mCamera != null && mCamera.getParameters().getMaxNumFocusAreas() > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public void addFocusArea(int drag_x, int drag_y) {
        if (mCamera == null) {
            return;
        }

        Camera.Parameters params = mCamera.getParameters();
        List<Area> focus_area_list = params.getFocusAreas();
        if (focus_area_list == null) {
            focus_area_list = new ArrayList<Camera.Area>();
        }

        // Clamping to ±950 keeps the 100-unit square inside the driver's -1000..1000 coordinate
        // space. A drag at 980 becomes 950 and yields the rectangle 900..999.
        if (drag_x < -950) {
            drag_x = -950;
        } else if (drag_x > 950) {
            drag_x = 950;
        }

        if (drag_y < -950) {
            drag_y = -950;
        } else if (drag_y > 950) {
            drag_y = 950;
        }

        final int FOCUS_AREA_SIZE = 100;
        Rect rect = new Rect(drag_x - FOCUS_AREA_SIZE / 2, drag_y - FOCUS_AREA_SIZE / 2,
                drag_x + FOCUS_AREA_SIZE / 2 - 1, drag_y + FOCUS_AREA_SIZE / 2 - 1);
        // The weight 500 lies in the camera API's allowed range of 1 to 1000.
        Camera.Area new_area = new Camera.Area(rect, 500);
        // Appends to the areas already set, so each call adds one more area; at the camera's
        // maximum the oldest one makes room.
        if (!focus_area_list.isEmpty() && focus_area_list.size() >= params.getMaxNumFocusAreas()) {
            focus_area_list.remove(0);
        }
        focus_area_list.add(new_area);
        params.setFocusAreas(focus_area_list);
        mCamera.setParameters(params);
    }

    /**
     * Prefers continuous video focus, falls back to infinity, and otherwise leaves the mode alone.
     * Parameters are written back only when the mode was changed.
     */
    private void startContinuousAutoFocus() {
        if (mCamera != null) {
            boolean need_set_params = false;
            Camera.Parameters params = mCamera.getParameters();
            List<String> supported_focusMode_list = params.getSupportedFocusModes();
            if (supported_focusMode_list != null) {
                if (supported_focusMode_list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    need_set_params = true;
                } else if (supported_focusMode_list.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    need_set_params = true;
                }
            }
            if (need_set_params) {
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * startPreview calls this after the preview has started.
     */
    public void enableFancyCameraFeatures(boolean fancyCameraFlash, boolean fancyCameraFocus) {
        if (fancyCameraFocus) {
            startContinuousAutoFocus();
        }

        if (fancyCameraFlash) {
            changeFlashState(true);
        }
    }

    /**
     * @param rotation See comments in fixPreviewOrientation()
     * @param camera_id the camera's index of Camera class
     * @return the display orientation in degrees for a correct preview
     */
    public int getCameraDisplayOrientation(int rotation, int camera_id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camera_id, info);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        mCameraRotate = info.orientation;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public List<Integer> getSupportedPreviewFormat(){
        Camera.Parameters params = mCamera.getParameters();
        return params.getSupportedPreviewFormats();
    }

    /**
     * @param rotation of the device, see Surface.ROTATION_0 and other constants
     * @return the final fixed degree, it may not equals to input param rotation
     */
    public int fixPreviewOrientation(int rotation) {
        // Uses mCurrentCamera, so a camera must be open. The result is kept for
        // getDisplayRotation.
        mFixedDegrees = getCameraDisplayOrientation(rotation, mCurrentCamera);
        mCamera.setDisplayOrientation(mFixedDegrees - rotation);
        AVLogger.d(LOG_TAG,"Fixed orientation: {}" + mFixedDegrees);
        return mFixedDegrees;
    }

    /**
     * Tries 480P, then 720P, then HIGH, and the first profile that exists wins. Below Honeycomb no
     * profile is checked, so the result is null. A found profile has its codecs forced to AAC and
     * H264.
     */
    public CamcorderProfile getCamcorderProfile() {
        int[] prefer_orders = new int[] {
                CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_HIGH
        };
        CamcorderProfile camera_profile = null;

        for (int idx = 0; idx < prefer_orders.length; idx++) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                if (CamcorderProfile.hasProfile(mCurrentCamera, prefer_orders[idx])) {
                    camera_profile = CamcorderProfile.get(mCurrentCamera, prefer_orders[idx]);
                    if (camera_profile != null){
                        break;
                    }
                }
            }
        }

        if (camera_profile != null) {
            camera_profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            camera_profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        }

        return camera_profile;
    }

    /**
     * Picks the smallest-area supported size that covers the request in either orientation.
     * Requesting 640x360 from 1920x1080, 1280x720 and 640x480 selects 640x480 (area 307200). If no
     * size covers it, the driver's preferred video size is used; failing that, the current size is
     * kept.
     */
    public void fixPreviewResolution(int preferStreamWidth, int preferStreamHeight) {
 
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizeList = params.getSupportedPreviewSizes();
        
        boolean doSetSize = false;
        if (supportedPreviewSizeList != null) {
            int area_diff = 0;
            int most_fit_index = -1;
            
            for (int idx = 0; idx < supportedPreviewSizeList.size(); idx++) {
                Camera.Size psize = supportedPreviewSizeList.get(idx);
                
                //select the smallest area
                if(psize.width >= preferStreamWidth && psize.height >= preferStreamHeight
                            || psize.width >= preferStreamHeight && psize.height >= preferStreamWidth){
                    int value = psize.width * psize.height;
                    // The first covering size seeds the minimum, and on a tie of areas the earlier
                    // size is kept.
                    if (most_fit_index == -1) {
                        most_fit_index = idx;
                        area_diff = value;
                    } else if (area_diff > value){
                        area_diff = value;
                        most_fit_index = idx;
                    }
                }
            }
            
            if(most_fit_index != -1){
                doSetSize = true;
                Camera.Size psize = supportedPreviewSizeList.get(most_fit_index);
                mPreviewWidth = psize.width;
                mPreviewHeight = psize.height;
            }
         }
        
        if (!doSetSize && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            Camera.Size csize = params.getPreferredPreviewSizeForVideo();
            if(csize != null){
                mPreviewWidth = csize.width;
                mPreviewHeight = csize.height;
                doSetSize = true;
            }
        }
        if (doSetSize) {
            params.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mCamera.setParameters(params);
        } else {
            mPreviewWidth = params.getPreviewSize().width;
            mPreviewHeight = params.getPreviewSize().height;
        }
    }

    /**
     * Fps ranges are expressed in frames per second times 1000. A request of 30 becomes 30000, and
     * the first range containing it, such as [15000, 30000], is applied. If no range contains it,
     * nothing is set, and the requested rate is returned either way.
     */
    public int fixPreviewRate(int suggestedFrameRate) {
        Camera.Parameters params = mCamera.getParameters();
        List<int[]> supportedFpsList = params.getSupportedPreviewFpsRange();
        if (supportedFpsList != null) {
            suggestedFrameRate *= 1000;

            for (int[] fps: supportedFpsList) {
                if (fps[0] <= suggestedFrameRate && fps[1] >= suggestedFrameRate) {
                    params.setPreviewFpsRange(fps[0], fps[1]);
                    mCamera.setParameters(params);
                    break;
                }
            }
            // Restores whole frames per second for the return value.
            suggestedFrameRate /= 1000;
        } else {
            // Fallback for drivers without fps ranges: picks the nearest discrete rate, keeping
            // the earlier one on a tie. Requesting 25 from 15, 24 and 30 gives differences of 10,
            // 1 and 5, so 24 is set and returned.
            List<Integer> supportedRateList = params.getSupportedPreviewFrameRates();
            if (supportedRateList != null) {
                int min_idx = -1;
                int min_diff = -1;
                int rate = -1;
                for (int idx = 0, list_size = supportedRateList.size(); idx < list_size; idx++) {
                    rate = supportedRateList.get(idx);
                    int diff = Math.abs(rate - suggestedFrameRate);
                    if (min_idx == -1) {
                        min_diff = diff;
                        min_idx = idx;
                    } else if (min_diff > diff) {
                        min_diff = diff;
                        min_idx = idx;
                    }
                }
                if (min_idx != -1) {
                    suggestedFrameRate = supportedRateList.get(min_idx);
                    params.setPreviewFrameRate(suggestedFrameRate);
                } 
            } else {
                params.setPreviewFrameRate(suggestedFrameRate);
                AVLogger.d(LOG_TAG,"Supported FPS is null, using frame rate of {}." + suggestedFrameRate);
            }
            mCamera.setParameters(params);
        }
        return suggestedFrameRate;
    }
    
    /**
     * Only NV21 is accepted. Anything else is logged and leaves the stored format unchanged, and
     * the camera parameters are never touched here.
     */
    public void setImageFormat(int format){
        if(format == AVPixUtils.NV21){
            mImageFormat = ImageFormat.NV21;   
        }else{
            AVLogger.e(LOG_TAG,"format is not support!");
        }
    }
    
    /**
     * Passes the CameraSource as the AutoFocusCallback, so the focus result goes to the same
     * object that receives preview frames.
     */
    public void autoFocus(){
        if(mCamera!=null){
            mCamera.autoFocus(mPreviewCallback);
        }
    }
    /**
     * Reapplies continuous focus and re-registers the buffered preview callback on the open
     * camera.
     */
    public void setForVideoRecording(){
        if(mCamera != null){
            startContinuousAutoFocus();
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);  //don't use default bytes allocation, preview callback buffers are supplied by the caller
        }
    }

}
