/*
 * Stand-in game server (part 3), not the real server: the news "Loa làng", from the plain data
 * file stubs/data/news.txt (read at start, never changed).
 *
 *   c52 with a102 "1" (routed here by StandInShop): the sections under a80 ("0" = top). Head a99
 *        title, paging a101 a75 a95; entries c16: a80 the asked section, a59 its number of
 *        subsections ("0": the entry opens c56), a99 b64 title, a63 b64 subtitle, a58 id, a86 image
 *   c56  the news of section a10, newest first (one day's in the file's order). Head a10, a99
 *        title, paging; entries c16: a26 ("1" highlighted), a99 b64 title, a98 date, a58 id
 *   c65  one news item a58, answered with c61: a58, a99 b64 title, a13 b64 text
 *
 * The lobby's Loa làng badge (c97 a119) counts the highlighted news.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class StandInNews implements StandInHandler {
    /** section|id|parent|title|subtitle|image and news|id|section|date|hot|title|text */
    private static final List<String[]> sections = new ArrayList<String[]>();
    private static final List<String[]> news = new ArrayList<String[]>();

    static void install(StandInServer server) throws IOException {
        File file = new File(server.state.dataDir, "news.txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            (f[0].equals("section") ? sections : news).add(f);
        }
        // newest first; news of one day keep the file's order
        Collections.sort(news, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Long.compare(time(b[3]), time(a[3]));
            }
        });
        StandInNews handler = new StandInNews();
        server.on(56, handler);
        server.on(65, handler);
        int hot = 0;
        for (String[] n : news) {
            hot += n[4].equals("1") ? 1 : 0;
        }
        final String badge = String.valueOf(hot);
        StandInLobby.label(119, s -> badge);
    }

    private static long time(String date) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy").parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String[] find(List<String[]> list, String id) {
        for (String[] f : list) {
            if (f[1].equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** c52 with a102 "1". */
    static void sections(StandInSession session, Command2 request) {
        String parent = String.valueOf(StandInPlayers.intParam(request, 80, 0));
        List<Command2> entries = new ArrayList<Command2>();
        for (String[] s : sections) {
            if (s[2].equals(parent)) {
                int children = 0;
                for (String[] sub : sections) {
                    children += sub[2].equals(s[1]) ? 1 : 0;
                }
                Command2 e = new Command2(StandInPlayers.ENTRY);
                e.setParam(80, parent);
                e.setParam(59, String.valueOf(children));
                e.setParam(99, StandInPlayers.b64(s[3]));
                e.setParam(63, StandInPlayers.b64(s[4]));
                e.setParam(58, s[1]);
                e.setParam(86, s[5]);
                entries.add(e);
            }
        }
        String[] self = find(sections, parent);
        Command2 reply = new Command2(52);
        reply.setParam(99, StandInPlayers.plain(self == null ? "Loa làng" : self[3]));
        session.send(StandInPlayers.page(reply, entries, request, 20));
    }

    public void handle(StandInSession session, Command2 request) {
        if (request.commandId == 56) {
            String section = String.valueOf(StandInPlayers.intParam(request, 10, -1));
            String[] self = find(sections, section);
            if (self == null) {
                session.sendText("Mục này không có");
                return;
            }
            List<Command2> entries = new ArrayList<Command2>();
            for (String[] n : news) {
                if (n[2].equals(section)) {
                    Command2 e = new Command2(StandInPlayers.ENTRY);
                    e.setParam(26, n[4]);
                    e.setParam(99, StandInPlayers.b64(n[5]));
                    e.setParam(98, StandInPlayers.plain(n[3]));
                    e.setParam(58, n[1]);
                    entries.add(e);
                }
            }
            Command2 reply = new Command2(56);
            reply.setParam(10, section);
            reply.setParam(99, StandInPlayers.plain(self[3]));
            session.send(StandInPlayers.page(reply, entries, request, 20));
        } else {
            String[] n = find(news, String.valueOf(StandInPlayers.intParam(request, 58, -1)));
            if (n == null) {
                session.sendText("Tin này không có");
                return;
            }
            Command2 reply = new Command2(61);
            reply.setParam(58, n[1]);
            reply.setParam(99, StandInPlayers.b64(n[5]));
            reply.setParam(13, StandInPlayers.b64(n[6]));
            session.send(reply);
        }
    }
}
