package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** Stand-in (see Message): an "sms://" connection. */
public interface MessageConnection extends Connection {
    /**
     * JSR 120 also defines BINARY_MESSAGE, which is absent here.
     */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
