package cassini.mag.flatfile;

/**
 * Unchecked exception for leapsecond kernel parse failures; it keeps its own message instead of
 * passing it to the superclass.
 */
public class TLSParseException extends RuntimeException {

    private final String message;

    /**
     * Constructs a TLSParseException with no detail message.
     */
    public TLSParseException() {
        super();
        this.message = null;
    }

    /**
     * Constructs a TLSParseException with the specified detail message.
     *
     * @param s the detail message
     */
    public TLSParseException(String s) {
        // The message is stored here and returned by the overridden getters, not given to super.
        super();
        this.message = s;
    }

    /**
     * Constructs a TLSParseException with the specified detail message and
     * another Throwable assigned as its cause.
     *
     * @param s the detail message
     * @param t the cause of this Throwable
     */
    public TLSParseException(String s, Throwable t) {
        super();
        this.message = s;
        // The cause is attached after construction because super() was called without it.
        this.initCause(t);
    }

    /**
     * String representation of this exception, type-cast as which exception it
     * is, and message provided by this instance.
     */
    @Override
    public String toString() {
        String s = this.getClass().getName();
        if (message != null) {
            s += ": " + message;
        }
        return s;
    }

    /**
     * Localized description of this exception.
     */
    @Override
    public String getLocalizedMessage() {
        return message;
    }

    /**
     * Message provided by this exception.
     */
    @Override
    public String getMessage() {
        return message;
    }

}
