package com.belnelor.RCTTTLive;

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
        super.pushesMutesResumesAndStops();
    }

    // the example runs the test's push alone
    @Override
    public void pushesMutesResumesAndStops() {
    }

    @Override
    public void aUrlThatIsNotRtmpPushesNothing() {
    }
}
