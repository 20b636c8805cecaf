package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Answers a WebView file chooser with the captured Uri c, through the ValueCallback d.
 */
public final class a0_2 implements ActivityResultCallback<ActivityResult> {

    public final int b;
    public final Object c;
    public final Object d;

    public a0_2(int kind, Object target, Object payload) {
        this.b = kind;
        this.c = target;
        this.d = payload;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Uri u = (Uri) c;
        @SuppressWarnings("unchecked")
        ValueCallback<Uri[]> valueCallback = (ValueCallback<Uri[]>) d;
        // The WebView expects null on cancel or failure. A non-OK result code therefore never
        // yields the Uri.
        valueCallback.onReceiveValue(result.getResultCode() == Activity.RESULT_OK ? new Uri[] { u } : null);
    }
}
