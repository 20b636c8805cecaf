package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.provider.Settings;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Stand-in for the phone's owner, whom the host has not got: the owner has set a secure lock screen (Robolectric's
 * KeyguardManager) and answers the system's authentication prompt (Robolectric's BiometricPrompt shadow) as
 * {@link #onPrompt} says; by default by authenticating, which also tells the AndroidKeyStore stand-in that the user
 * unlocked. When {@link #grants} is set (the start sets it; the tests play those answers themselves) the owner also
 * agrees to what the app on the screen asks: each role it requests (Robolectric's RoleManager), each runtime
 * permission, and installing apps (the "install unknown apps" settings card). The start and the tests install it; AppHost lets it look at the screen whenever the main thread has run.
 */
public final class DeviceOwner {

    /** What the owner does on seeing a prompt; null leaves it showing. */
    public static volatile Runnable onPrompt;
    /** Whether the owner grants the roles and permissions the app asks for. */
    public static volatile boolean grants;
    // The permission request last answered, so that it is answered once.
    private static ShadowActivity.PermissionsRequest answered;

    private DeviceOwner() {
    }

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        onPrompt = DeviceOwner::authenticate;
        grants = false;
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
        if (!grants) return;
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            ShadowActivity screen = shadowOf(activity);
            ShadowActivity.IntentForResult asked = screen.peekNextStartedActivityForResult();
            if (asked != null && RoleManager.ACTION_REQUEST_ROLE.equals(asked.intent.getAction())) {
                screen.getNextStartedActivityForResult();
                shadowOf(activity.getSystemService(RoleManager.class))
                        .addHeldRole(asked.intent.getStringExtra("android.intent.extra.ROLE_NAME"));
                screen.receiveResult(asked.intent, Activity.RESULT_OK, null);
            } else if (asked != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(asked.intent.getAction())) {
                // the "install unknown apps" card of the app's settings: the owner allows it, then goes back
                screen.getNextStartedActivityForResult();
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                screen.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            }
            ShadowActivity.PermissionsRequest permissions = screen.getLastRequestedPermission();
            if (permissions != null && permissions != answered) {
                answered = permissions;
                shadowOf(activity.getApplication()).grantPermissions(permissions.requestedPermissions);
                activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                        new int[permissions.requestedPermissions.length]);
            }
        }
    }
}
