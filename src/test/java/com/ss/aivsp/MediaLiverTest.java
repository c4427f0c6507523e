/*
 * Drives MediaLiver against the Device test harness through open, start, previewed frames, pause
 * and resume, stop and close. Each test checks the liver's state, the camera and microphone
 * sources it holds, and the counts the writer recorded for the URL. setUp builds a fresh liver
 * whose listeners log every callback into mReports, and tearDown releases the liver before tearing
 * Device down. Private fields such as mCameraSource, mMICSource and mThread are read through
 * ReflectionHelpers, so renaming them breaks these tests.
 */
package com.ss.aivsp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.content.res.Resources;
import android.media.AudioRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaLiverTest {
    private static final String URL = "rtmp://127.0.0.1/live/test";
    private MediaLiver mLiver;
    /**
     * Callbacks in arrival order: errors as {error, value}, size changes as {-5, width, height},
     * with -5 telling the two apart.
     */
    private final List<int[]> mReports = new ArrayList<>();

    @Before
    public void setUp() {
        Device.setUp();
        mLiver = new MediaLiver(Device.media());
        mLiver.setOnErrorListener((error, value) -> mReports.add(new int[] { error, value }));
        mLiver.setOnSizeChangeListener((width, height) -> mReports.add(new int[] { -5, width, height }));
    }

    @After
    public void tearDown() {
        mLiver.release();
        Device.tearDown();
    }

    /**
     * A URL must be set before open. On success open returns 0 and leaves OPENED, and start then
     * returns 0.
     */
    private void push() {
        mLiver.setUrl(URL);
        assertEquals(0, mLiver.open());
        assertEquals(MediaLiver.OPENED, mLiver.getStatue());
        assertEquals(0, mLiver.start());
        assertTrue(mLiver.isStarted());
    }

    @Test
    public void pushesCameraAndMicrophoneToTheUrl() throws Exception {
        push();
        Device.preview(mLiver, 30);
        mLiver.stop();
        assertEquals(MediaLiver.STOPED, mLiver.getStatue());
        // Device.report reads the writer's counts for this URL out of the teardown result.
        long[] counts = Device.report(Device.tearDown(), URL);
        assertTrue(counts[0] > 0);
        Camera.Size size = Device.camera(mLiver).getParameters().getPreviewSize();
        // Every video frame must arrive whole: a 4:2:0 frame takes width * height * 3 / 2 bytes.
        // For example, 640x480 gives 460800 bytes a frame.
        assertEquals(counts[0] * size.width * size.height * 3 / 2, counts[1]);
        assertTrue(counts[2] > 0);
        CameraSource camera = ReflectionHelpers.getField(mLiver, "mCameraSource");
        // The camera source reports the preview width through its width key.
        assertEquals(Integer.valueOf(size.width), camera.getValue(AVSourceUtils.VideoSource_KeyIsWidthSI));
    }

    @Test
    public void openWithoutUrlFails() {
        // Start before open fails, and open without a URL fails and leaves the liver CLOSED.
        assertEquals(-1, mLiver.start());
        assertEquals(-1, mLiver.open());
        assertEquals(MediaLiver.CLOSED, mLiver.getStatue());
        // the camera and microphone are let go, and an open with a URL opens them again
        CameraSource camera = ReflectionHelpers.getField(mLiver, "mCameraSource");
        assertFalse(camera.IsPreviewing());
        // After the failed open the microphone source has been dropped entirely and the camera no
        // longer previews.
        assertNull(ReflectionHelpers.getField(mLiver, "mMICSource"));
        push();
    }

    @Test
    public void goesThroughItsLifecycle() throws Exception {
        mLiver.setUrl(URL);
        // Even with a URL set, start fails until open has run.
        assertEquals(-1, mLiver.start());
        push();
        Camera camera = Device.camera(mLiver);
        mLiver.pause();
        assertEquals(MediaLiver.PAUSED, mLiver.getStatue());
        // Pause releases the camera. Resume opens a new one, so Device.camera is asked again.
        assertTrue(shadowOf(camera).isReleased());
        mLiver.resume();
        assertEquals(MediaLiver.STARTED, mLiver.getStatue());
        assertTrue(shadowOf(Device.camera(mLiver)).isPreviewing());
        // start while paused resumes, and keeps the one capture thread
        MICSource mic = ReflectionHelpers.getField(mLiver, "mMICSource");
        // The capture thread is taken before the second pause so it can be compared after start
        // resumes.
        Thread capture = ReflectionHelpers.getField(mic, "mThread");
        mLiver.pause();
        assertEquals(0, mLiver.start());
        assertEquals(MediaLiver.STARTED, mLiver.getStatue());
        assertSame(capture, ReflectionHelpers.getField(mic, "mThread"));
        AudioRecord record = ReflectionHelpers.getField(mic, "mAudioRecord");
        // asyncStop returns before the push ends, so the state is polled for up to 100 × 50 ms = 5
        // s.
        mLiver.asyncStop();
        for (int i = 0; i < 100 && mLiver.getStatue() != MediaLiver.STOPED; i++) {
            Thread.sleep(50);
        }
        assertEquals(MediaLiver.STOPED, mLiver.getStatue());
        mLiver.close();
        assertEquals(MediaLiver.CLOSED, mLiver.getStatue());
        assertTrue(shadowOf(camera).isReleased());
        // Close must release the recorder captured earlier, not only the current one.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }

    @Test
    public void pausesAndResumesAVideoOnlyPush() {
        mLiver.release();
        AVMediaInfo media = Device.media();
        // Channel 0 gives a push with no microphone, which must still pause and resume.
        media.setChannel(0);
        mLiver = new MediaLiver(media);
        push();
        mLiver.pause();
        assertEquals(MediaLiver.PAUSED, mLiver.getStatue());
        mLiver.resume();
        // Errors reach the liver through the main looper, so it is idled before the state is
        // checked. Error 7 must not stop the push.
        mLiver.getAivsper().onError(7, 10);
        ShadowLooper.idleMainLooper();
        assertEquals(MediaLiver.STARTED, mLiver.getStatue());
    }

    @Test
    public void aMicrophoneThatCannotRecordEndsItsCaptureThread() throws Exception {
        MICSource mic = new MICSource(Device.media(), new SyncClock(mLiver.getAivsper()));
        assertEquals(0, mic.open());
        // the recorder as Android leaves it without the microphone permission
        ReflectionHelpers.setField(ReflectionHelpers.getField(mic, "mAudioRecord"), "mState", AudioRecord.STATE_UNINITIALIZED);
        assertEquals(0, mic.start());
        ((Thread) ReflectionHelpers.getField(mic, "mThread")).join(2000);
        assertEquals(MICSource.IS_STOP, (int) ReflectionHelpers.getField(mic, "mIsRunning"));
        mic.close();
    }

    @Test
    public void switchesCameraFlashAndFocus() throws Exception {
        push();
        // The push starts on the back camera, and switching opens camera id 1 and previews it.
        assertFalse(mLiver.isFontCamera());
        mLiver.switchCamera();
        assertTrue(mLiver.isFontCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(mLiver)).isPreviewing());

        mLiver.switchFlash();
        assertTrue(mLiver.getFlashStatus());
        // The flash switch puts the camera into torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera(mLiver).getParameters().getFlashMode());

        int w = Resources.getSystem().getDisplayMetrics().widthPixels;
        int h = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The screen centre maps to the middle of the camera's -1000..1000 focus space and gives a
        // box from -50 to 49.
        mLiver.addFocusArea(w / 2, h / 2);
        List<Camera.Area> areas = Device.camera(mLiver).getParameters().getFocusAreas();
        assertEquals(new Rect(-50, -50, 49, 49), areas.get(0).rect);
        // the camera takes one focus area: a second tap moves it
        mLiver.addFocusArea(0, 0);
        areas = Device.camera(mLiver).getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        // A tap at the screen corner maps to -1000, and the box stays inside the range at
        // -1000..-901.
        assertEquals(new Rect(-1000, -1000, -901, -901), areas.get(0).rect);
    }

    @Test
    public void mutedAudioReachesTheWriterAsSilence() throws Exception {
        push();
        // The first 15 frames run muted and the next 15 unmuted.
        mLiver.setIsMute(true);
        assertTrue(mLiver.isMute());
        Device.preview(mLiver, 15);
        mLiver.setIsMute(false);
        Device.preview(mLiver, 15);
        mLiver.stop();
        long[] counts = Device.report(Device.tearDown(), URL);
        assertTrue(counts[4] > 0);
        // Silence must show up in counts[4], but below counts[2], because the second half was not
        // muted.
        assertTrue(counts[4] < counts[2]);
    }

    @Test
    public void reportsSizeAndErrors() throws Exception {
        push();
        // The first report is the size change, with preview height before width. This matches the
        // 90-degree preview rotation checked next.
        assertArrayEquals(new int[] { -5, mLiver.getPreviewHeight(), mLiver.getPreviewWidth() }, mReports.get(0));
        assertEquals(90, mLiver.getPreviewRotate());

        CameraSource camera = ReflectionHelpers.getField(mLiver, "mCameraSource");
        // Error 7 with value 10 sets the camera's target rate to 10, clears its frame total and is
        // passed on as {7, 10}. The push keeps going.
        mLiver.getAivsper().onError(7, 10);
        ShadowLooper.idleMainLooper();
        assertEquals(10, camera.mTargetRate);
        assertEquals(0, camera.getTotalFrames());
        assertArrayEquals(new int[] { 7, 10 }, mReports.get(1));
        assertEquals(MediaLiver.STARTED, mLiver.getStatue());

        // Error 1 stops the push. The listener sees {100, 0} and then {1, 0}, in that order.
        mLiver.getAivsper().onError(1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(MediaLiver.STOPED, mLiver.getStatue());
        assertArrayEquals(new int[] { 100, 0 }, mReports.get(2));
        assertArrayEquals(new int[] { 1, 0 }, mReports.get(3));
    }

    @Test
    public void addsAWatermarkThatFitsTheFrame() throws Exception {
        AVMediaInfo media = mLiver.getMedia();
        // A 64x32 watermark at (10, 20) carries a buffer of 64 * 32 * 3 / 2 = 3072 bytes.
        media.setWaterMarkPath(AVWaterMarkTest.file(AVWaterMarkTest.watermark(64, 32, 10, 20, 64 * 32 * 3 / 2, 0)));
        push();
        VFiltersSource filters = ReflectionHelpers.getField(mLiver, "mVFiltersSource");
        long filter = filters.getFilter(AVFilterUtils.AVWATER_FILTER);
        assertNotEquals(0, filter);
        assertEquals(64, AVFilterUtils.getValue(filter, AVFilterUtils.AVWaterMark_KeyIsWidthSI, -1));
        assertEquals(64 * 32 * 3 / 2, AVFilterUtils.getValue(filter, AVFilterUtils.AVWaterMark_KeyIsBufferU8PAFUN, -1));
        // The same media info, still holding the first path, is reused for the second liver.
        mLiver.release();

        mLiver = new MediaLiver(media);
        // This mark starts at width - 63, so its 64 columns run one pixel past the right edge, and
        // its buffer is 8 bytes instead of 3072. With it, no watermark filter is added.
        media.setWaterMark(new java.io.ByteArrayInputStream(AVWaterMarkTest.watermark(64, 32, media.getWidth() - 63, 0, 8, 0)));
        push();
        filters = ReflectionHelpers.getField(mLiver, "mVFiltersSource");
        assertEquals(0, filters.getFilter(AVFilterUtils.AVWATER_FILTER));
    }
}
