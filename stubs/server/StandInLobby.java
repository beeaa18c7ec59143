/*
 * Stand-in game server: the lobby's service info (c97). The reply's a117, a118 and a119 are the
 * badges on the lobby's Tin thư, Chat chit and Loa làng icons ("0" or none shows no badge). Each
 * part of the server that owns such a count registers it with label(); part 1 has the number of
 * other players online on Chat chit.
 */
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

final class StandInLobby implements StandInHandler {
    private static final Map<Integer, Function<StandInSession, String>> labels =
        new LinkedHashMap<Integer, Function<StandInSession, String>>();

    static void install(StandInServer server) {
        server.on(97, new StandInLobby());
        label(118, s -> String.valueOf(s.server.state.onlineCount() - (s.user == null ? 0 : 1)));
    }

    /** Sets the provider of the lobby label attr (117 Tin thư, 118 Chat chit, 119 Loa làng). */
    static synchronized void label(int attr, Function<StandInSession, String> provider) {
        labels.put(attr, provider);
    }

    public void handle(StandInSession session, Command2 request) {
        Command2 reply = new Command2(97);
        synchronized (StandInLobby.class) {
            for (Map.Entry<Integer, Function<StandInSession, String>> e : labels.entrySet()) {
                String value = e.getValue().apply(session);
                if (value != null) {
                    reply.setParam(e.getKey(), value);
                }
            }
        }
        session.send(reply);
    }
}
