package auth;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.ixvoro.messages.R;

import java.util.function.Consumer;

/** The device's unlock prompt (biometrics or the screen lock), as the vault key requires. */
public final class UnlockPrompt {

    private UnlockPrompt() {
    }

    /** Shows the prompt on the UI thread; the callback gets true once unlocked, false on cancel or error. */
    public static void show(Activity activity, String reason, Consumer<Boolean> callback) {
        BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) activity, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                callback.accept(true);
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                callback.accept(false);
            }
        });
        // Strong biometrics or the screen lock, as the vault key; API 28-29 take only weak biometrics with the lock.
        int authenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL | (Build.VERSION.SDK_INT >= 30
                ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.BIOMETRIC_WEAK);
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(reason != null ? reason : activity.getString(R.string.pass_unlock))
                .setAllowedAuthenticators(authenticators)
                .build());
    }
}
