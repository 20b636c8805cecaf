package auth;

import android.app.Activity;

import java.util.function.Consumer;

/** The device's unlock prompt (biometrics or the screen lock), as the vault key requires. */
public final class UnlockPrompt {

    private UnlockPrompt() {
    }

    /** Shows the prompt on the UI thread; the callback gets true once unlocked, false on cancel or error. */
    public static void show(Activity activity, String reason, Consumer<Boolean> callback) {
        throw new UnsupportedOperationException("[pass]");
    }
}
