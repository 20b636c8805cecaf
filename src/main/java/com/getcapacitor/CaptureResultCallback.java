/*
 * Finishes one WebView file-chooser capture: when the launched activity returns, the chooser's
 * callback gets the Uri given at construction, or null.
 */
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Answers a WebView file chooser with the captured Uri, through its ValueCallback.
 */
public final class CaptureResultCallback implements ActivityResultCallback<ActivityResult> {

    public final int kind;
    public final Uri uri;
    public final ValueCallback<Uri[]> callback;

    public CaptureResultCallback(int kind, Uri uri, ValueCallback<Uri[]> callback) {
        this.kind = kind;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Any other result, a cancel included, passes null; the Uri comes from the constructor,
        // not from the result's data.
        callback.onReceiveValue(result.getResultCode() == Activity.RESULT_OK ? new Uri[] { uri } : null);
    }
}
