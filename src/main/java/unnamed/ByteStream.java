/*
 * Growable big-endian byte buffer with a single cursor, used both to build and to parse binary
 * data, plus static helpers for alignment and ARGB colours. Writes advance position and call
 * ensureCapacity when they would pass limit, while reads check limit and throw
 * IllegalStateException on underflow. A written buffer is read back after flip, which sets limit
 * to the written length and rewinds. Strings carry a two-byte length prefix that writeString
 * back-patches once the body is written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteStream {
	public byte[] data;
	private int position;
	/**
	 * Growth is allowed only while this is true: wrap and reset set it, flip clears it, and the
	 * InputStream constructor leaves it false, so ensureCapacity throws on those buffers.
	 */
	private boolean readOnly;
	private int limit;

	public ByteStream(int capacity) {
		wrap(new byte[capacity]);
	}

	public ByteStream(byte[] Data) {
		wrap(Data);
	}

	public final void wrap(byte[] Data) {
		readOnly = true;
		data = Data;
		limit = data.length;
		position = 0;
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it even when reading fails,
	 * ignoring a failing close.
	 */
	public ByteStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 32));
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, n);
			}
			data = out.toByteArray();
			limit = data.length;
			position = 0;
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}

	public final int getPosition() {
		return position;
	}

	public final int getLimit() {
		return limit;
	}

	public final void reset() {
		position = 0;
		limit = data.length;
		readOnly = true;
	}

	/**
	 * After writing 10 bytes, limit becomes 10 and position 0, ready to read them back.
	 */
	public final void flip() {
		limit = position;
		position = 0;
		readOnly = false;
	}

	public final int remaining() {
		return limit - position;
	}

	public final void skip(int bytes) {
		position += bytes;
	}

	public final byte[] toByteArray() {
		byte[] ret = new byte[limit - position];
		System.arraycopy(data, position, ret, 0, limit - position);
		return ret;
	}

	/**
	 * Replaces the array with one of exactly capacity bytes, keeping only the bytes before
	 * position, and moves limit to the new length: length 4, position 3, capacity 10 gives 10
	 * bytes with 3 kept.
	 */
	public final void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			if (readOnly) {
				byte[] newData = data;
				data = new byte[capacity];
				System.arraycopy(newData, 0, data, 0, position);
				limit = data.length;
			} else {
				throw new IllegalStateException("buffer is read only");
			}
		}
	}

	/**
	 * Grows to exactly 5000 bytes whatever Ext is, and only when growth is allowed and position is
	 * below 5000.
	 */
	public final void growBuffer(int Ext) {
		if (readOnly && 5000 > position) {
			byte[] newData = data;
			data = new byte[5000];
			System.arraycopy(newData, 0, data, 0, position);
			limit = data.length;
		}
	}

	public final void readBytes(byte[] Classes) {
		int Length = Classes.length;
		if (limit - position >= Length) {
			System.arraycopy(data, position, Classes, 0, Length);
			position += Length;
		} else {
			throw new IllegalStateException("underflow at get array");
		}
	}

	public final void writeBytes(byte[] Classes) {
		write(Classes, 0, Classes.length);
	}

	public final void write(byte[] strBytes, int index, int length) {
		if (limit < position + length) {
			ensureCapacity(position + length);
		}
		System.arraycopy(strBytes, index, data, position, length);
		position += length;
	}

	public final boolean readBoolean() {
		return readByte() != 0;
	}

	public final void writeBoolean(boolean value) {
		writeByte((byte) (value ? 1 : 0));
	}

	public final byte readByte() {
		if (position < limit) {
			return data[position++];
		}
		throw new IllegalStateException("underflow at get byte");
	}

	public final void writeByte(byte value) {
		if (limit <= position) {
			ensureCapacity(position + 1);
		}
		data[position++] = value;
	}

	/**
	 * The first byte is not masked, so its sign carries into the result: bytes 00 00 01 02 give
	 * 258, and FF FF FF FE give -2.
	 */
	public final int readInt() {
		if (position + 4 <= limit) {
			return (data[position++]) << 24 | ((data[position++] & 0xff)) << 16 | ((data[position++] & 0xff)) << 8
					| (data[position++] & 0xff);
		}
		throw new IllegalStateException("underflow at get int");
	}

	public final void writeInt(int value) {
		if (position + 4 > limit) {
			ensureCapacity(position + 4);
		}
		data[position++] = (byte) (value >> 24);
		data[position++] = (byte) (value >> 16);
		data[position++] = (byte) (value >> 8);
		data[position++] = (byte) value;
	}

	/**
	 * Overwrites four bytes at offset Value with the int i, for patching a value written earlier;
	 * position does not move.
	 */
	public final void writeIntAt(int i, int Value) {
		if (Value > position) {
			throw new IndexOutOfBoundsException(Value + " > " + position);
		}
		data[Value] = (byte) (i >> 24);
		data[Value + 1] = (byte) (i >> 16);
		data[Value + 2] = (byte) (i >> 8);
		data[Value + 3] = (byte) i;
	}

	public final long readLong() {
		if (position + 8 <= limit) {
			// The low half is masked so its sign bit does not spread into the high 32 bits.
			return ((long) readInt()) << 32 | (readInt() & 0xFFFFFFFFL);
		}
		throw new IllegalStateException("underflow at get long");
	}

	public final void writeLong(long value) {
		if (position + 8 > limit) {
			ensureCapacity(position + 8);
		}
		int high = (int) (value >>> 32);
		int low = (int) value;
		data[position] = (byte) (high >> 24);
		data[position + 1] = (byte) (high >> 16);
		data[position + 2] = (byte) (high >> 8);
		data[position + 3] = (byte) high;
		data[position + 4] = (byte) (low >> 24);
		data[position + 5] = (byte) (low >> 16);
		data[position + 6] = (byte) (low >> 8);
		data[position + 7] = (byte) low;
		position += 8;
	}

	public final short readShort() {
		if (position + 2 <= limit) {
			return (short) (data[position++] << 8 | (data[position++] & 0xff));
		}
		throw new IllegalStateException("underflow at get short");
	}

	public final void writeShort(short Value) {
		if (position + 2 > limit) {
			ensureCapacity(position + 4);
		}
		data[position++] = (byte) (Value >> 8);
		data[position++] = (byte) Value;
	}

	/**
	 * index 0 writes UTF-8, any other value the low 8 bits of each char. The prefix holds the byte
	 * count, not the char count: "é" in UTF-8 gives 00 02 C3 A9.
	 */
	public final void writeString(String value, byte index) {
		int offset = position;
		position += 2;
		if (index == 0) {
			writeUtf8(value);
		} else {
			int len = value.length();
			if (position + len > limit) {
				ensureCapacity(position + len);
			}
			for (int i = 0; i < len; i++) {
				data[position++] = (byte) value.charAt(i);
			}
		}
		int bytes = position - 2 - offset;
		data[offset] = (byte) (bytes >> 8);
		data[offset + 1] = (byte) bytes;
	}

	public final String readString(byte index) {
		String val;
		// The length is read unsigned, so prefixes up to 65535 work; index must match the one
		// given to writeString.
		int len = readShort() & 0xFFFF;
		if (index == 0) {
			val = readUtf8(len);
		} else {
			char[] chars = new char[len];
			for (int i = 0; i < len; i++) {
				chars[i] = (char) (data[position + i] & 0xFF);
			}
			val = new String(chars);
			position += len;
		}
		return val;
	}

	/**
	 * Writes no length. Reserves four bytes per char up front; chars 1..127 take one byte,
	 * 128..2047 and char 0 take two, the rest three, so 'é' (233) becomes C3 A9.
	 */
	public final void writeUtf8(String value) {
		int len = value.length();
		if (position + (len << 2) > limit) {
			ensureCapacity(position + (len << 2));
		}
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			if (ch > 0 && ch <= 127) {
				data[position++] = (byte) ch;
			} else if (ch > 2047) {
				data[position++] = (byte) (0xE0 | ch >> 12 & 0x0F);
				data[position++] = (byte) (0x80 | ch >> 6 & 0x3F);
				data[position++] = (byte) (0x80 | ch & 0x3F);
			} else {
				data[position++] = (byte) (0xC0 | ch >> 6 & 0x1F);
				data[position++] = (byte) (0x80 | ch & 0x3F);
			}
		}
	}

	/**
	 * length counts bytes, so the char array cannot overflow, since each char consumes at least
	 * one byte; lead bytes outside the 1- to 3-byte patterns become '?'.
	 */
	public final String readUtf8(int length) {
		int i = position + length;
		if (limit < i) {
			throw new IllegalStateException("underflow at read UTF");
		}
		char[] Chars = new char[length];
		int cnt = 0;
		while (position < i) {
			int First;
			if (((First = data[position++] & 0xff) & 0x80) == 0x00) {
				Chars[cnt++] = (char) First;
			} else if ((First & 0xe0) == 0xc0) {
				Chars[cnt++] = (char) (((First & 0x1f) << 6) | (data[position++] & 0x3f));
			} else if ((First & 0xf0) == 0xe0) {
				Chars[cnt++] = (char) (((First & 0x0f) << 12) | ((data[position++] & 0x3f)) << 6 | (data[position++] & 0x3f));
			} else {
				Chars[cnt++] = '?';
			}
		}
		return new String(Chars, 0, cnt);
	}

	/**
	 * Bits 0xc pick left (4), right (8) or otherwise centre: Width 100 and w 30 give 0, 70 or 35.
	 */
	public static int alignX(int align, int Width, int w) {
		if ((align & 0xc) == 4) {
			return 0; // Pad x to 0 if aligned left
		} else if ((align & 0xc) == 8) {
			return Width - w; // Pad x to width-w if aligned right
		} else {
			return (Width - w) / 2; // Pad to half-way if aligned center
		}
	}

	public static int alignY(int align, int Height, int h) {
		if ((align & 0x30) == 0x10) {
			return 0; // Pad y to 0 if aligned top
		} else if ((align & 0x30) == 0x20) {
			return Height - h; // Pad y to height-h if aligned bottom
		} else {
			return (Height - h) / 2; // Pad to half-way if aligned center
		}
	}

	public static int packArgb(int a, int r, int g, int b) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static int red(int color) {
		return (color >> 16) & 0xFF;
	}

	public static int green(int color) {
		return (color >> 8) & 0xFF;
	}

	/**
	 * Sums channels in place without clamping, so a channel total above 255 sets bits in the
	 * channel above; alpha carries beyond 8 bits are shifted out.
	 */
	public static int addColors(int c1, int c2) {
		int a = (c1 >>> 24) + (c2 >>> 24);
		int r = (c1 & 0x00FF0000) + (c2 & 0x00FF0000);
		int g = (c1 & 0x0000FF00) + (c2 & 0x0000FF00);
		int b = (c1 & 0x000000FF) + (c2 & 0x000000FF);
		return a << 24 | r | g | b;
	}

	/**
	 * Leaves data null until wrap is called.
	 */
	public ByteStream() {
	}
}
