/*
 * Keeps one process-wide instance that forwards start, stop, mute and resume to a stored
 * RCTTTLiveView; setTTLiveView must run first, since each call dereferences that view.
 */
package com.belnelor.RCTTTLive;

import android.util.Log;

public class RCTTTLive {
    private static final RCTTTLive ourInstance = new RCTTTLive();
    private RCTTTLiveView mTTLiveView;
    public static RCTTTLive getInstance() {
        return ourInstance;
    }

    /**
     * Replaces any earlier view, so later calls reach only the last one set.
     */
    public void setTTLiveView(RCTTTLiveView mTTLiveView) {
        this.mTTLiveView = mTTLiveView;
    }

    private RCTTTLive() {
    }

    public int start(String pushURL) {
        return mTTLiveView.start(pushURL);
    }

    public void stop() {
        mTTLiveView.stop();
        Log.e("RCTTTLive","stop");
    }

    public void mute() {
        mTTLiveView.mute();
    }

    public void resume() { mTTLiveView.resume(); }
}
