/*
 * Registers the native view type named RCTTTLive with React Native and builds each RCTTTLiveView
 * with the Activity given at construction, so every view this manager creates shares that one
 * Activity.
 */
package com.belnelor.RCTTTLive;

import android.app.Activity;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class RCTTTLiveViewManager extends ViewGroupManager<RCTTTLiveView> {

    private static final String REACT_CLASS = "RCTTTLive";
    private Activity activity = null;

    public RCTTTLiveViewManager(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public RCTTTLiveView createViewInstance(ThemedReactContext context) {
        return new RCTTTLiveView(context, activity);
    }
}
