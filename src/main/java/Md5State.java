/**
 * Holds MD5 working state: four chaining words seeded with the standard MD5 initial values, a
 * processed-byte count and a 64-byte block buffer. The copy constructor copies another state
 * element by element into its own arrays.
 */
final class Md5State {
	int[] state;
	long count;
	byte[] buffer = new byte[64];

	public Md5State() {
		this.count = 0L;
		this.state = new int[4];
		this.state[0] = 1732584193;
		this.state[1] = -271733879;
		this.state[2] = -1732584194;
		this.state[3] = 271733878;
	}

	public Md5State(Md5State src) {
		this();

		for (int i = 0; i < this.buffer.length; ++i) {
			this.buffer[i] = src.buffer[i];
		}

		for (int i = 0; i < this.state.length; ++i) {
			this.state[i] = src.state[i];
		}

		this.count = src.count;
	}
}
