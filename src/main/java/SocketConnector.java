/*
 * Opens the socket to the owner's address on its own thread, with up to two attempts, and reports
 * through GameCore with the codes MainScreen.onMessage handles: 10 on success, -5 when the server
 * cannot be reached and -6 when the platform refuses. On success it hands the streams to the owner
 * and starts its thread; after a failure it calls clearStarted.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketConnector extends Thread {
	private SocketClient owner;

	public SocketConnector(SocketClient server) {
		owner = server;
		setPriority(MAX_PRIORITY);
	}

	public final void run() {
		try {
			SocketConnection sc;
			// A null connection or an IO error moves on to the second attempt, and only the last
			// IO error is reported; ConnectionNotFoundException stops at once.
			for (int attempt = 2; --attempt >= 0;) {
				try {
					sc = (SocketConnection) Connector.open("socket://" + owner.url, Connector.READ_WRITE, true);
					if (sc != null) {
						InputStream is = null;
						OutputStream os;
						try {
							// Turns off send delay and linger and keeps the connection alive.
							sc.setSocketOption(SocketConnection.DELAY, 0);
							sc.setSocketOption(SocketConnection.LINGER, 0);
							sc.setSocketOption(SocketConnection.KEEPALIVE, 1);

							is = sc.openInputStream();
							os = sc.openOutputStream();
						} catch (IOException setupError) {
							// Closes what was opened before rethrowing, so the outer handler
							// counts this as a failed attempt.
							if (is != null) {
								try {
									is.close();
								} catch (IOException ignored) {
								}
							}
							try {
								sc.close();
							} catch (IOException ignored) {
							}
							throw setupError;
						}
						owner.setStreams(sc, is, os);

						GameCore.instance.postMessage((byte) 10, "connect success");
						owner.startThread();
						return;
					}
					continue;
				} catch (ConnectionNotFoundException e) {
					GameCore.instance.postError((byte) -5, "cannot connect to server", e);
					break;
				} catch (IOException e) {
					owner.disconnect((byte) 0, null);
					if (attempt == 0) {
						GameCore.instance.postError((byte) -5, "cannot connect to server", e);
					}
				}
			}
		} catch (SecurityException e) {
			GameCore.instance.postError((byte) -6, "connection not allowed", e);
		}
		owner.clearStarted();
	}
}
