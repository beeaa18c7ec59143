package javax.wireless.messaging;

/** Stand-in (see Message): a text SMS. */
public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
