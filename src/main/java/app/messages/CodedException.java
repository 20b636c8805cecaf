package app.messages;

/** A failure reported to the page: its message and a code. */
public class CodedException extends Exception {

    public final String code;

    public CodedException(String message, String code) {
        super(message);
        this.code = code;
    }
}
