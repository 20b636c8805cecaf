/*
 * Each method wraps exactly one platform call that needs a newer API level. Callers keep those
 * calls in this class, so their code runs only where they choose.
 */
package cloud.ixvoro.mobile.phone;

import android.graphics.Insets;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

/// Thin wrappers over newer platform APIs: window insets and their
/// animations, system bar appearance and keystore authentication.
public abstract class InsetsApiHelper {

    public static void doNothing() {
    }

    public static void setAuthValidity(final KeyGenParameterSpec.Builder builder) {
        // Once the user authenticates with a strong biometric or the device credential, the key
        // stays usable for 300 seconds.
        builder.setUserAuthenticationParameters(
            300,
            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL
        );
    }

    public static void setInsetsOf(final WindowInsets.Builder builder, final int types, final Insets insets) {
        builder.setInsets(types, insets);
    }

    public static void setLightSystemBars(final WindowInsetsController controller, final int mask) {
        // `mask` gives the values and the second argument lists the bits affected, which are
        // always both the light-status and light-navigation flags. Passing both flags makes both
        // bars light, and passing 0 makes both dark.
        controller.setSystemBarsAppearance(
            mask,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        );
    }

    public static WindowInsetsAnimation.Bounds createInsetsBounds(
        final Insets lowerBound, final Insets upperBound
    ) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation createInsetsAnimation(
        final int typeMask, final Interpolator interpolator, final long durationMillis
    ) {
        // The animation covers the inset types in `typeMask`, over `durationMillis` milliseconds,
        // with the given interpolator.
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }
}
