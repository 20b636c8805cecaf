package androidx.biometric;

import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import cloud.ixvoro.mobile.phone.PhoneHelper;
import cloud.ixvoro.mobile.phone.SimInfo;

import com.ixvoro.messages.R;

import java.util.Locale;

import model.ContactMatch;

/** What the call screen and the call notification show about the other party of one call. */
public final class u_2 {

    // The contact's photo, or null.
    public Uri a;
    // True when the number is withheld: no number line and no initials.
    public boolean b;
    // The colour of the call's SIM.
    public int c;
    // The raw number; never null ("" when there is none).
    public String d = "";
    // A name: the contact's, else the one the network gives; null when there is none.
    public String e;
    // The SIM label, only with two or more SIMs; null otherwise.
    public String f;

    /** Looks up the caller of {@code call}: contact, number and SIM. */
    public static u_2 b(Context context, Call call) {
        u_2 info = new u_2();
        Call.Details details = call.getDetails();
        Uri handle = details.getHandle();
        if (handle != null && handle.getSchemeSpecificPart() != null) info.d = handle.getSchemeSpecificPart();
        info.b = details.getHandlePresentation() == TelecomManager.PRESENTATION_RESTRICTED;
        ContactMatch contact = PhoneHelper.lookupContact(context, info.d);
        if (contact != null) {
            info.e = contact.name;
            info.a = contact.photo;
        } else if (details.getCallerDisplayName() != null && !details.getCallerDisplayName().isEmpty()) {
            info.e = details.getCallerDisplayName();
        }
        SimInfo sim = PhoneHelper.findSimById(context,
                PhoneHelper.getSubscriptionIdForHandle(context, details.getAccountHandle()));
        if (sim != null) {
            info.c = sim.color;
            info.f = sim.name;
        }
        return info;
    }

    /** The number formatted for the device's country, or as it is when it cannot be. */
    public static String c(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /** The name to show; never empty (a call notification's person needs a name). */
    public String d(Context context) {
        if (e != null && !e.isEmpty()) return e;
        if (!b && !d.isEmpty()) return c(d);
        return context.getString(b ? R.string.call_private : R.string.call_unknown);
    }
}
