package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Stand-in for the phone's owner, whom the host has not got: the owner has set a secure lock screen (Robolectric's
 * KeyguardManager) and answers the system's authentication prompt (Robolectric's BiometricPrompt shadow) as
 * {@link #onPrompt} says; by default by authenticating, which also tells the AndroidKeyStore stand-in that the user
 * unlocked. The start and the tests install it; AppHost lets it look at the screen whenever the main thread has run.
 */
public final class DeviceOwner {

    /** What the owner does on seeing a prompt; null leaves it showing. */
    public static volatile Runnable onPrompt;

    private DeviceOwner() {
    }

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        onPrompt = DeviceOwner::authenticate;
    }

    /** Unlocks with the screen lock or a fingerprint. */
    public static void authenticate() {
        AndroidKeyStore.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    /** Answers the prompt on the screen, if one shows. */
    public static void look() {
        Runnable answer = onPrompt;
        if (answer != null && ShadowBiometricPrompt.getCurrentPrompt() != null) answer.run();
    }
}
