package com.belnelor.RCTTTLive;

import com.ss.aivsp.Device;

import org.junit.Test;

/**
 * Not a test: an example of the React Native side, run with `mvn -q test -Dtest=RCTTTLiveExample`.
 * As JavaScript would, it renders the RCTTTLive view and calls the module's start, mute, resume and
 * stop, while the (Robolectric) device gives camera frames and sound; the native core's stand-in
 * then prints what its writer sent.
 */
public class RCTTTLiveExample extends RCTTTLiveTest {
    @Test
    public void run() throws Exception {
        mModule.start(options(URL), null);
        Device.preview(mLiver, 30);
        mModule.mute();
        Device.preview(mLiver, 15);
        mModule.resume();
        Device.preview(mLiver, 15);
        mModule.stop();
    }

    // the example shares the test's set-up (React Native's part and the device's), not its tests
    @Override
    public void pushesMutesResumesAndStops() {
    }

    @Override
    public void aUrlThatIsNotRtmpPushesNothing() {
    }
}
