package com.ss.aivsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaFormat;

import com.ss.aivsp.mc.MCService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The device's part, on Robolectric: a back camera 0 and a front camera 1 with 480P profiles, a
 * microphone that gives a 440 Hz tone at 44100 Hz, mono, 16-bit, paced at real time, and the
 * standard output where the core's writer reports.
 */
public class Device {
    public static final int SAMPLE_RATE = 44100;
    private static ByteArrayOutputStream sOut;
    private static PrintStream sStdout;

    /** Registers the cameras and the microphone; CameraManager reads the cameras once. */
    public static void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long mSamples;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i + 1 < size; i += 2, mSamples++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSamples / SAMPLE_RATE));
                    buffer[offset + i] = (byte) s;
                    buffer[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(1000L * size / 2 / SAMPLE_RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        sStdout = System.out;
        sOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sOut, true));
    }

    /** Puts standard output back, and returns what was printed on it since setUp. */
    public static String tearDown() {
        if (sOut == null) {
            return "";
        }
        System.setOut(sStdout);
        String out = sOut.toString();
        sOut = null;
        System.out.print(out);
        return out;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 15, 800000, 720, 480, 3, 64000, 44100, 1));
    }

    /**
     * The hardware encoder: a pass-through video/avc encoder listed under name with the given
     * colour formats, and the binding to the colour-format test's service.
     */
    public static void addEncoder(String name, int... colorFormats) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MCService.class),
                Robolectric.setupService(MCService.class).onBind(null));
    }

    /** The camera that the liver's camera source holds open. */
    public static Camera camera(MediaLiver liver) {
        CameraSource source = ReflectionHelpers.getField(liver, "mCameraSource");
        return ReflectionHelpers.getField(source.getCameraManager(), "mCamera");
    }

    /** Delivers count preview frames to the liver's camera at 15 frames a second. */
    public static void preview(MediaLiver liver, int count) throws InterruptedException {
        CameraSource source = ReflectionHelpers.getField(liver, "mCameraSource");
        byte[] frame = new byte[source.getCameraManager().getFrameSize()];
        for (int i = 0; i < count; i++) {
            frame[i % frame.length] = (byte) i;
            shadowOf(camera(liver)).invokePreviewCallback(frame);
            ShadowLooper.idleMainLooper();
            Thread.sleep(1000 / AVMediaInfo.TARGET_VIDEO_RATE);
        }
    }

    /** A media info for a push of camera and microphone. */
    public static AVMediaInfo media() {
        AVMediaInfo media = new AVMediaInfo();
        media.setSampleRate(SAMPLE_RATE);
        media.setChannel(1);
        media.setSampleFormat(2);
        media.setAudioBitrate(64);
        media.setVideoBitrate(800);
        return media;
    }

    /** The writer's report for url: {video frames, video bytes, audio frames, audio bytes, silent}. */
    public static long[] report(String out, String url) {
        for (String line : out.split("\n")) {
            if (line.startsWith("aivsp stand-in writer " + url + ":")) {
                String[] w = line.replaceAll("[^0-9 ]", " ").trim().split(" +");
                long[] counts = new long[5];
                for (int i = 0; i < 5; i++) {
                    counts[i] = Long.parseLong(w[w.length - 5 + i]);
                }
                return counts;
            }
        }
        return null;
    }
}
