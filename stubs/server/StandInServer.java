/*
 * Stand-in for the card game's server, which is not available: a small loopback server that speaks
 * the client's protocol (see ../shared/notes/protocol.md) and answers from in-memory state built
 * from what clients send. Run it in its own JVM (Command2 keeps its codec in statics):
 *
 *   java -cp target/classes StandInServer [--port N] [--http-port M] [--data DIR] [--sms NUMBER]
 *
 * The socket address and the address-list URL default to the /c.ion settings. Each part of the
 * server lives in its own file and registers its handlers in main.
 */
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class StandInServer {
    final StandInState state;
    private final Map<Integer, StandInHandler> handlers = new HashMap<Integer, StandInHandler>();

    StandInServer(StandInState state) {
        this.state = state;
    }

    /** Registers handler for client command id. */
    void on(int id, StandInHandler handler) {
        handlers.put(id, handler);
    }

    void dispatch(StandInSession session, Command2 request) {
        int id = request.commandId;
        StandInHandler handler = handlers.get(id);
        try {
            if (handler != null) {
                handler.handle(session, request);
            } else {
                session.sendText("Máy chủ thử chưa có chức năng này (c" + id + ")");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            session.sendText("Máy chủ thử gặp lỗi khi xử lý c" + id);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] config = StandInWire.loadTables();
        String host = config[0].substring(0, config[0].lastIndexOf(':'));
        int port = Integer.parseInt(config[0].substring(config[0].lastIndexOf(':') + 1));
        URL list = new URL(config[1]);
        int httpPort = list.getPort();
        String dataDir = "stubs/data", sms = "8000";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--http-port")) {
                httpPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                dataDir = args[i + 1];
            } else if (args[i].equals("--sms")) {
                sms = args[i + 1];
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        StandInWire.setKey(key);

        StandInServer server = new StandInServer(new StandInState(config[2], sms, new File(dataDir)));
        StandInAccounts.install(server);
        StandInFiles.install(server);
        StandInLobby.install(server);
        StandInTables.install(server);
        // part 3: shop, profile, mail, friends and chat, ranking, news
        StandInNews.install(server);
        StandInShop.install(server);
        StandInProfile.install(server);
        StandInMail.install(server);
        StandInFriends.install(server);
        StandInRanking.install(server);

        InetAddress address = InetAddress.getByName(host);
        StandInAddressList.start(address, httpPort, list.getPath(), host + ":" + port);
        ServerSocket listener = new ServerSocket(port, 50, address);
        System.out.println("StandInServer listening on " + host + ":" + port + ", address list on http://"
            + host + ":" + httpPort + list.getPath());
        while (true) {
            Socket socket = listener.accept();
            socket.setTcpNoDelay(true);
            new Thread(new StandInSession(server, socket), "session " + socket.getPort()).start();
        }
    }
}
