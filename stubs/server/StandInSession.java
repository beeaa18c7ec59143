/*
 * Stand-in game server: one client connection. Reads frames (type byte, 4-byte length, body; a
 * client may put several in one write), answers the empty type-3 request with the key frame and
 * hands every command of a type-0 body to the server's dispatcher. The send methods may be called
 * from any thread (pushes from other sessions).
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

final class StandInSession implements Runnable {
    final StandInServer server;
    private final Socket socket;
    private final OutputStream out;
    private final String peer;
    /** The logged-in user (lower case), or null. */
    volatile String user;

    StandInSession(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    public void run() {
        log("connected");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte type = in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == StandInWire.KEY) {
                    write(StandInWire.keyFrame());
                } else if (type != StandInWire.XML) {
                    sendText("Máy chủ thử không nhận gói loại " + type);
                } else {
                    Command2 cmd;
                    try {
                        log("-> " + StandInWire.text(body));
                        cmd = StandInWire.read(body);
                    } catch (RuntimeException e) {
                        log("unreadable command: " + e);
                        cmd = null;
                    }
                    if (cmd == null) {
                        sendText("Máy chủ thử không đọc được lệnh");
                    }
                    for (; cmd != null; cmd = cmd.next) {
                        server.dispatch(this, cmd);
                    }
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            log("closed: " + e);
        } finally {
            server.state.leave(this);
            close();
            log("disconnected");
        }
    }

    /** Sends cmd and the commands chained after it as one type-0 frame. */
    void send(Command2 cmd) {
        byte[] frame = StandInWire.frame(cmd);
        log("<- " + StandInWire.text(java.util.Arrays.copyOfRange(frame, 5, frame.length)));
        write(frame);
    }

    /** A c70 reply; a null payload tells the client to keep what it has. */
    void sendFile(String path, String version, byte[] payload) {
        log("<- file " + path + " " + version + " " + (payload == null ? "(no payload)" : payload.length + " bytes"));
        write(StandInWire.fileFrame(path, version, payload));
    }

    /** Text the client shows in a dialog (type-2 frame). */
    void sendText(String text) {
        log("<- text " + text);
        write(StandInWire.textFrame(text));
    }

    private void write(byte[] frame) {
        try {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void log(String text) {
        System.out.println("[" + peer + (user == null ? "" : " " + user) + "] " + text);
    }
}
