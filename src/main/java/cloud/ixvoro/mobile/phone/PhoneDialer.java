package cloud.ixvoro.mobile.phone;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Places calls through TelecomManager, handling dialer secret codes and
/// MMI strings.
public abstract class PhoneDialer {

    /// `*#*#<digits>#*#*` dialer secret codes; the digits are handed to
    /// [android.telephony.TelephonyManager#sendDialerSpecialCode].
    public static final Pattern secretCodePattern = Pattern.compile("^\\*#\\*#([0-9]+)#\\*#\\*$");

    /// Place a call to `number`, on the SIM whose subscription id is
    /// `subscriptionId` when that is non-negative and a matching account is
    /// found. Secret codes go to the dialer, MMI strings to `handleMmi`,
    /// everything else (including `voicemail:`) to
    /// [android.telecom.TelecomManager#placeCall]. Throws
    /// IllegalArgumentException for an empty number.
    public static void dialNumber(
        final int subscriptionId, final Context context, final String number
    ) {
        // Null and blank numbers both throw. Surrounding spaces are trimmed before any pattern is
        // matched.
        final String target = (number == null) ? "" : number.trim();
        if (target.isEmpty()) {
            throw new IllegalArgumentException("no number");
        }

        final TelecomManager telecom = context.getSystemService(TelecomManager.class);

        PhoneAccountHandle account = null;
        // With a negative id or no phone-state permission, `account` stays null and the default
        // account places the call.
        if (subscriptionId >= 0 && PhoneHelper.hasPhoneStatePermission(context)) {
            try {
                final TelecomManager tc = context.getSystemService(TelecomManager.class);
                if (tc != null) {
                    for (final PhoneAccountHandle handle : tc.getCallCapablePhoneAccounts()) {
                        final PhoneAccount info = tc.getPhoneAccount(handle);
                        // Only SIM-backed accounts are compared, so an account without
                        // CAPABILITY_SIM_SUBSCRIPTION is never chosen.
                        if (info == null || !info.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                            continue;
                        }
                        if (PhoneHelper.getSubscriptionIdForHandle(context, handle) == subscriptionId) {
                            account = handle;
                            break;
                        }
                    }
                }
            } catch (final SecurityException ignored) {
                // Without access to the phone accounts the default account is used.
                account = null;
            }
        }

        // Secret codes go straight to the dialer.
        final Matcher secretCode = secretCodePattern.matcher(target);
        // Before API 26 a secret code is not sent here. Because it ends in `*`, not `#`, it is
        // then placed as an ordinary tel: call.
        if (secretCode.matches() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(TelephonyManager.class).sendDialerSpecialCode(secretCode.group(1));
            return;
        }

        // MMI shape: the string starts with `*` or `#` and ends with `#`, for example `*100#`.
        // When handleMmi reports it as unhandled, the string is placed as a normal call.
        if (target.endsWith("#") && (target.startsWith("*") || target.startsWith("#"))) {
            final boolean handled = (account != null)
                ? telecom.handleMmi(target, account)
                : telecom.handleMmi(target);

            if (handled) {
                return;
            }
        }

        final Bundle extras = new Bundle();
        if (account != null) {
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        }

        // A `voicemail:` prefix becomes the voicemail scheme with the prefix removed. Every other
        // string, including ones with `*` or `#`, goes as tel:.
        final String scheme = target.startsWith("voicemail:") ? "voicemail" : "tel";
        final String ssp = target.replaceFirst("^voicemail:", "");
        telecom.placeCall(Uri.fromParts(scheme, ssp, null), extras);
    }
}
