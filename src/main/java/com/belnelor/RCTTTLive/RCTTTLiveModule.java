package com.belnelor.RCTTTLive;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RCTTTLiveModule extends ReactContextBaseJavaModule {
    private final static String TAG = "RCTTTLiveModule";
    private final ReactApplicationContext _reactContext;

    public RCTTTLiveModule(ReactApplicationContext reactContext) {
        super(reactContext);
        _reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module by this exact name, so renaming it breaks every caller.
        return "RCTTTLiveModule";
    }

    @Override
    @Nullable
    public Map<String, Object> getConstants() {
        // The map stays empty, so JavaScript sees no constants.
        final Map<String, Object> constants = new HashMap<>();

        return Collections.unmodifiableMap(constants);
    }

    @ReactMethod
    public void start(ReadableMap options,Promise promise) {
        String pushURL = options.getString("push_url");
        // the push URL may carry a stream key, so it is not logged
        Log.e(TAG,"start");
        // This goes through the shared singleton, so it drives whichever view was registered there
        // last. The promise tells JavaScript whether the push started.
        int ret = RCTTTLive.getInstance().start(pushURL);
        if (ret == 0) {
            promise.resolve(null);
        } else {
            promise.reject("start failed: " + ret);
        }
    }

    @ReactMethod
    public void stop() {
        Log.e(TAG,"stop");
        // stop, mute and resume take no arguments and act on that same registered view.
        RCTTTLive.getInstance().stop();
    }
    @ReactMethod
    public void mute(){
        Log.e(TAG,"mute");
        RCTTTLive.getInstance().mute();
    }
    @ReactMethod
    public void resume(){
        Log.e(TAG,"resume");
        RCTTTLive.getInstance().resume();
    }

}
