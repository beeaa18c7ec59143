/*
 * Stand-in game server (part 3), not the real server: the ranking "Chiến công", made at each
 * request from every account's money and game records (StandInPlayers).
 *
 *   c71  richest players; c90 best players of game a30 (most wins, then money). Paged by a95/a75:
 *        head (c90: a30), a101 total, a75 entries on the page, a95 offset; entries c16: a104, a96
 *        b64 status, a77 ("1" online), a105, a79 (c90: the level in that game), a70, a86
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class StandInRanking implements StandInHandler {
    static void install(StandInServer server) {
        StandInRanking ranking = new StandInRanking();
        server.on(71, ranking);
        server.on(90, ranking);
    }

    public void handle(StandInSession session, Command2 request) {
        StandInPlayers.forSelf(session, request, (s, r, me) -> answer(s, r));
    }

    private static void answer(StandInSession session, Command2 request) {
        StandInState state = session.server.state;
        final int game = request.commandId == 90 ? StandInPlayers.intParam(request, 30, -1) : -1;
        if (request.commandId == 90 && (game < 0 || game >= StandInPlayers.GAMES)) {
            session.sendText("Không có game này");
            return;
        }
        List<StandInPlayers.Player> players = StandInPlayers.all(state);
        Collections.sort(players, new Comparator<StandInPlayers.Player>() {
            public int compare(StandInPlayers.Player a, StandInPlayers.Player b) {
                int byWins = game < 0 ? 0
                    : b.record[game][StandInPlayers.WIN] - a.record[game][StandInPlayers.WIN];
                int byMoney = Long.compare(b.money, a.money);
                return byWins != 0 ? byWins : byMoney != 0 ? byMoney : a.user.compareTo(b.user);
            }
        });
        List<Command2> entries = new ArrayList<Command2>();
        for (StandInPlayers.Player p : players) {
            Command2 e = StandInPlayers.row(state, p);
            if (game >= 0) {
                e.setParam(105, StandInPlayers.level(p.record[game][StandInPlayers.WIN]));
                e.setParam(79, StandInPlayers.levelPercent(p.record[game][StandInPlayers.WIN]));
            }
            entries.add(e);
        }
        Command2 reply = new Command2(request.commandId);
        if (game >= 0) {
            reply.setParam(30, String.valueOf(game));
        }
        session.send(StandInPlayers.page(reply, entries, request, 20));
    }
}
