package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Stand-in for the phone's telephony stack and Telecom, which Robolectric lacks, as the TelecomManager shadow (named in
 * src/test/resources/robolectric.properties). install() gives the phone two SIMs (subscriptions 1 and 2 in slots 0 and
 * 1, numbers +15550100001 and +15550100002, the second tinted purple), each with its SIM phone account, and the dialer
 * role, which no app holds until the owner grants it. The calls: one an app places (placeCall) or one that comes in
 * (incoming(), as Carrier.deliver brings in a text) is added to the default dialer's InCallService, bound as the
 * manifest declares it while there are calls. The far end answers a placed call after {@link #answerAfter} ms, hangs
 * up {@link #talkFor} ms after a call became active, and gives up an unanswered incoming call after {@link #ringFor}
 * ms. What the app asks of its calls is recorded in {@link #requests} ("answerCall 1 0") and carried out: answer,
 * reject, disconnect, hold, unhold (holding the other active call), conference (an active and a held call on one SIM
 * can be merged), mute and the audio route (earpiece or speaker). Each ended call is written to the call log; missed
 * calls are told to the default dialer as Telecom's missed-calls broadcast, and taken away (read, count 0) when it
 * cancels the missed-calls notification.
 */
@Implements(TelecomManager.class)
public class Telecom extends ShadowTelecomManager {

    /** The far end's timing, in ms (tests move the clock themselves). */
    public static long answerAfter;
    public static long talkFor;
    public static long ringFor;
    /** Every request the app made of Telecom through its in-call adapter, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The SIMs' phone accounts, by slot. */
    public static final List<PhoneAccountHandle> sims = new ArrayList<>();

    private static final Map<String, Leg> calls = new LinkedHashMap<>();
    private static ServiceController<? extends InCallService> bound;
    private static IInCallService inCall;
    private static int lastId;
    private static boolean muted;
    private static int route;

    /** One call as Telecom keeps it. */
    private static final class Leg {
        final String id = String.valueOf(++lastId);
        final String number;
        final boolean incoming;
        final PhoneAccountHandle account;
        final long created = System.currentTimeMillis();
        int state;
        long connected;
        long connectedAt; // on the phone's clock (SystemClock), which the tests move
        Leg parent;
        int cause = DisconnectCause.UNKNOWN;

        Leg(String number, boolean incoming, PhoneAccountHandle account, int state) {
            this.number = number;
            this.incoming = incoming;
            this.account = account;
            this.state = state;
        }

        /** A conference call, which Telecom makes of the calls merged into it. */
        boolean conference() {
            return number == null && !incoming;
        }

        int presentation() {
            return number == null && incoming ? TelecomManager.PRESENTATION_RESTRICTED : TelecomManager.PRESENTATION_ALLOWED;
        }

        ParcelableCall parcel() {
            List<String> children = new ArrayList<>();
            List<String> conferenceable = new ArrayList<>();
            for (Leg other : calls.values()) {
                if (other.parent == this) children.add(other.id);
                if (!conference() && !other.conference() && parent == null && other.parent == null
                        && other.account.equals(account) && (state == Call.STATE_ACTIVE && other.state == Call.STATE_HOLDING
                        || state == Call.STATE_HOLDING && other.state == Call.STATE_ACTIVE)) conferenceable.add(other.id);
            }
            return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                    .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                    .setHandlePresentation(presentation()).setAccountHandle(account)
                    .setCapabilities(Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD
                            | Call.Details.CAPABILITY_MUTE)
                    .setCreationTimeMillis(created).setConnectTimeMillis(connected)
                    .setDisconnectCause(new DisconnectCause(cause)).setParentCallId(parent == null ? null : parent.id)
                    .setChildCallIds(children).setConferenceableCallIds(conferenceable).createParcelableCall();
        }
    }

    /** The phone as the start and the tests have it: two SIMs, the dialer role offered, no calls. */
    public static void install(Application app) {
        answerAfter = 2000;
        talkFor = 10000;
        ringFor = 30000;
        requests.clear();
        calls.clear();
        sims.clear();
        bound = null;
        inCall = null;
        lastId = 0;
        muted = false;
        route = CallAudioState.ROUTE_EARPIECE;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int sub = 1; sub <= 2; sub++) {
            String iccId = "890141000000000000" + sub;
            String number = "+1555010000" + sub;
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(sub).setSimSlotIndex(sub - 1).setIccId(iccId)
                    .setCarrierName(sub == 1 ? "North Mobile" : "South Telecom").setIconTint(sub == 1 ? 0 : 0xFF8E24AA)
                    .buildSubscriptionInfo());
            shadowOf(app.getSystemService(SubscriptionManager.class)).setPhoneNumber(sub, number);
            PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName("com.android.phone",
                    "com.android.services.telephony.TelephonyConnectionService"), iccId);
            telecom.registerPhoneAccount(PhoneAccount.builder(account, "SIM " + sub)
                    .setAddress(Uri.fromParts("tel", number, null))
                    .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | PhoneAccount.CAPABILITY_CALL_PROVIDER)
                    .build());
            shadowOf(telecom).enablePhoneAccount(account, true);
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(account, sub);
            sims.add(account);
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
    }

    /** A call the app places: the default dialer's goes through its in-call service, dialing until the far end answers. */
    @Implementation
    @Override
    protected void placeCall(Uri address, Bundle extras) {
        super.placeCall(address, extras);
        PhoneAccountHandle account = extras == null ? null
                : extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
        // Telecom takes the request in its own process and goes on from its main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            Leg call = add(new Leg(address.getSchemeSpecificPart(), false, account == null ? sims.get(0) : account,
                    Call.STATE_DIALING));
            later(call, Call.STATE_DIALING, answerAfter, () -> activate(call));
        });
    }

    /** Brings a call from a number (null: a withheld number) in on a SIM (1 or 2), ringing, as the network does. */
    public static void incoming(String number, int sub) {
        Leg call = add(new Leg(number, true, sims.get(sub - 1), Call.STATE_RINGING));
        later(call, Call.STATE_RINGING, ringFor, () -> end(call, DisconnectCause.MISSED));
    }

    /** Adds a call; the default dialer's in-call service (bound first if it has no call) is told of it. */
    private static Leg add(Leg call) {
        calls.put(call.id, call);
        try {
            if (inCall == null && dialer()) bind(RuntimeEnvironment.getApplication());
            if (inCall != null) inCall.addCall(call.parcel());
            updateAll();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return call;
    }

    private static boolean dialer() {
        return RuntimeEnvironment.getApplication().getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_DIALER);
    }

    /** Finds the in-call service as Telecom does (the manifest's filter and permission) and binds it. */
    private static void bind(Application app) throws Exception {
        Intent intent = new Intent(InCallService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        for (ResolveInfo found : app.getPackageManager().queryIntentServices(intent,
                PackageManager.GET_META_DATA)) {
            ServiceInfo info = found.serviceInfo;
            if (!"android.permission.BIND_INCOMING_CALL_SERVICE".equals(info.permission)
                    || !info.metaData.getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_UI)) continue;
            intent.setClassName(info.packageName, info.name);
            bound = Robolectric.buildService(Class.forName(info.name).asSubclass(InCallService.class), intent).create();
            inCall = IInCallService.Stub.asInterface(bound.get().onBind(intent));
            inCall.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(Telecom.class.getClassLoader(),
                    new Class<?>[] {IInCallAdapter.class}, (proxy, method, args) -> request(method, args)));
            inCall.onCallAudioStateChanged(audio());
            return;
        }
        throw new IllegalStateException("the default dialer has no in-call service");
    }

    /** Records an adapter request, then carries it out on the main thread, as Telecom does. */
    private static Object request(Method method, Object[] args) {
        StringBuilder request = new StringBuilder(method.getName());
        if (args != null) for (Object arg : args) request.append(' ').append(arg);
        requests.add(request.toString());
        Leg call = args != null && args.length > 0 && args[0] instanceof String ? calls.get((String) args[0]) : null;
        new Handler(Looper.getMainLooper()).post(() -> carryOut(method.getName(), call, args));
        return null;
    }

    private static void carryOut(String request, Leg call, Object[] args) {
        try {
            switch (request) {
                case "answerCall":
                    if (call != null && call.state == Call.STATE_RINGING) activate(call);
                    break;
                case "rejectCall":
                case "rejectCallWithReason":
                    if (call != null && call.state == Call.STATE_RINGING) end(call, DisconnectCause.REJECTED);
                    break;
                case "disconnectCall":
                    if (call != null) end(call, call.state == Call.STATE_RINGING ? DisconnectCause.REJECTED : DisconnectCause.LOCAL);
                    break;
                case "holdCall":
                    if (call != null && call.state == Call.STATE_ACTIVE) set(call, Call.STATE_HOLDING);
                    break;
                case "unholdCall":
                    if (call != null && call.state == Call.STATE_HOLDING) activate(call);
                    break;
                case "conference":
                    Leg other = calls.get((String) args[1]);
                    if (call == null || other == null || !call.parcel().getConferenceableCallIds().contains(other.id)) break;
                    Leg conference = new Leg(null, false, call.account, Call.STATE_ACTIVE);
                    conference.connected = System.currentTimeMillis();
                    calls.put(conference.id, conference);
                    inCall.addCall(conference.parcel());
                    call.parent = conference;
                    other.parent = conference;
                    call.state = Call.STATE_ACTIVE;
                    other.state = Call.STATE_ACTIVE;
                    updateAll();
                    break;
                case "mute":
                    muted = (Boolean) args[0];
                    inCall.onCallAudioStateChanged(audio());
                    break;
                case "setAudioRoute":
                    if ((audio().getSupportedRouteMask() & (Integer) args[0]) != 0) route = (Integer) args[0];
                    inCall.onCallAudioStateChanged(audio());
                    break;
                default:
                    break; // DTMF tones and the like: nothing to carry out here
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static CallAudioState audio() {
        return new CallAudioState(muted, route, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER);
    }

    /** Makes a call active (the others on hold), and lets the far end hang up after a while. */
    private static void activate(Leg call) throws Exception {
        for (Leg other : calls.values()) {
            if (other != call && other.parent == null && other.state == Call.STATE_ACTIVE) other.state = Call.STATE_HOLDING;
        }
        if (call.connected == 0) {
            call.connected = System.currentTimeMillis();
            call.connectedAt = SystemClock.elapsedRealtime();
            later(call, -1, talkFor, () -> end(call, DisconnectCause.REMOTE));
        }
        set(call, Call.STATE_ACTIVE);
    }

    private static void set(Leg call, int state) throws Exception {
        call.state = state;
        updateAll();
    }

    /** Runs a step of the far end after a delay, if the call is still in the given state (-1: still going on). */
    private static void later(Leg call, int state, long millis, Step step) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (calls.get(call.id) != call || (state != -1 && call.state != state)) return;
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, millis);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Ends a call (a conference with its calls): the app removes it, the call log gets it, Telecom unbinds when none
     *  is left; a missed call is told to the default dialer. */
    private static void end(Leg call, int cause) throws Exception {
        for (Leg child : new ArrayList<>(calls.values())) if (child.parent == call) end(child, cause);
        call.state = Call.STATE_DISCONNECTED;
        call.cause = cause;
        if (inCall != null) inCall.updateCall(call.parcel());
        calls.remove(call.id);
        updateAll();
        Application app = RuntimeEnvironment.getApplication();
        if (!call.conference()) {
            ContentValues row = new ContentValues();
            row.put(Calls.NUMBER, call.number == null ? "" : call.number);
            row.put(Calls.NUMBER_PRESENTATION, call.presentation());
            row.put(Calls.TYPE, cause == DisconnectCause.MISSED ? Calls.MISSED_TYPE : cause == DisconnectCause.REJECTED
                    ? Calls.REJECTED_TYPE : call.incoming ? Calls.INCOMING_TYPE : Calls.OUTGOING_TYPE);
            row.put(Calls.DATE, call.created);
            row.put(Calls.DURATION, call.connected == 0 ? 0 : (SystemClock.elapsedRealtime() - call.connectedAt) / 1000);
            row.put(Calls.PHONE_ACCOUNT_ID, call.account.getId());
            app.getContentResolver().insert(Calls.CONTENT_URI, row);
        }
        if (cause == DisconnectCause.MISSED) {
            try (Cursor missed = app.getContentResolver().query(Calls.CONTENT_URI, null, Calls.NEW + " = 1 AND "
                    + Calls.IS_READ + " = 0 AND " + Calls.TYPE + " = ?", new String[] {String.valueOf(Calls.MISSED_TYPE)}, null)) {
                showMissed(missed.getCount(), missed.getCount() == 1 ? call.number : null);
            }
        }
        // unbound once the app has removed the call, which it does in a step it posts when it takes the update
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> main.post(() -> {
            if (!calls.isEmpty() || bound == null) return;
            bound.unbind().destroy();
            bound = null;
            inCall = null;
        }));
    }

    /** The user saw the missed calls: they are read, and the default dialer takes its notification away. */
    @Implementation
    @Override
    protected void cancelMissedCallsNotification() {
        super.cancelMissedCallsNotification();
        ContentValues read = new ContentValues();
        read.put(Calls.IS_READ, 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(Calls.CONTENT_URI, read, Calls.IS_READ
                + " = 0 AND " + Calls.TYPE + " = ?", new String[] {String.valueOf(Calls.MISSED_TYPE)});
        showMissed(0, null);
    }

    /** Telecom's missed-calls broadcast to the default dialer, which shows them (a count of 0 takes them away). */
    private static void showMissed(int count, String number) {
        Application app = RuntimeEnvironment.getApplication();
        if (dialer()) app.sendBroadcast(new Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION)
                .setPackage(app.getPackageName()).putExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, count)
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER, number));
    }

    /** Tells the in-call service each call's state (and what can be merged). */
    private static void updateAll() throws Exception {
        for (Leg call : calls.values()) if (inCall != null) inCall.updateCall(call.parcel());
    }
}
