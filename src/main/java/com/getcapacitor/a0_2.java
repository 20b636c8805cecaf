package com.getcapacitor;

import activityresult.ActivityOutcome;
import activityresult.ResultListener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;

import permissions.ManifestPermissions;

/**
 * The behaviour depends on b. Kind 0 handles a permission result for plugin c by invoking method
 * d. Any other kind passes an activity result to Plugin.a. onResult answers a WebView file
 * chooser.
 */
public final class a0_2 implements ResultListener, l_2 {

    public final int b;
    public final Object c;
    public final Object d;

    public a0_2(int kind, Object target, Object payload) {
        this.b = kind;
        this.c = target;
        this.d = payload;
    }

    @Override
    public void onResult(ActivityOutcome result) {
        Uri u = (Uri) c;
        @SuppressWarnings("unchecked")
        ValueCallback<Uri[]> valueCallback = (ValueCallback<Uri[]>) d;
        // The WebView expects null on cancel or failure. A non-OK result code therefore never
        // yields the Uri.
        valueCallback.onReceiveValue(result.resultCode == Activity.RESULT_OK ? new Uri[] { u } : null);
    }

    @Override
    public void c(Object m) {
        switch (b) {
            case 0: {
                Plugin p = (Plugin) c;
                Method e = (Method) d;
                @SuppressWarnings("unchecked")
                Map<String, Boolean> results = (Map<String, Boolean>) m;

                // the saved call waiting for this plugin's permission result, if any
                Bridge bridge = p.bridge;
                @SuppressWarnings("unchecked")
                LinkedList<String> callIds = (LinkedList<String>) bridge.x.get(p.handle.d);
                // poll removes the oldest saved id, so each permission result is consumed by one
                // call. No saved call leaves call null.
                String callId = callIds != null ? callIds.poll() : null;
                PluginCall call = callId == null ? null : (PluginCall) bridge.w.get(callId);

                Activity appActivity = p.bridge.b;
                SharedPreferences prefs = appActivity.getSharedPreferences("PluginPermStates", Activity.MODE_PRIVATE);

                for (Map.Entry<String, Boolean> perm : results.entrySet()) {
                    String alias = perm.getKey();
                    boolean val = perm.getValue();

                    if (val) {
                        // A granted permission drops its stored state. The write is skipped when
                        // nothing is stored.
                        if (prefs.getString(alias, null) != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(alias);
                            editor.apply();
                        }
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        boolean rationaleShown = false;
                        // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so it
                        // is recorded as "denied" with no rationale.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", alias)) {
                            rationaleShown = false;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                            rationaleShown = appActivity.shouldShowRequestPermissionRationale(alias);
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
                            try {
                                PackageManager packageManager = appActivity.getApplication().getPackageManager();
                                Method method = PackageManager.class.getMethod(
                                    "shouldShowRequestPermissionRationale",
                                    new Class[] { String.class }
                                );
                                rationaleShown = (Boolean) method.invoke(packageManager, alias);
                            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
                                rationaleShown = appActivity.shouldShowRequestPermissionRationale(alias);
                            }
                        } else {
                            rationaleShown = appActivity.shouldShowRequestPermissionRationale(alias);
                        }

                        // After a denial, a rationale still being offered means the user can be
                        // asked again. Otherwise the permission is stored as denied.
                        if (rationaleShown) {
                            editor.putString(alias, "prompt-with-rationale");
                        } else {
                            editor.putString(alias, "denied");
                        }
                        editor.apply();
                    }
                }

                // Every requested permission must be declared in the manifest. A single undeclared
                // one rejects the call and skips the plugin method.
                String[] manifestPermissions = results.keySet().toArray(new String[0]);
                boolean isValid = true;
                for (String permission : manifestPermissions) {
                    if (!ManifestPermissions.isDeclared(appActivity, permission)) {
                        isValid = false;
                        break;
                    }
                }
                if (!isValid) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Missing the following permissions in AndroidManifest.xml:\n");
                    String[] missingPermissions = ManifestPermissions.undeclared(appActivity, manifestPermissions);

                    for (String missingPermission : missingPermissions) {
                        builder.append(missingPermission + "\n");
                    }

                    String message = builder.toString();
                    call.reject(message, null, null);
                }

                if (isValid) {
                    try {
                        // setAccessible allows a non-public callback method. Exceptions it throws
                        // are only printed.
                        e.setAccessible(true);
                        e.invoke(c, call);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        ex.printStackTrace();
                    }
                }
                return;
            }
            default: {
                Plugin.a((Plugin) c, (Method) d, (ActivityOutcome) m);
                return;
            }
        }
    }
}
