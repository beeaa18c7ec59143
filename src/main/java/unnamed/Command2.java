/*
 * Models commands that form a linked chain, each with an integer event type and an integer-keyed
 * attribute map. The static name and key tables are filled once by loadTables, and the cipher is
 * set by setDecoder. Both must be done before encode, or before decode with opcode 0. Outgoing
 * commands are built as a "<cmd name=... />" string, UTF-8 encoded, encrypted and framed with an
 * opcode and length. Incoming ones are decrypted and passed to the shared parser, or built
 * directly from raw bytes for other opcodes. The static buffers are shared by every instance
 * without locking.
 */
package unnamed;

import com.zalvano.core.MenuItem;
import java.util.Hashtable;

public final class Command2 {

    /**
     * Indexes names for opcode 0. It starts at -1, decode sets -2 or -3, and toString prints
     * negative values as "Inner" types.
     */
    public int eventType;
    /**
     * Null until setAttribute or decode creates it. Key -1 holds a byte[] payload, and every other
     * key holds a String.
     */
    private IntHashMap attributes;
    /**
     * Links the next command in a chain, and toString recurses through it.
     */
    public Command2 next;
    public MenuItem source;

    private boolean consumed;
    private static final CommandParser registry = new CommandParser();
    private static SequenceCodec decoder;
    private byte opcode;
    /**
     * Values are boxed Byte indexes, and getNameIndex returns -1 for a name it doesn't hold.
     */
    private static Hashtable nameToIndex = new Hashtable(150);
    private static String[] names;
    public static final Hashtable keyToIndex = new Hashtable(150);
    private static String[] keys;
    private static final ByteStream readBuffer = new ByteStream(0);
    private static final StringBuffer scratch = new StringBuffer(300);
    private static final ByteStream writeBuffer = new ByteStream(300);
    private static int dumpId = 0;

    public static int getNameIndex(String name) {
        Byte index;
        return (index = (Byte) nameToIndex.get(name)) != null ? index.byteValue() : -1;
    }

    public static String getKey(int index) {
        return keys[index];
    }

    // Reads the ';'-separated command name table followed by the attribute key table.
    public static void loadTables(ByteStream stream) {
        short countOfNames;
        // The stream gives a short count, then one string with all names joined by ';'. The i-th
        // token gets index i.
        names = new String[countOfNames = stream.readShort()];
        StringUtil tokenizer = new StringUtil(stream.readString((byte) 1), ';');

        for (int i = 0; i < countOfNames; ++i) {
            names[i] = tokenizer.nextToken();
            nameToIndex.put(names[i], new Byte((byte) i));
        }

        short countOfKeys;
        // Key table in the same layout, but indexes are boxed as Short.
        keys = new String[countOfKeys = stream.readShort()];
        tokenizer = new StringUtil(stream.readString((byte) 1), ';');

        for (int i = 0; i < countOfKeys; ++i) {
            keys[i] = tokenizer.nextToken();
            keyToIndex.put(keys[i], new Short((short) i));
        }
    }

    public static void setDecoder(byte[] encryptionKey) {
        decoder = new SequenceCodec(encryptionKey);
    }

    Command2() {
        eventType = -1;
    }

    public Command2(int type) {
        this.eventType = type;
        this.consumed = false;
    }

    public final void setCommandType(byte type) {
        opcode = type;
    }

    public final boolean isConsumed() {
        return this.consumed;
    }

    public final Command2 consume() {
        this.consumed = true;
        return this;
    }

    public static Command2 lookup(String command) {
        return registry.parse(command);
    }

    public static Command2 decode(ByteStream buf, byte opcode) {
        if (opcode == 0) {
            // Decrypts from the current position to the end of buf and parses the text. readBuffer
            // is reused by each call.
            byte[] encryptedPayload = decoder.decrypt(buf.data, buf.getPosition(), buf.remaining());
            readBuffer.wrap(encryptedPayload);
            return registry.parse(readBuffer.readUtf8(encryptedPayload.length));
        } else {
            // Every other opcode builds its command directly, with event type 70 unless changed
            // below.
            Command2 cmd = new Command2(70);
            if (opcode == 1) {
                // Skips ten bytes and reads two strings into keys 106 and 86. If more than one
                // byte remains, one byte is dropped and buf.toByteArray() is stored under -1.
                buf.skip(10);
                cmd.setAttribute(106, buf.readString((byte) 1));
                cmd.setAttribute(86, buf.readString((byte) 1));
                if (buf.remaining() > 1) {
                    buf.readByte();
                    cmd.attributes.put(-1, buf.toByteArray());
                }
            } else if (opcode == 2) {
                // Opcode 2 stores the remaining bytes, decoded as UTF-8, under key 68.
                cmd.eventType = -2;
                cmd.setAttribute(68, buf.readUtf8(buf.remaining()));
            } else {
                // Any other opcode keeps only buf.toByteArray(), under -1.
                cmd.eventType = -3;
                cmd.attributes = new IntHashMap(4);
                cmd.attributes.put(-1, buf.toByteArray());
            }

            return cmd;
        }
    }

