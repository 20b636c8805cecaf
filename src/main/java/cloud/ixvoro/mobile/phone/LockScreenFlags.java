/*
 * Lets the call and ring screens show above the lock screen and turn the display on. The two
 * overloads per flag behave the same and differ only in the activity type they accept.
 */
package cloud.ixvoro.mobile.phone;

import cloud.ixvoro.mobile.ring.RingActivity;

/// Lock-screen flag setters for the call and ring screens.
public abstract class LockScreenFlags {

    public static void showWhenLocked(final CallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(final CallActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void showWhenLocked(final RingActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(final RingActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
