package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in (see PIM): the contact list read from the "pim.contacts" file. It offers the formatted
 * name and the phone numbers.
 */
final class FileContactList implements ContactList {
    private final Vector contacts;
    private boolean closed;

    FileContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        return contacts.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    public void close() {
        closed = true;
    }

    /** One line of the file: the name, then the phone numbers. */
    static final class Entry implements Contact {
        private final String[] fields;

        Entry(String[] fields) {
            this.fields = fields;
        }

        public int countValues(int field) {
            if (field == FORMATTED_NAME) {
                return 1;
            }
            return field == TEL ? fields.length - 1 : 0;
        }

        public String getString(int field, int index) {
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
            }
            return (field == FORMATTED_NAME ? fields[0] : fields[index + 1]).trim();
        }

        /**
         * Every field throws here, unlike JSR 75, where a string-array field such as NAME returns
         * its array.
         */
        public String[] getStringArray(int field, int index) {
            throw new IllegalArgumentException("unsupported field " + field);
        }
    }
}
