/*
 * Keeps the game's socket connection and its reader thread. enqueue queues commands, and
 * flushPackets writes all queued commands, followed by an optional extra one, into one static send
 * buffer as a single write. The reader started by startThread uses the streams given to
 * setStreams. It reads a 5-byte header and then the body, decodes a Command2 and posts it to
 * GameCore. disconnect closes everything once and posts a message for non-zero codes. connect and
 * clearStarted keep a second connector from starting. download is a separate blocking HTTP fetch.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {
	String url;
	private SocketConnection socket;
	private OutputStream output;
	private InputStream input;
	private static ByteBuffer sendBuffer = new ByteBuffer(2000);
	private boolean started;
	private final ObjectQueue pendingQueue = new ObjectQueue(10);

	/**
	 * While false, the read loop sleeps briefly before each read; cleared when a
	 * packet arrives.
	 */
	private transient boolean paused = true;
	private Thread thread;

	public SocketClient(String url) {
		this.url = url;
	}

	public final void pause() {
		this.paused = true;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getUrl() {
		return this.url;
	}

	public final void flushPackets(Command2 packet, boolean withTimeout) {
		try {
			Command2 queued;
			while ((queued = (Command2) this.pendingQueue.dequeue()) != null) {
				// Queued commands are written first, so an explicit packet never overtakes earlier
				// enqueued ones.
				queued.write(sendBuffer);
			}
			if (packet != null) {
				packet.write(sendBuffer);
			}
			int bufLen;
			if ((bufLen = sendBuffer.getPosition()) > 0) {
				output.write(sendBuffer.data, 0, bufLen);
				output.flush();
				// The timeout starts only when bytes were actually sent.
				if (withTimeout) {
					GameCore.startTimeout();
				}
			}
		} catch (IOException ioEx) {
			// An I/O failure drops the connection with code -4. Other throwables are only printed.
			this.disconnect((byte) -4, "Bạn bị mất kết nối mạng. vui lòng đăng nhập lại...");
			ioEx.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			// This runs in finally, after a successful write, an I/O failure or any other
			// throwable.
			sendBuffer.flipForReading();
		}
	}

	public final void sendPacket(Command2 cmd) {
		this.flushPackets(cmd, true);
	}

	public final void enqueue(Command2 cmd) {
		if (cmd != null) {
			this.pendingQueue.enqueue(cmd);
		}
	}

	public final synchronized boolean isConnected() {
		return this.socket != null;
	}

	final synchronized void setStreams(SocketConnection sc, InputStream in, OutputStream out) {
		this.socket = sc;
		this.input = in;
		this.output = out;
	}

	public final synchronized void disconnect(byte errCode, String errMsg) {
		// Returning early when already closed means repeated calls, such as from readFully and
		// then run's catch, post only one message.
		if (this.socket == null) {
			return;
		}
		try {
			// Clearing the thread field makes the running reader's loop check fail, so it exits.
			this.thread = null;
			try {
				if (this.output != null) {
					this.output.close();
				}
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}

			try {
				if (this.input != null) {
					this.input.close();
				}
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}

			this.socket.close();
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} finally {
			this.socket = null;
			this.input = null;
			this.output = null;
			// Code 0 closes silently without posting a message.
			if (errCode != 0) {
				GameCore.instance.postMessage(errCode, errMsg);
			}

			GameCore.resetTimeout();
		}

	}

	public final synchronized boolean connect() {
		// Only one connector can be in flight. started is cleared when the reader loop ends.
		if (!this.started) {
			this.started = true;
			(new SocketConnector(this)).start();
			return true;
		} else {
			return false;
		}
	}

	final synchronized void clearStarted() {
		this.started = false;
	}

	final void startThread() {
		this.thread = new Thread(this);
		// 10 is Thread.MAX_PRIORITY.
		this.thread.setPriority(10);
		this.thread.start();
	}

	public final void run() {
		// The loop runs only while this thread is still the registered one. A newer startThread or
		// a disconnect ends it.
		Thread myThread = this.thread;
		ByteBuffer recvBuffer = new ByteBuffer(5000);

		try {
			while (myThread == this.thread) {
				GameCore.waitIfPaused();

				if (!this.paused) {
					try {
						Thread.sleep(25L);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}

				if (recvBuffer.data.length > 5000) {
					recvBuffer.growBuffer(5000);
				}

				recvBuffer.flipForReading();

				// Header: one command id byte followed by the body length.
				if (!this.readFully(recvBuffer.data, 5)) {
					break;
				}

				byte cmdId = recvBuffer.readByte();
				int bodyLen = recvBuffer.readInt();

				recvBuffer.ensureCapacity(bodyLen);
				recvBuffer.skip(bodyLen - 5);

				// The body is read into the data array from index 0, over the already-consumed
				// header bytes. A body length of 0 succeeds after a single zero-length read.
				if (!this.readFully(recvBuffer.data, bodyLen)) {
					break;
				}

				recvBuffer.flipForWriting();

				try {
					// Every received packet resets the GameCore timeout and clears paused. Each
					// packet posted is followed by a 50 ms pause.
					GameCore.resetTimeout();
					Command2 responsePacket = Command2.read(recvBuffer, cmdId);
					this.paused = false;
					GameCore.instance.postRequest(responsePacket);
					Thread.sleep(50L);
				} catch (Throwable ex) {
					// A packet that fails to decode or post is reported with code 7 and the loop
					// continues. Failures outside this block end the loop and disconnect.
					GameCore.instance.postError((byte) 7, "packet error", ex);
				}
			}
		} catch (Throwable ex) {
			this.disconnect((byte) -4, "Bạn bị mất kết nối mạng. vui lòng đăng nhập lại...");
			ex.printStackTrace();
		}

		// Lets connect start a new connector after this reader stops.
		this.clearStarted();
	}

	private boolean readFully(byte[] buf, int count) throws IOException {
		int totalRead = 0;

		while (true) {
			int bytesRead;
			// End of stream disconnects with code -4 and returns false. Otherwise the method
			// blocks until count bytes have arrived.
			if ((bytesRead = this.input.read(buf, totalRead, count - totalRead)) == -1) {
				this.disconnect((byte) -4, "Đã ngắt kết nối tới server...");
				return false;
			}

			if ((totalRead += bytesRead) >= count) {
				return true;
			}
		}
	}

	/**
	 * Download content from a URL into a ByteBuffer.
	 */
	public static ByteBuffer download(String url) {
		ByteBuffer buf = new ByteBuffer(1000);
		HttpConnection httpConn = null;
		InputStream stream = null;

		try {
			// Mode 1 is Connector.READ.
			httpConn = (HttpConnection) Connector.open(url, 1);
			stream = httpConn.openDataInputStream();

			byte[] tempBuf = new byte[1024];
			int read;
			while ((read = stream.read(tempBuf, 0, 1024)) != -1) {
				buf.writeSlice(tempBuf, 0, read);
			}
		} catch (IOException ioEx) {
			// Failures are printed and a buffer is still returned, never null.
			buf.flipForReading();
			ioEx.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (httpConn != null) {
					httpConn.close();
				}
			} catch (IOException closeEx) {
			}
			buf.flipForWriting();
		}
		return buf;
	}
}
