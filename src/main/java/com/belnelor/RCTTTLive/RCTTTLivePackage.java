/*
 * Gives React Native one native module and one view manager. The module is built from the React
 * context, and the view manager from the Activity held since construction.
 */
package com.belnelor.RCTTTLive;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * What an app adds to React Native to get the RCTTTLive view and the RCTTTLiveModule.
 */
public class RCTTTLivePackage implements ReactPackage {
    /**
     * Kept for the package's whole life and passed to a new view manager on each
     * createViewManagers call.
     */
    private final Activity mActivity;

    public RCTTTLivePackage(Activity activity) {
        mActivity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RCTTTLiveModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are declared, and RCTTTLiveTest checks that this list is empty.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RCTTTLiveViewManager(mActivity));
    }
}
