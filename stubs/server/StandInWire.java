/*
 * Stand-in game server: the wire format, built on the program's own classes. The name tables come
 * from /c.ion exactly as MainScreen reads them; commands are parsed with Command2.read and written
 * with Command2.write. Command2 keeps its codec and buffers in statics, so every use goes through
 * LOCK and one session key serves every connection of a server run.
 */
import java.io.IOException;
import java.io.InputStream;

final class StandInWire {
    static final Object LOCK = new Object();
    static final byte XML = 0, FILE = 1, TEXT = 2, KEY = 3;
    private static XteaCipher cipher;
    private static byte[] key;

    /** Loads the name tables into Command2 and returns the five config tokens of /c.ion. */
    static String[] loadTables() throws IOException {
        InputStream in = StandInWire.class.getResourceAsStream("/c.ion");
        if (in == null) {
            throw new IOException("/c.ion is not on the class path");
        }
        ByteBuffer b = new ByteBuffer(in);
        b.setData(Cipher.decode(new XteaCipher(new byte[16]).decrypt(b.data, 0, b.remaining())));
        Tokenizer tokens = new Tokenizer(b.readString((byte) 1), ';');
        String[] config = new String[5];
        for (int i = 0; i < config.length; i++) {
            config[i] = tokens.nextToken();
        }
        synchronized (LOCK) {
            Command2.loadTables(b);
        }
        return config;
    }

    static void setKey(byte[] newKey) {
        synchronized (LOCK) {
            key = newKey;
            cipher = new XteaCipher(newKey);
            Command2.setCodec(newKey);
        }
    }

    /** The chain of commands held by a type-0 body. */
    static Command2 read(byte[] body) {
        synchronized (LOCK) {
            return Command2.read(new ByteBuffer(body), XML);
        }
    }

    /** The XML text of a type-0 body (for the log). */
    static String text(byte[] body) {
        byte[] plain = cipher.decrypt(body, 0, body.length);
        return new ByteBuffer(plain).readUtf8(plain.length);
    }

    /** One type-0 frame holding cmd and every command chained after it, in order. */
    static byte[] frame(Command2 cmd) {
        synchronized (LOCK) {
            StringBuffer xml = new StringBuffer();
            for (; cmd != null; cmd = cmd.next) {
                ByteBuffer one = new ByteBuffer(256);
                cmd.write(one);
                byte[] body = new byte[one.getPosition() - 5];
                System.arraycopy(one.data, 5, body, 0, body.length);
                xml.append(text(body));
            }
            ByteBuffer plain = new ByteBuffer(256);
            plain.writeUtf8(xml.toString());
            return frame(XML, cipher.encrypt(plain.data, 0, plain.getPosition()));
        }
    }

    /** The answer to the client's empty type-3 request: the session key. */
    static byte[] keyFrame() {
        return frame(KEY, key);
    }

    /**
     * A c70 reply (type 1): 10 ignored bytes, u16 version label, u16 path, then, when there is a
     * payload, one ignored byte and the payload.
     */
    static byte[] fileFrame(String path, String version, byte[] payload) {
        ByteBuffer b = new ByteBuffer(64 + (payload == null ? 0 : payload.length));
        b.skip(10);
        b.writeString(version, (byte) 1);
        b.writeString(path, (byte) 1);
        if (payload != null && payload.length > 0) {
            b.writeByte((byte) 0);
            b.writeBytes(payload);
        }
        return frame(FILE, slice(b));
    }

    /** A type-2 frame: UTF-8 text the client shows in a dialog. */
    static byte[] textFrame(String text) {
        ByteBuffer b = new ByteBuffer(text.length() * 3 + 4);
        b.writeUtf8(text);
        return frame(TEXT, slice(b));
    }

    static byte[] frame(byte type, byte[] body) {
        ByteBuffer b = new ByteBuffer(body.length + 5);
        b.writeByte(type);
        b.writeInt(body.length);
        b.writeBytes(body);
        return b.data;
    }

    private static byte[] slice(ByteBuffer b) {
        byte[] out = new byte[b.getPosition()];
        System.arraycopy(b.data, 0, out, 0, out.length);
        return out;
    }
}
