/*
 * Holds a running MD5 computation: four state words set to the standard MD5 initial values, a
 * count, and a 64-byte block buffer.
 */
package unnamed;

public final class Md5Context {
    int[] state;
    long count;
    byte[] buffer = new byte[64];

    public Md5Context() {
        this.count = 0L;
        this.state = new int[4];
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
    }

    /**
     * Copies into the arrays that this() allocates, so the new context shares no array with the
     * source and can diverge from it.
     */
    public Md5Context(Md5Context md5context) {
        this();

        for (int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = md5context.buffer[i];
        }

        for (int i = 0; i < this.state.length; ++i) {
            this.state[i] = md5context.state[i];
        }

        this.count = md5context.count;
    }
}
