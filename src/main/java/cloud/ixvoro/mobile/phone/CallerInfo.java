package cloud.ixvoro.mobile.phone;

import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import com.ixvoro.messages.R;

import java.util.Locale;

import model.ContactMatch;

/** What the call screen and the call notification show about the other party of one call. */
public final class CallerInfo {

    // The contact's photo, or null.
    public Uri photo;
    // True when the number is withheld: no number line and no initials.
    public boolean withheld;
    // The colour of the call's SIM.
    public int simColor;
    // The raw number; never null ("" when there is none).
    public String number = "";
    // A name: the contact's, else the one the network gives; null when there is none.
    public String name;
    // The SIM label, only with two or more SIMs; null otherwise.
    public String simLabel;

    /** Looks up the caller of {@code call}: contact, number and SIM. */
    public static CallerInfo of(Context context, Call call) {
        CallerInfo info = new CallerInfo();
        Call.Details details = call.getDetails();
        Uri handle = details.getHandle();
        if (handle != null && handle.getSchemeSpecificPart() != null) info.number = handle.getSchemeSpecificPart();
        info.withheld = details.getHandlePresentation() == TelecomManager.PRESENTATION_RESTRICTED;
        ContactMatch contact = PhoneHelper.lookupContact(context, info.number);
        if (contact != null) {
            info.name = contact.name;
            info.photo = contact.photo;
        } else if (details.getCallerDisplayName() != null && !details.getCallerDisplayName().isEmpty()) {
            info.name = details.getCallerDisplayName();
        }
        SimInfo sim = PhoneHelper.findSimById(context,
                PhoneHelper.getSubscriptionIdForHandle(context, details.getAccountHandle()));
        if (sim != null) {
            info.simColor = sim.color;
            info.simLabel = sim.name;
        }
        return info;
    }

    /** The number formatted for the device's country, or as it is when it cannot be. */
    public static String formatNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /** The name to show; never empty (a call notification's person needs a name). */
    public String displayName(Context context) {
        if (name != null && !name.isEmpty()) return name;
        if (!withheld && !number.isEmpty()) return formatNumber(number);
        return context.getString(withheld ? R.string.call_private : R.string.call_unknown);
    }
}
