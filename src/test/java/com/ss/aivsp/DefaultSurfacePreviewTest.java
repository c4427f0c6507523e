/*
 * Checks that DefaultSurfacePreview gives the camera the SurfaceView's holder when the surface
 * exists before the liver opens. It also checks that the holder is detached when the surface is
 * destroyed and attached again when it is recreated while the camera runs.
 */
package com.ss.aivsp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultSurfacePreviewTest {
    private MediaLiver mLiver;

    @After
    public void tearDown() {
        mLiver.release();
        Device.tearDown();
    }

    @Test
    public void attachesTheSurfaceWhicheverComesFirst() {
        Device.setUp();
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        SurfaceHolder holder = view.getHolder();
        mLiver = new MediaLiver(Device.media());
        mLiver.setPreviewSource(new DefaultSurfacePreview(view));
        mLiver.setUrl("rtmp://127.0.0.1/live/preview");
        // the surface first, then the camera
        assertEquals(0, mLiver.open());
        assertSame(holder, shadowOf(Device.camera(mLiver)).getPreviewDisplay());

        // the surface goes and comes back while the camera runs
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertNull(shadowOf(Device.camera(mLiver)).getPreviewDisplay());
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, shadowOf(Device.camera(mLiver)).getPreviewDisplay());
    }
}
