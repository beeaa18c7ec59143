/*
 * Runs a socket connection to a game server. Outgoing Message objects are queued or sent directly
 * through a shared send buffer, while a reader thread loops over framed packets and hands each
 * decoded Message to GameCore. connect() starts a ConnectThread, guarded by the connecting flag,
 * and setStreams and startReader install the streams and launch the reader. disconnect() closes
 * everything, nulls readerThread to end the reader loop, and reports the reason to GameCore unless
 * the code is 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkClient implements Runnable {
    public static boolean enabled = false;
    String host;
    private SocketConnection socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private static ByteStream sendBuffer = new ByteStream(2000);
    private boolean connecting;
    private final ObjectQueue outgoingQueue = new ObjectQueue(10);
    /**
     * When false, the reader sleeps 25 ms on each pass. It becomes false after each decoded
     * message, and markBusy sets it back so the loop runs without the pause.
     */
    private transient boolean busy = true;
    private Thread readerThread;

    public NetworkClient(String s) {
        host = s;
    }

    public final void markBusy() {
        busy = true;
    }

    public final void setHost(String s) {
        host = s;
    }

    public final String getHost() {
        return host;
    }

    /**
     * Queued messages are written before msg, so the send order matches the enqueue order, and the
     * whole batch goes out in one write. The buffer is reset in finally on every path, so a failed
     * send discards the batch. An IOException disconnects with code -4.
     */
    public final void flushPackets(Message msg, boolean flush) {
        try {
            Message msg2;
            while ((msg2 = (Message) outgoingQueue.dequeue()) != null) {
                msg2.writeTo(sendBuffer);
            }
            if (msg != null) {
                msg.writeTo(sendBuffer);
            }
            int size;
            if ((size = sendBuffer.getPosition()) > 0) {
                outputStream.write(sendBuffer.data, 0, size);
                outputStream.flush();
                // flush only decides whether GameCore.startWaiting runs after a successful write;
                // sendPacket always passes true.
                if (flush) {
                    com.zalvano.core.GameCore.startWaiting();
                }
                return;
            }
            return;
        } catch (IOException e) {
            disconnect((byte) -4, "Bạn bị mất kết nối mạng. vui lòng đăng nhập lại...");
        } catch (Exception e) {
            com.zalvano.core.GameCore.instance.reportError((byte) 7, "packet error", e);
        } finally {
            sendBuffer.reset();
        }

    }

    public final void sendPacket(Message msg) {
        flushPackets(msg, true);
    }

    public final void enqueuePacket(Message msg) {
        if (msg != null) {
            outgoingQueue.enqueue(msg);
        }
    }

    public final synchronized boolean isConnected() {
        return this.socket != null;
    }

    final synchronized void setStreams(SocketConnection socketConnection, InputStream inputStream, OutputStream outputStream) {
        socket = socketConnection;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public final synchronized void disconnect(byte code, String reason) {
        connecting = false;
        // Without a socket, the method only clears connecting. Errors from closing the streams are
        // ignored. If socket.close() fails, the catch returns, but the finally block still clears
        // the fields and notifies GameCore.
        if (socket != null) {
            try {
                readerThread = null;
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }

                socket.close();
            } catch (IOException e) {
                return;
            } finally {
                socket = null;
                inputStream = null;
                outputStream = null;
                com.zalvano.core.GameCore.stopWaiting();
                if (code != 0) {
                    com.zalvano.core.GameCore.instance.onDisconnected(code, reason);
                }
            }

        }
    }

    public final synchronized boolean connect() {
        // Only one ConnectThread runs at a time; a second call made while connecting returns
        // false.
        if (!connecting) {
            connecting = true;
            ConnectThread thread = new ConnectThread(this);
            thread.start();
            return true;
        } else {
            return false;
        }
    }

    final synchronized void resetConnecting() {
        connecting = false;
    }

    final void startReader() {
        readerThread = new Thread(this);
        readerThread.setPriority(10);
        readerThread.start();
    }

    public final void run() {
        Thread thread = readerThread;
        ByteStream bytestream = new ByteStream(5000);

        try {
            // The loop runs only while readerThread still refers to the thread captured at entry,
            // so disconnect() or a later startReader() ends it.
            while (thread == this.readerThread) {
                com.zalvano.core.GameCore.onReaderTick();

                if (!busy) {
                    try {
                        Thread.sleep(25L);
                    } catch (InterruptedException e) {
                    }
                }

                if (bytestream.data.length > 5000) {
                    bytestream.growBuffer(5000);
                }

                bytestream.reset();

                try {
                    if (!this.readFully(bytestream.data, 5)) {
                        break;
                    }
                } catch (Exception exception) {
                    // Timeouts on a live connection are retried
                    if (!this.isConnected() || exception.getMessage().indexOf("time") == -1) {
                        throw exception;
                    }
                    continue;
                }

                // The header is 5 bytes, a type byte followed by an int length; the payload read
                // then fills length bytes from the start of data.
                byte packetType = bytestream.readByte();
                int length = bytestream.readInt();
                bytestream.ensureCapacity(length);
                bytestream.skip(length - 5);
                if (!readFully(bytestream.data, length)) {
                    break;
                }

                bytestream.flip();

                try {
                    // A received packet ends the waiting state that a send began.
                    com.zalvano.core.GameCore.stopWaiting();
                    Message msg = Message.decode(bytestream, packetType);
                    busy = false;
                    com.zalvano.core.GameCore.instance.handleMessage(msg);
                    Thread.sleep(50L);
                } catch (Exception e) {
                    com.zalvano.core.GameCore.instance.reportError((byte) 7, "packet error", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a reader that is still current disconnects, so a reader stopped by disconnect()
            // does not report the loss a second time.
            if (thread == this.readerThread) {
                this.disconnect((byte) -4, "Bạn bị mất kết nối mạng. vui lòng đăng nhập lại...");
            }
        }

        // Clearing connecting on exit lets connect() start a new attempt.
        this.resetConnecting();
    }

    /**
     * Repeats read until exactly read bytes sit in readBytes from offset 0. End of stream
     * disconnects with code -4 and returns false.
     */
    private boolean readFully(byte[] readBytes, int read) throws IOException {
        int totalRead = 0;
        int bytesRead;
        do {
            if ((bytesRead = inputStream.read(readBytes, totalRead, read - totalRead)) == -1) {
                disconnect((byte) -4, "Đã ngắt kết nối tới server...");
                return false;
            }
        } while ((totalRead += bytesRead) < read);

        return true;
    }

    /**
     * Reads an HTTP resource, opened in mode 1 (Connector.READ), in 1 KB chunks. On an IOException
     * the stream is reset and returned empty, and the finally block still closes the connection
     * and flips the stream in both cases.
     */
    public static ByteStream downloadData(String url) {
        ByteStream stream = new ByteStream(1000);
        HttpConnection connection = null;
        InputStream stream2 = null;
        try {
            connection = (HttpConnection) Connector.open(url, 1);
            stream2 = connection.openDataInputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = stream2.read(buffer, 0, buffer.length)) != -1) {
                stream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            stream.reset();
            return stream;
        } finally {
            try {
                if (stream2 != null) {
                    stream2.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }

            stream.flip();
        }

        return stream;
    }
}
