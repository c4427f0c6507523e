/*
 * Checks how AVMediaInfo derives frame size, rotation and I-frame intervals from its settings, how
 * AVUri picks a stream type from a URL's scheme, and how AVUtils scales a source so it covers a
 * screen. Each test builds its own objects, so no state passes between tests.
 */
package com.ss.aivsp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AVMediaInfo, AVUri and AVUtils: how a push is described. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {
    @Test
    public void resolutionComesFromTheTableClampedAt1080P() {
        AVMediaInfo media = new AVMediaInfo();
        // A fresh media info reports a 368 by 640 frame, with width as the short side.
        assertEquals(368, media.getWidth());
        assertEquals(640, media.getHeight());
        media.setVideoResolution(AVMediaInfo.VIDEO_RESOLUTION_480P);
        assertEquals(480, media.getWidth());
        assertEquals(848, media.getHeight());
        // Resolution 7 lies past the table. The value is stored as given, but the size is clamped
        // to the 1080P entry.
        media.setVideoResolution(7);
        assertEquals(7, media.getVideoResolution());
        assertEquals(1080, media.getWidth());
        assertEquals(1920, media.getHeight());
    }

    @Test
    public void landscapeSetsRotation270AndOtherOrientationsAreIgnored() {
        AVMediaInfo media = new AVMediaInfo();
        // Portrait does not touch the rotation, so the 90 set here must survive it.
        media.setRotation(90);
        media.setOrientation(AVMediaInfo.PORTRAIT);
        assertEquals(90, media.getRotation());
        media.setOrientation(AVMediaInfo.LANDSCAPE);
        assertEquals(270, media.getRotation());
        // 5 is no known orientation, so the earlier landscape setting stays in place.
        media.setOrientation(5);
        assertEquals(AVMediaInfo.LANDSCAPE, media.getOrientation());
    }

    @Test
    public void iFrameIntervalsDefaultFromTheFrameRate() {
        AVMediaInfo media = new AVMediaInfo();
        media.setVideoRate(25);
        // The maximum interval defaults to the frame rate (25). The minimum is half of it, and
        // integer division makes 25 / 2 = 12.
        assertEquals(25, media.getVideoMaxIInterval());
        assertEquals(12, media.getVideoMinIInterval());
        // Explicit setters override both derived defaults.
        media.setVideoMaxIInterval(50);
        media.setMinIInterval(5);
        assertEquals(50, media.getVideoMaxIInterval());
        assertEquals(5, media.getVideoMinIInterval());
    }

    @Test
    public void uriTypeComesFromTheScheme() {
        // rtmps maps to RTMP and https to HTTP. An unknown scheme or a null URL yields null rather
        // than an object, and a known URL keeps its string unchanged.
        assertEquals(AVUri.RTMP, AVUri.get("rtmps://h/a").getType());
        assertEquals(AVUri.RTSP, AVUri.get("rtsp://h/a").getType());
        assertEquals(AVUri.FILE, AVUri.get("file:///a").getType());
        assertEquals(AVUri.HTTP, AVUri.get("https://h/a").getType());
        assertEquals("https://h/a", AVUri.get("https://h/a").getUri());
        assertNull(AVUri.get("ftp://h/a"));
        assertNull(AVUri.get(null));
    }

    @Test
    public void scaleCoversTheScreenCentred() {
        // To cover the screen the larger scale wins: 1920 / 480 = 4 beats 1080 / 640. That gives w
        // = 640 * 4 = 2560 and x = (1080 - 2560) / 2 = -740. The wide case is the same with axes
        // swapped.
        AVUtils.ScaleInfo tall = AVUtils.getScaleInfoFromSize(640, 480, 1080, 1920);
        assertArrayEquals(new int[] { -740, 0, 2560, 1920 }, new int[] { tall.x, tall.y, tall.w, tall.h });
        AVUtils.ScaleInfo wide = AVUtils.getScaleInfoFromSize(480, 640, 1920, 1080);
        assertArrayEquals(new int[] { 0, -740, 1920, 2560 }, new int[] { wide.x, wide.y, wide.w, wide.h });
    }
}
