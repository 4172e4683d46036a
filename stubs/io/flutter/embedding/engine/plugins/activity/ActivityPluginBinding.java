/*
 * Stand-in for Flutter's ActivityPluginBinding: the activity that the engine attaches a plug-in
 * to, and the listeners that it hands that activity's results to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    public List<PluginRegistry.ActivityResultListener> getActivityResultListeners() {
        return activityResultListeners;
    }
}
