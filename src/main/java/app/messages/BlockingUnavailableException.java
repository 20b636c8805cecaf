package app.messages;

/** Number blocking is not offered to this user on this device. */
public class BlockingUnavailableException extends Exception {

    public BlockingUnavailableException() {
        super("Number blocking is not available");
    }
}