    // Writes a header of the opcode byte and a 4-byte body length, then the encrypted body.
    final void encode(ByteStream stream) {
        // Writes the opcode at headerPos, then skips five bytes: the opcode plus a 4-byte length
        // that is filled in after the body.
        int headerPos = stream.getPosition();
        stream.data[headerPos] = this.opcode;
        stream.skip(5);
        if (this.opcode == 0) {
            // eventType must be a valid non-negative index into names.
            int nameIndex = this.eventType;
            scratch.setLength(0);
            scratch.append("<cmd").append(' ').append("name").append("=\"").append(names[nameIndex]).append("\" ");
            if (this.attributes != null) {
                int[] keys;
                int i = (keys = this.attributes.keys()).length;

                // Emits attributes in reverse order of keys(). Each key must be a key-table index,
                // and each value a String.
                while (--i >= 0) {
                    String value = (String) this.attributes.get(keys[i]);
                    scratch.append(Command2.keys[keys[i]]).append("=\"").append(value).append("\" ");
                }
            }

            scratch.append("/>");
            // scratch and writeBuffer are static, so they are reset before each use.
            writeBuffer.reset();
            writeBuffer.writeUtf8(scratch.toString());
            byte[] encoded = decoder.encrypt(writeBuffer.data, 0, writeBuffer.getPosition());
            stream.writeBytes(encoded);
        }

        // The length excludes the header. For example, with headerPos 10 and a 40-byte body, the
        // position ends at 55, and 55 - 15 = 40 is written at 11. Non-zero opcodes write 0.
        stream.writeIntAt(stream.getPosition() - (headerPos + 5), headerPos + 1);
    }

    public final void setAttribute(int key, String value) {
        if (this.attributes == null) {
            this.attributes = new IntHashMap(16);
        }

        this.attributes.put(key, value);
    }

    public final String getAttribute(int key) {
        // Returns null when attributes is null or the value isn't a String, because the exception
        // is caught.
        try {
            return (String) this.attributes.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public final String getStringAttribute(int key) {
        try {
            return (String) this.attributes.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public final byte[] getPayload() {
        // Has no catch, so it needs attributes to exist and key -1 to hold a byte[].
        return (byte[]) this.attributes.get(-1);
    }

    public final void clearNext() {
        this.next = null;
    }

    public final Command2 cloneConsumed() {
        // Copies only the event type. Attributes, source and next are left unset.
        Command2 cmd = new Command2(this.eventType);
        cmd.consumed = true;
        return cmd;
    }

    public final Command2 copy() {
        // The attribute map is copied entry by entry, but the values are shared. next is not
        // copied, and consumed starts false.
        Command2 copy = new Command2(this.eventType);
        if (this.attributes != null) {
            int[] keys;
            int i = (keys = this.attributes.keys()).length;
            copy.attributes = new IntHashMap(16);

            while (--i >= 0) {
                copy.attributes.put(keys[i], this.attributes.get(keys[i]));
            }
        }

        copy.source = this.source;
        return copy;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer(300);
        // dumpId numbers each command in a chain. The recursive call on next continues the count.
        buf.append("\n..................................      GameEvent  ").append(dumpId++).append("   ..............................\n").append("name").append(": ").append(this.eventType >= 0 ? names[this.eventType] : new StringBuffer().append("Inner ").append(this.eventType).toString()).append("\n");
        if (this.attributes != null) {
            int[] keyIndexes;
            if ((keyIndexes = this.attributes.keys()) != null) {
                int i = keyIndexes.length;

                while (--i >= 0) {
                    int keyIndex = keyIndexes[i];
                    // Key -1 is the raw payload and is printed as "data".
                    String keyName = keyIndex < 0 ? "data" : keys[keyIndex];
                    buf.append(keyName).append(": ").append(this.attributes.get(keyIndex)).append("\n");
                }
            }
        }

        buf.append("\n....................................................................................\n");
        if (this.next != null) {
            buf.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++").append(this.next.toString());
        }

        // Reset after the recursive dump, so the next top-level call starts numbering from 0.
        dumpId = 0;
        return buf.toString();
    }
}
