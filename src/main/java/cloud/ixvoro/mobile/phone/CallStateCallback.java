/*
 * Four call events (state, details, parent and conferenceable calls) each make the service rebuild
 * its notification. The arguments are ignored, so the notification is derived afresh each time.
 * Every other Call.Callback event keeps the base class's empty behaviour.
 */
package cloud.ixvoro.mobile.phone;

import android.telecom.Call;

import java.util.List;

public final class CallStateCallback extends Call.Callback {

    public final CallService service;

    public CallStateCallback(final CallService service) {
        this.service = service;
    }

    @Override
    public final void onStateChanged(final Call call, final int state) {

        service.updateNotification();

    }

    @Override
    public final void onDetailsChanged(final Call call, final Call.Details details) {

        service.updateNotification();

    }

    @Override
    public final void onParentChanged(final Call call, final Call parent) {

        service.updateNotification();

    }

    @Override
    public final void onConferenceableCallsChanged(
        final Call call, final List<Call> calls
    ) {

        service.updateNotification();

    }
}
