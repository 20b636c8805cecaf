package com.getcapacitor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.Parcel;
import android.provider.ContactsContract;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.Recreator;

import api.ApiClient;

import collection.ObservedMap;
import collection.ObservedMapIterator;

import com.google.android.gms.common.internal.BaseGmsClient;

import common.Checks;
import common.RequestData;

import compat.ContextChecks;

import holders.RequestHolder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import remote.RemoteCall;

import savedstate.StateOwner;
import savedstate.StateProvider;
import savedstate.StateRegistry;

import service.ServiceClient;
import service.ServiceProxy;

import tasks.TaskHandle;
import tasks.TaskListener;
import tasks.TaskSource;

/** Holder shared by several callers: saved-state attach/restore/save, a queue of task
 *  listeners, a cached contact-name lookup and a one-way remote service call. */
public final class a_2 {

    /**
     * The fields change meaning by constructor. For saved state they hold owner, registry and
     * attached. For contacts they hold context, name cache and permission granted. For listeners
     * they hold lock, queue and draining.
     */
    public Object b;
    public Object c;
    public boolean a;

    public a_2(StateOwner owner) {
        b = owner;
        c = new StateRegistry();
    }

    public void c() {
        StateOwner owner = (StateOwner) b;
        LifecycleRegistry u = owner.getLifecycle();
        // Attaching is only allowed while the owner's lifecycle is still INITIALIZED. A second
        // attach throws.
        if (u.c != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        u.a(new Recreator(owner));

        StateRegistry registry = (StateRegistry) c;
        if (registry.attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        u.a(new androidx.activity.h_2(2, registry));
        registry.attached = true;
        a = true;
    }

    public void d(Bundle stateBundle) {
        if (!a) {
            // Restore attaches first if needed. It is allowed only before STARTED, and only once.
            c();
        }
        LifecycleRegistry u = ((StateOwner) b).getLifecycle();
        if (u.c.compareTo(Lifecycle.State.STARTED) >= 0) {
            throw new IllegalStateException(("performRestore cannot be called when owner is " + u.c).toString());
        }
        StateRegistry registry = (StateRegistry) c;
        if (!registry.attached) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (registry.restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // This key must match the one written in e, or restored state is lost. A null bundle
        // restores nothing.
        registry.restoredState = stateBundle != null ? stateBundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key") : null;
        registry.restored = true;
    }

    public void e(Bundle outBundle) {
        StateRegistry registry = (StateRegistry) c;
        // The output starts with the restored state, so entries for providers not registered again
        // survive. Live providers overwrite entries with the same key.
        Bundle bundle = new Bundle();
        Bundle mSavedState = (Bundle) registry.restoredState;
        if (mSavedState != null) {
            bundle.putAll(mSavedState);
        }

        ObservedMap components = (ObservedMap) registry.components;
        ObservedMapIterator iterator = new ObservedMapIterator(components);
        components.iterators.put(iterator, Boolean.FALSE);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            StateProvider provider = (StateProvider) entry.getValue();
            bundle.putBundle((String) entry.getKey(), provider.saveState());
        }

        // Nothing is written when there is no state at all.
        if (!bundle.isEmpty()) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle);
        }
    }

    public a_2(Context context) {
        c = new HashMap<String, String>();
        b = context;
        // The permission is checked once. A grant made after construction is not seen by this
        // instance.
        a = ContextChecks.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0;
    }

    public a_2() {}

    public void f(TaskListener listener) {
        synchronized (b) {
            if (c == null) {
                c = new ArrayDeque<Object>();
            }
            ((ArrayDeque<Object>) c).add(listener);
        }
    }

    // hands the task to every queued listener; only one caller drains at a time
    public void g(TaskHandle droppedResult) {
        // Only one caller drains at a time. A concurrent call returns at once, and the active loop
        // picks up its listeners.
        synchronized (b) {
            if (c == null || a) return;
            a = true;
        }
        TaskListener listener;
        for (;;) {
            synchronized (b) {
                listener = (TaskListener) ((ArrayDeque<Object>) c).poll();
                if (listener == null) {
                    a = false;
                    return;
                }
            }
            // The listener runs outside the lock, so it can queue further listeners through f
            // without deadlocking. The loop then delivers those too.
            listener.onComplete(droppedResult);
        }
    }

    public void a(ApiClient service, TaskSource request) {
        try {
            RequestData data = (RequestData) ((RequestHolder) ((RemoteCall) c).payload).request;

            BaseGmsClient client = (ServiceClient) service;
            IInterface binder;
            synchronized (client.f) {
                if (client.m == 5) {
                    throw new DeadObjectException();
                }
                if (!client.a()) {
                    throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
                }
                binder = client.j;
                Checks.notNull("Client is connected but service is null", binder);
            }

            ServiceProxy proxy = (ServiceProxy) binder;
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(proxy.descriptor);
            // The 0/1 flag marks whether the request follows. The receiving side must read the
            // same layout.
            if (data == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                data.writeToParcel(parcel, 0);
            }
            try {
                // one-way transaction, no reply parcel
                proxy.remote.transact(1, parcel, null, 1);
            } finally {
                // Recycled in finally, so the parcel returns to the pool even when transact
                // throws.
                parcel.recycle();
            }
            // The result is set only after the transaction is sent. Failures propagate to the
            // caller, and the TaskSource is not completed.
            request.setResult(null);
        } catch (Throwable thrown) {
            // Checked exceptions such as DeadObjectException leave the method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public String b(String normalized) {
        HashMap<String, String> nameCache = (HashMap<String, String>) c;
        // Without the contacts permission, or for empty input, the method returns null without
        // querying or caching.
        if (!a || normalized == null || normalized.isEmpty()) return null;
        if (nameCache.containsKey(normalized)) {
            return (String) nameCache.get(normalized);
        }
        String name = null;
        Cursor cursor = null;
        try {
            // Uri.encode escapes characters such as '+' or '#' so the number stays one path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalized));
            cursor = ((Context) b).getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Misses and failed queries are cached as null too, so an unknown number is queried only
        // once per instance.
        nameCache.put(normalized, name);
        return name;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
