/*
 * Checks SyncClock's audio and video sync decisions through an anonymous AVLiver that records the
 * last wrapper status it is sent. The instance initializer fixes 44100 Hz, 1024-sample blocks and
 * 25 fps, so the frame counts in each test turn into the millisecond times noted beside them.
 */
package com.ss.aivsp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncClockTest {
    /**
     * -1 means no status has been sent.
     */
    private int mWraperStatue = -1;
    private final SyncClock mClock = new SyncClock(new AVLiver() {
        @Override
        public void sendWraperStatue(int code) {
            mWraperStatue = code;
        }
    });

    {
        // 1024 samples at 44100 Hz a block, 25 frames a second (40 ms a frame)
        mClock.setAudioSampleHz(44100, 1024);
        mClock.setVideoFrameRate(25);
    }

    @Test
    public void videoIsDroppedBeforeAudioAndRepeatedWhenAudioLeads() {
        assertEquals(0, mClock.isDropVideoFrame());
        // 100 blocks × 1024 / 44100 ≈ 2321 ms.
        mClock.setAudioFrames(100); // 2321 ms
        mClock.setVideoFrame(58); // 2320 ms
        // Video 1 ms behind audio gives 1, 41 ms behind gives 2, and video ahead gives 0.
        assertEquals(1, mClock.isDropVideoFrame());
        mClock.setVideoFrame(57); // 2280 ms
        assertEquals(2, mClock.isDropVideoFrame());
        mClock.setVideoFrame(59); // 2360 ms
        assertEquals(0, mClock.isDropVideoFrame());
    }

    @Test
    public void audioMoreThanHalfASecondAheadIsDropped() {
        assertFalse(mClock.isDropAudioFrame());
        mClock.setAudioFrames(100);
        // Audio leads by 2321 - 1800 = 521 ms, over half a second. At 46 frames the lead is 481 ms
        // and audio is kept.
        mClock.setVideoFrame(45); // 1800 ms
        assertTrue(mClock.isDropAudioFrame());
        mClock.setVideoFrame(46); // 1840 ms
        assertFalse(mClock.isDropAudioFrame());
    }

    @Test
    public void threeSecondsOfVideoAheadWithAudioFullResetsTheWrapper() {
        mClock.setAudioFrames(1);
        mClock.setVideoFrame(100);
        mClock.setAudioFulled(true);
        // Audio about 23 ms against video at 4000 ms, with audio full. 75 checks (75 × 40 ms = 3
        // s) send nothing, and the 76th sends status 0.
        for (int i = 0; i < 75; i++) {
            mClock.isDropVideoFrame();
        }
        assertEquals(-1, mWraperStatue);
        mClock.isDropVideoFrame();
        assertEquals(0, mWraperStatue);

        mWraperStatue = -1;
        mClock.setAudioFulled(true);
        // With both sides full, no reset is sent even after 80 checks.
        mClock.setVideoFulled(true);
        for (int i = 0; i < 80; i++) {
            mClock.isDropVideoFrame();
        }
        assertEquals(-1, mWraperStatue);
    }

    @Test
    public void startTimeOnlyMovesForwardAndClearRestarts() {
        // A smaller start time is ignored, and clear returns both checks to their neutral answers.
        mClock.setStartTime(200);
        mClock.setStartTime(100);
        assertEquals(200, mClock.getStartTime());
        mClock.setAudioFrames(100);
        mClock.clear();
        assertEquals(0, mClock.isDropVideoFrame());
        assertFalse(mClock.isDropAudioFrame());
    }
}
