/*
 * Checks ScalpelView, which shows QoS text rows for a push. open builds one child per row from a
 * liver's Aivsper, start fills and then refreshes them, and each row reads name,s:…,f:…,e:…. setUp
 * opens a liver on the same URL the view is given, so the view can match it, and tearDown releases
 * that liver before Device teardown.
 */
package com.ss.aivsp.widget;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.aivsp.AVLogger;
import com.ss.aivsp.Device;
import com.ss.aivsp.MediaLiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScalpelViewTest {
    private MediaLiver mLiver;
    private ScalpelView mView;

    @Before
    public void setUp() {
        Device.setUp();
        mLiver = new MediaLiver(Device.media());
        mLiver.setUrl("rtmp://127.0.0.1/live/qos");
        assertEquals(0, mLiver.open());
        mView = new ScalpelView(RuntimeEnvironment.getApplication());
        mView.setUrl("rtmp://127.0.0.1/live/qos");
    }

    @After
    public void tearDown() {
        mLiver.release();
        Device.tearDown();
    }

    private String text(int index) {
        return ((TextView) mView.getChildAt(index)).getText().toString();
    }

    @Test
    public void listsTheCoreNodesWithTheirFigures() throws Exception {
        mView.open(mLiver.getAivsper());
        // the URL, the log labels, the summary, then a row for each node: the liver, the video
        // encoder, the audio encoder, the writer, the filters, the microphone and the camera
        assertEquals(3 + 7, mView.getChildCount());
        mView.start();
        ShadowLooper.idleMainLooper();
        // Before start the liver row shows s:1. The summary ends with the frame rate and bitrate
        // of the media the liver was built with.
        assertTrue(text(3).startsWith("liver,s:1,"));
        assertTrue(text(2).endsWith("video info frameRate:15,bitrate:800"));

        assertEquals(0, mLiver.start());
        // the rows refresh every second
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(3).startsWith("liver,s:2,"));
        // flushQosInfo rereads every node before the rows are compared. The software encoder is
        // named x264, and the filters node stays at s:0.
        mView.flushQosInfo();
        String rows = "";
        for (int i = 3; i < mView.getChildCount(); i++) {
            rows += text(i) + "\n";
        }
        assertEquals("liver,s:2,f:0,e:0\nx264,s:2,f:0,e:0\naac,s:2,f:0,e:0\nrtmp,s:2,f:0,e:0\n"
                + "filters,s:0,f:0,e:0\nmic,s:2,f:0,e:0\ncamera,s:2,f:0,e:0\n", rows);
        // Once pushing, the summary starts with a CPU figure shown to two decimals.
        assertTrue(text(2).matches("cpu:\\d+\\.\\d\\d,video info frameRate:15,bitrate:800"));
        mView.stop();
        mLiver.stop();
    }

    @Test
    public void listsTheRunningSourcesAfterAFailedOpen() {
        mLiver.release();
        mLiver = new MediaLiver(Device.media());
        // The first open fails without a URL. Sources created by the second open must still appear
        // as rows, with no null text.
        assertEquals(-1, mLiver.open());
        mLiver.setUrl("rtmp://127.0.0.1/live/qos");
        assertEquals(0, mLiver.open());
        assertEquals(0, mLiver.start());
        mView.open(mLiver.getAivsper());
        mView.start();
        mView.flushQosInfo();
        String rows = "";
        for (int i = 3; i < mView.getChildCount(); i++) {
            rows += text(i) + "\n";
        }
        assertTrue(rows, rows.contains("mic,s:2,") && rows.contains("camera,s:2,"));
        assertFalse(rows, rows.contains("null"));
        mView.stop();
        mLiver.stop();
    }

    @Test
    public void aTapOnALogLabelSwitchesThatLevel() {
        mView.open(mLiver.getAivsper());
        // Child 1 holds the log labels, one per level, indexed by the AVLogger level.
        TextView verbose = (TextView) ((ViewGroup) mView.getChildAt(1)).getChildAt(AVLogger.LOG_VERBOSE);
        assertEquals(" V OFF", verbose.getText().toString());
        verbose.performClick();
        assertEquals(" V ON  ", verbose.getText().toString());
        // A click turns on bit 0 of LogTurnOn and relabels the view.
        assertEquals(1, AVLogger.LogTurnOn & 1);
        verbose.performClick();
        assertEquals(" V OFF", verbose.getText().toString());
        // A second click clears that bit again, and LogTurnOn must then be exactly 0x70.
        assertEquals(0x70, AVLogger.LogTurnOn);
    }
}
