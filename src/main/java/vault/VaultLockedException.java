package vault;

/** The vault key needs the device unlocked first; the cause is the keystore's own exception. */
public class VaultLockedException extends Exception {

    public VaultLockedException(Throwable cause) {
        super(cause);
    }
}
