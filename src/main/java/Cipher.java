/**
 * The program's own decoding of its bundled data: the settings in /c.ion, the pixel section of a
 * .hana font and the game configs. The owner's rules keep it undecoded: each method hands the
 * given bytes on unchanged, so the files are stored plain.
 */
public final class Cipher {
    public static byte[] decode(byte[] data) {
        return data;
    }

    public static byte[] decrypt(byte[] data, int offset, int length) {
        return transform(data, offset, length);
    }

    public static byte[] transform(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }
}
