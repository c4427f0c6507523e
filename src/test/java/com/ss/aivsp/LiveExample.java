package com.ss.aivsp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.aivsp.widget.ScalpelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: an example of the SDK, run with `mvn -q test -Dtest=LiveExample`. It pushes the
 * (Robolectric) camera and microphone with a watermark to an RTMP URL for three seconds, shows the
 * QoS overlay's text, and stops; the native core's stand-in then prints what its writer sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    @Test
    public void run() throws Exception {
        Device.setUp();
        AVMediaInfo media = Device.media();
        media.setVideoResolution(AVMediaInfo.VIDEO_RESOLUTION_480P);
        media.setWaterMark(new java.io.ByteArrayInputStream(AVWaterMarkTest.watermark(64, 32, 16, 16, 64 * 32 * 3 / 2, 0)));

        MediaLiver liver = new MediaLiver(media);
        liver.setOnSizeChangeListener((width, height) -> System.out.println("preview " + width + "x" + height));
        liver.setUrl("rtmp://127.0.0.1/live/example");
        liver.open();
        liver.start();
        Device.preview(liver, 45);

        ScalpelView scalpel = new ScalpelView(RuntimeEnvironment.getApplication());
        scalpel.setUrl(media.getUri().getUri());
        scalpel.open(liver.getAivsper());
        scalpel.flushQosInfo();
        print(scalpel);

        liver.stop();
        liver.close();
        Device.tearDown();
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
