/*
 * Builds a linked list of Command2 records from a tagged string. RecordParser walks the text and
 * calls back into this listener: onAnswer fills the node under the cursor, and onDone appends a
 * fresh node and moves the cursor to it. After parsing, parse unlinks every node whose event type
 * is still negative and returns the first kept node, or null.
 */
package unnamed;

import com.zalvano.core.RecordParser;

// Parses tagged command buffers into linked Command2 lists
public final class CommandParser implements ResponseListener {
    private Command2 cursor;

    public final Command2 parse(String s) {
        Command2 head = new Command2();
        this.cursor = head;
        RecordParser.parse(s, this);
        Command2 prev = head;
        this.cursor = head.next;
        while (this.cursor != null) {
            if (this.cursor.eventType < 0) {
                prev.next = this.cursor.next;
            } else {
                prev = this.cursor;
            }
            this.cursor = this.cursor.next;
        }
        this.cursor = null;
        return head.next;
    }

    public final void onDone() {
        this.cursor.next = new Command2();
        this.cursor = this.cursor.next;
    }

    public final void onAnswer(final String s, final String s2) {
        final Short index;
        if ((index = (Short) Command2.keyToIndex.get(s)) != null) {
            short shortValue;
            // Key index 72 carries the event name, which is turned into eventType through
            // getNameIndex rather than stored as an attribute; keys missing from keyToIndex are
            // ignored.
            if ((shortValue = index.shortValue()) != 72) {
                this.cursor.setAttribute(shortValue, s2);
            }
            else {
                this.cursor.eventType = Command2.getNameIndex(s2);
            }
        }
    }

    public final void onError(final String s) {
    }
}
