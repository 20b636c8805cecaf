package app.bridge;

import android.os.Bundle;

import cloud.ixvoro.mobile.MainActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What MainActivity gathers for the bridge before it exists: the saved state, the plugin classes
 * and instances, and the WebView listeners.
 */
public final class BridgeState {

    private final MainActivity activity;
    private final ArrayList<Class<?>> pluginClasses = new ArrayList<>();
    private final List<Plugin> pluginInstances = new ArrayList<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private Bundle savedState;

    public BridgeState(MainActivity activity) {
        this.activity = activity;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    /** The list itself, so callers add to it. */
    public ArrayList<Class<?>> getPluginClasses() {
        return pluginClasses;
    }

    public List<Plugin> getPluginInstances() {
        return pluginInstances;
    }

    public List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }
}
