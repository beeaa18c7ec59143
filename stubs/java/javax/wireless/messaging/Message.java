package javax.wireless.messaging;

/**
 * Stand-in for the JSR 120 messaging API, which MicroEmulator does not have (its
 * microemu-jsr-120 module opens no connection): only the members this program calls.
 */
public interface Message {
    String getAddress();

    void setAddress(String address);
}
