/*
 * Exercises hardware encoder detection. VCFTest probes the encoders Device registers and writes
 * either colorFormat2.data with the chosen format or disablehw2.data into the app files directory.
 * isNeedTest and isSupportHardWareEnc read those files back. The last test pushes through the
 * hardware path and checks the QoS node order and frame counts. tearDown deletes both files and
 * resets VideoCodec's format statics and VCFTest's static flags through reflection, since these
 * outlive a test and would carry one detection result into the next.
 */
package com.ss.aivsp.mc;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.ss.aivsp.AVMediaInfo;
import com.ss.aivsp.Device;
import com.ss.aivsp.MediaLiver;
import com.ss.aivsp.QosNode;
import com.ss.aivsp.VideoCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Hardware encoder detection (VCFTest, MCService, MCDetector) and hardware encoding. */
@RunWith(RobolectricTestRunner.class)
public class VCFTestTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final File mColorFormatFile = new File(mContext.getFilesDir(), "colorFormat2.data");
    private final File mDisableFile = new File(mContext.getFilesDir(), "disablehw2.data");

    @Before
    public void setUp() {
        Device.setUp();
    }

    @After
    public void tearDown() {
        mColorFormatFile.delete();
        mDisableFile.delete();
        VideoCodec.setFormat(-1);
        VideoCodec.setColorFormat(-1);
        for (String flag : new String[] { "mExistDisableHWFile", "mTestFinish", "mFirstStart" }) {
            ReflectionHelpers.setStaticField(VCFTest.class, flag, false);
        }
        ReflectionHelpers.setStaticField(VCFTest.class, "mAppDir", null);
        Device.tearDown();
    }

    /** Runs the test, idling the main looper (which connects the service) until file appears. */
    private void detect(File file) throws InterruptedException {
        new VCFTest(mContext).start();
        // The probe runs off the test thread, so this polls up to 400 × 25 ms = 10 s.
        for (int i = 0; i < 400 && !file.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(file.exists());
        // After the file appears, a short wait and one more idle let main-thread callbacks run
        // before the asserts.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detectsTheEncoderColorFormat() throws Exception {
        Device.addEncoder("OMX.test.avc.encoder", CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                CodecCapabilities.COLOR_FormatYUV420Planar);
        detect(mColorFormatFile);
        // the pass-through encoder gives back the planar test frame first, and of the formats the
        // OS knows, the one latest in MCFrame.OSColorFormats is kept
        assertEquals(0, VideoCodec.getFormat());
        assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, VideoCodec.getColorFormat());
        // On success there is no disable file, no further test is needed, and hardware encoding is
        // reported as supported.
        assertFalse(mDisableFile.exists());
        assertFalse(VCFTest.isNeedTest(mContext));
        assertTrue(VCFTest.isSupportHardWareEnc(mContext));
    }

    @Test
    public void disablesHardwareEncodingWithoutAUsableEncoder() throws Exception {
        // With no encoder registered, detection ends by writing the disable file.
        detect(mDisableFile);
        assertFalse(VCFTest.isNeedTest(mContext));
        assertFalse(VCFTest.isSupportHardWareEnc(mContext));

        mDisableFile.delete();
        // An encoder under this name alone still ends in the disable file, with no format stored.
        Device.addEncoder("OMX.google.h264.encoder", CodecCapabilities.COLOR_FormatYUV420Planar);
        detect(mDisableFile);
        assertFalse(mColorFormatFile.exists());
        assertEquals(-1, VideoCodec.getFormat());
    }

    @Test
    public void aStoredFormatOfMinusOneIsNoSupport() throws Exception {
        // A stored pair of -1 values counts as a finished test that found no hardware support.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mColorFormatFile))) {
            out.writeInt(-1);
            out.writeInt(-1);
        }
        assertFalse(VCFTest.isNeedTest(mContext));
        assertFalse(VCFTest.isSupportHardWareEnc(mContext));
    }

    @Test
    public void pushesThroughTheHardwareEncoder() throws Exception {
        Device.addEncoder("OMX.test.avc.encoder", CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        detect(mColorFormatFile);
        AVMediaInfo media = Device.media();
        media.setIsHardWareEnc(true);
        MediaLiver liver = new MediaLiver(media);
        liver.setUrl("rtmp://127.0.0.1/live/hw");
        assertEquals(0, liver.open());
        assertEquals(0, liver.start());
        Device.preview(liver, 30);
        String names = "";
        QosNode vmc = null;
        // Collects node names in list order. Type 101 marks the hardware video encoder node, kept
        // for the frame check.
        for (QosNode node : liver.getAivsper().getQosGlean().getQosInfos()) {
            names += node.getName() + " ";
            vmc = node.getType() == 101 ? node : vmc;
        }
        // The hardware encoder appears as vmc, second after the liver.
        assertEquals("liver vmc aac rtmp filters mic camera ", names);
        liver.stop();
        // After stop, no thread may still be running code from VideoCodec or its inner classes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.getClassName().startsWith("com.ss.aivsp.VideoCodec"));
            }
        }
        long[] counts = Device.report(Device.tearDown(), "rtmp://127.0.0.1/live/hw");
        assertTrue(counts[0] > 0);
        // The encoder must have output at least as many frames as the writer received.
        assertTrue(vmc.getValue(QosNode.QosSource_KeyIsOutputFramesSI) >= counts[0]);
        liver.release();
        // Clears the encoder registered above so it does not leak into other tests.
        ShadowMediaCodecList.reset();
    }
}
