/*
 * Builds the package the way React Native would, on Robolectric with Device's cameras and
 * microphone. It creates the module and the view manager, and sets a view as the Activity's
 * content. The tests then call the module as JavaScript would. A fake bridge runs any work queued
 * on it on the calling thread, and each Promise outcome is recorded in mSettled. The view's liver
 * is read by reflection so that tests can check its status and release it afterwards.
 * Device.tearDown puts standard output back and returns what the writer printed.
 */
package com.belnelor.RCTTTLive;

import static org.junit.Assert.*;

import android.app.Activity;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.soloader.SoLoader;
import com.ss.aivsp.CameraSource;
import com.ss.aivsp.Device;
import com.ss.aivsp.MediaLiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The React Native side, joined as React Native joins it: the package's module and view. */
@RunWith(RobolectricTestRunner.class)
public class RCTTTLiveTest {
    static final String URL = "rtmp://127.0.0.1/live/rn";
    RCTTTLiveModule mModule;
    MediaLiver mLiver;
    /** How the promises that start gave JavaScript were settled: resolve or reject. */
    final List<String> mSettled = new ArrayList<>();
    /**
     * Only the name of the Promise method called is recorded, so tests see resolve or reject
     * regardless of the value or error passed.
     */
    final Promise mPromise = proxy(Promise.class, (p, method, args) -> {
        mSettled.add(method.getName());
        return null;
    });

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /** React Native's part: a context whose bridge runs every queued task at once. */
    private static ReactApplicationContext reactContext() {
        SoLoader.setInTestMode();
        // runOnQueue runs its Runnable at once on the caller's thread. Methods that return boolean
        // answer true, and all others answer null.
        MessageQueueThread inline = proxy(MessageQueueThread.class, (p, method, args) -> {
            if (method.getName().equals("runOnQueue")) {
                ((Runnable) args[0]).run();
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        // Every queue getter returns the same inline thread.
        ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (p, method, args) -> inline);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The fake CatalystInstance answers only getReactQueueConfiguration, and every other call
        // gets null.
        context.initializeWithInstance(proxy(CatalystInstance.class,
                (p, method, args) -> method.getName().equals("getReactQueueConfiguration") ? queues : null));
        return context;
    }

    /** The options JavaScript passes to start: {push_url: url}. */
    static ReadableMap options(String url) {
        // Any key other than push_url reads as null.
        return proxy(ReadableMap.class, (p, method, args) -> "push_url".equals(args[0]) ? url : null);
    }

    @Before
    public void setUp() {
        Device.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RCTTTLivePackage livePackage = new RCTTTLivePackage(activity);
        ReactApplicationContext context = reactContext();
        assertTrue(livePackage.createJSModules().isEmpty());
        mModule = (RCTTTLiveModule) livePackage.createNativeModules(context).get(0);
        RCTTTLiveViewManager manager = (RCTTTLiveViewManager) livePackage.createViewManagers(context).get(0);
        RCTTTLiveView view = manager.createView(new ThemedReactContext(context, activity), new JSResponderHandler());
        activity.setContentView(view);
        // The view has no getter for its liver, so the field is read by reflection.
        mLiver = ReflectionHelpers.getField(view, "mMediaLiver");
    }

    @After
    public void tearDown() {
        mLiver.release();
        // Tests may already have called Device.tearDown. A second call finds no captured output
        // and returns an empty string.
        Device.tearDown();
    }

    @Test
    public void pushesMutesResumesAndStops() throws Exception {
        mModule.start(options(URL), mPromise);
        assertEquals(MediaLiver.STARTED, mLiver.getStatue());
        assertEquals("resolve", mSettled.get(0));
        // Device.preview paces frames at 15 a second, so each batch of 15 lasts about a second
        // while the microphone runs in real time.
        Device.preview(mLiver, 15);
        mModule.mute();
        Device.preview(mLiver, 15);
        mModule.resume();
        Device.preview(mLiver, 15);
        mModule.stop();
        assertEquals(MediaLiver.STOPED, mLiver.getStatue());
        // The counts are video frames, video bytes, audio frames, audio bytes and silent frames.
        // The muted second must give some silent frames, but fewer than the total audio frames.
        long[] counts = Device.report(Device.tearDown(), URL);
        assertTrue(counts[0] > 0);
        assertTrue(counts[4] > 0);
        assertTrue(counts[4] < counts[2]);
    }

    @Test
    public void aUrlThatIsNotRtmpPushesNothing() throws Exception {
        mModule.start(options("http://127.0.0.1/live/rn"), mPromise);
        // With a non-RTMP URL the liver stays closed, the promise is rejected, and the camera is
        // not previewing.
        assertEquals(MediaLiver.CLOSED, mLiver.getStatue());
        assertEquals("reject", mSettled.get(0));
        assertFalse(((CameraSource) ReflectionHelpers.getField(mLiver, "mCameraSource")).IsPreviewing());
        mModule.stop();
        // No output line mentions a writer, so nothing was sent.
        assertFalse(Device.tearDown().contains("writer"));
        // the same view then pushes to an RTMP URL
        mModule.start(options(URL), mPromise);
        // Index 1, because the rejected start above was recorded at index 0.
        assertEquals("resolve", mSettled.get(1));
        mModule.stop();
    }
}
