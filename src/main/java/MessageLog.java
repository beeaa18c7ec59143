/**
 * One chat conversation: its name (the conversation id, or "*****" for the buffer of messages
 * received while no chat screen is active) and its messages. Each message is a CachedEntry with
 * name = sender, value = conversation id, extra = text and the packed timestamp.
 */
final class MessageLog {
    String name;
    ObjectList messages = new ObjectList(10);

    public MessageLog() {
    }

    public MessageLog(String name) {
        this.name = name;
    }

    public final void addMessage(String sender, String conversationId, String text, long timestamp) {
        messages.add(new CachedEntry(sender, conversationId, text, timestamp));
    }

    /**
     * The text continues the last message, which must exist, on a new line, as the chat bubble
     * lays merged text out.
     */
    public final void appendToLast(String text) {
        CachedEntry last = (CachedEntry) messages.peek();
        last.extra = new StringBuffer().append(last.extra).append('\n').append(text).toString();
    }

    /**
     * One record as ChatScreen.loadFromStore reads it: the owner, the log name, a one-byte count,
     * then per message the sender, the conversation id, the UTF-8 text and the timestamp. The
     * count is a signed byte, so only the newest 127 messages are written.
     */
    public final ByteBuffer serialize() {
        ByteBuffer buffer = new ByteBuffer(1000);
        buffer.writeString(LoginScreen.savedUsername, (byte) 1);
        buffer.writeString(name, (byte) 1);
        int first = Math.max(messages.size() - 127, 0);
        buffer.writeByte((byte) (messages.size() - first));
        for (int i = first; i < messages.size(); i++) {
            CachedEntry entry = (CachedEntry) messages.get(i);
            buffer.writeString(entry.name, (byte) 1);
            buffer.writeString(entry.value, (byte) 1);
            buffer.writeString(entry.extra, (byte) 0);
            buffer.writeLong(entry.timestamp);
        }
        return buffer;
    }
}
