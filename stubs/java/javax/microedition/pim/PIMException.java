package javax.microedition.pim;

/** Stand-in (see PIM). */
public class PIMException extends Exception {
    /**
     * Only a message here; JSR 75's PIMException also carries a reason code.
     */
    public PIMException(String message) {
        super(message);
    }
}
