package cloud.ixvoro.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;

import cloud.ixvoro.mobile.AppHost;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Telecom's side of the in-call binding: binds CallService as the system does, with an adapter that records
 * what the app asks of its calls ("answerCall 1 0"), and adds and updates calls through the service's binder.
 */
final class Telecom {

    final List<String> requests = new ArrayList<>();
    private final IInCallService binder;

    /** Finds the in-call service as Telecom does (the manifest's filter, permission and meta-data), then binds it. */
    Telecom() throws Exception {
        Intent bind = new Intent(InCallService.SERVICE_INTERFACE).setPackage("com.ixvoro.messages");
        ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals("android.permission.BIND_INCOMING_CALL_SERVICE", info.permission);
        // the call UI, which rings itself (the incoming channel's ringtone), so Telecom does not ring
        assertTrue(info.metaData.getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_UI)
                && info.metaData.getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_RINGING));
        binder = IInCallService.Stub.asInterface(Robolectric.buildService(Class.forName(info.name)
                .asSubclass(InCallService.class), bind.setClassName(info.packageName, info.name)).create().get().onBind(bind));
        binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInCallAdapter.class}, (proxy, method, args) -> {
                    StringBuilder request = new StringBuilder(method.getName());
                    if (args != null) for (Object arg : args) request.append(' ').append(arg);
                    requests.add(request.toString());
                    return null;
                }));
        AppHost.idle(0);
    }

    static ParcelableCall.ParcelableCallBuilder call(String id, int state, String number) {
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null)).setHandlePresentation(1)
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>());
    }

    void add(ParcelableCall.ParcelableCallBuilder call) throws Exception {
        binder.addCall(call.createParcelableCall());
        AppHost.idle(0);
    }

    void update(ParcelableCall.ParcelableCallBuilder call) throws Exception {
        binder.updateCall(call.createParcelableCall());
        AppHost.idle(0);
    }

    void audio(boolean muted, int route, int routes) throws Exception {
        binder.onCallAudioStateChanged(new CallAudioState(muted, route, routes));
        AppHost.idle(0);
    }
}
