/*
 * Tests CameraManager's choice of preview size, frame rate, display orientation, flash support and
 * focus area on Device's cameras. set rewrites the camera's parameter lists before a call, to
 * stand for what a driver offers. setUp opens the default camera and reads its Camera by
 * reflection, so tests can check the parameters CameraManager wrote to it.
 */
package com.ss.aivsp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private CameraManager mManager;
    private Camera mCamera;

    @Before
    public void setUp() {
        Device.setUp();
        mManager = new CameraManager(null);
        assertNotNull(mManager.openDefaultCamera(false));
        mCamera = ReflectionHelpers.getField(mManager, "mCamera");
    }

    @After
    public void tearDown() {
        mManager.releaseCameraAndPreview();
        Device.tearDown();
    }

    /**
     * A null value removes the key, as for a driver that lists nothing under it.
     */
    private void set(String key, String value) {
        Camera.Parameters params = mCamera.getParameters();
        if (value == null) {
            params.remove(key);
        } else {
            params.set(key, value);
        }
        mCamera.setParameters(params);
    }

    @Test
    public void picksTheSmallestPreviewSizeThatHoldsTheStream() {
        set("preview-size-values", "1280x720,960x540,640x480");
        // The stream's larger side is checked against the width. 640x480 cannot hold 848, so
        // 960x540 is the smallest size that holds 848x480.
        mManager.fixPreviewResolution(480, 848);
        assertEquals(960, mManager.getPreviewWidth());
        assertEquals(540, mManager.getPreviewHeight());
        assertEquals(960, mCamera.getParameters().getPreviewSize().width);
        // none is large enough and the driver names no size for video: the current size stays
        mManager.fixPreviewResolution(1080, 1920);
        assertEquals(960, mManager.getPreviewWidth());
        assertEquals(540, mCamera.getParameters().getPreviewSize().height);
    }

    @Test
    public void picksTheFirstFpsRangeOrTheClosestRate() {
        int[] range = new int[2];
        // 20 falls in the first listed range, 10000 to 30000 (frames a second times 1000), and
        // that whole range is set.
        assertEquals(20, mManager.fixPreviewRate(20));
        mCamera.getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 10000, 30000 }, range);
        assertEquals(15, mManager.fixPreviewRate(15));
        mCamera.getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 15000, 15000 }, range);

        set("preview-fps-range-values", null);
        // With no range list, the rate is set as a single frame rate, and a request of 20 comes
        // back as 15.
        assertEquals(15, mManager.fixPreviewRate(20));
        assertEquals(15, mCamera.getParameters().getPreviewFrameRate());
    }

    @Test
    public void displayOrientationCompensatesFrontAndBackCameras() {
        // Camera 0 faces back at 90 and camera 1 faces front at 270. For the back camera at
        // ROTATION_270, (90 - 270 + 360) % 360 = 180. For the front camera at ROTATION_90, (360 -
        // (270 + 90) % 360) % 360 = 0.
        assertEquals(90, mManager.getCameraDisplayOrientation(Surface.ROTATION_0, 0));
        assertEquals(180, mManager.getCameraDisplayOrientation(Surface.ROTATION_270, 0));
        assertEquals(90, mManager.getCameraDisplayOrientation(Surface.ROTATION_0, 1));
        assertEquals(0, mManager.getCameraDisplayOrientation(Surface.ROTATION_90, 1));
        assertEquals(270, mManager.getCameraRotation());
        assertEquals(90, mManager.fixPreviewOrientation(Surface.ROTATION_0));
        assertEquals(90, shadowOf(mCamera).getDisplayOrientation());
        // CameraSource passes its preview rotation in degrees: 90 for a landscape push
        assertEquals(90, mManager.fixPreviewOrientation(90));
        assertEquals(0, shadowOf(mCamera).getDisplayOrientation());
    }

    @Test
    public void flashNeedsAModeOtherThanOffAndTorch() {
        // The default flash list offers a mode other than off and torch. When only those two are
        // listed, flash counts as unsupported.
        assertTrue(mManager.isFlashSupported());
        set("flash-mode-values", "off,torch");
        assertFalse(mManager.isFlashSupported());
    }

    @Test
    public void focusAreaIsClampedInsideTheCameraRange() {
        // A touch far outside the camera's -1000 to 1000 range gives a 99-by-99 rectangle pushed
        // back inside it, here against the left and bottom edges.
        mManager.addFocusArea(-2000, 2000);
        assertEquals(new Rect(-1000, 900, -901, 999), mCamera.getParameters().getFocusAreas().get(0).rect);
    }
}
