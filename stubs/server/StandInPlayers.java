/*
 * Stand-in game server (part 3), not the real server: what changes for each player, kept in
 * memory for one server run and built only from what the clients send. One Player per registered
 * account (made on first use): money, avatar, profile text, what it owns, game records, mail
 * folders and friends. Every read or change holds LOCK.
 *
 * Also the helpers the part-3 handlers share: list entries and paging, the b64 fields (Base64 of
 * UTF-8, the program's own Tokenizer.compress/decompress), text that is safe in an unescaped
 * attribute value, dates, and the pushes c62 (notification) and c4 (money change).
 *
 * For other parts (e.g. the tables): money(state, user), addMoney(state, user, delta) and
 * recordGame(state, user, game, result) keep a player's money and game records here.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInPlayers {
    static final Object LOCK = new Object();
    static final long START_MONEY = 100000;
    static final String DEFAULT_AVATAR = "shop/avatar0.png";
    static final int GAMES = 8, WIN = 0, LOSS = 1, DRAW = 2, QUIT = 3;
    /** Name of list entries: no screen handles c16 as a reply, so re-dispatched entries do nothing. */
    static final int ENTRY = 16;

    /** One thing bought in the shop. */
    static final class Owned {
        final int id;
        final StandInShop.Goods goods;
        final long expires;

        Owned(int id, StandInShop.Goods goods, long expires) {
            this.id = id;
            this.goods = goods;
            this.expires = expires;
        }
    }

    /** One mail in a folder; the sender's sent copy and the recipient's copy are separate. */
    static final class Mail {
        final int id;
        final String peer, subject, body;
        final long time;
        boolean read;

        Mail(int id, String peer, String subject, String body, long time, boolean read) {
            this.id = id;
            this.peer = peer;
            this.subject = subject;
            this.body = body;
            this.time = time;
            this.read = read;
        }
    }

    static final class Player {
        final String user;
        long money = START_MONEY;
        String avatar = DEFAULT_AVATAR;
        String status = "", fullName = "", address = "", gender = "0", birthday = "00-00-0000";
        final List<Owned> owned = new ArrayList<Owned>();
        /** [game][WIN, LOSS, DRAW, QUIT] */
        final int[][] record = new int[GAMES][4];
        /** Newest first. */
        final List<Mail> inbox = new ArrayList<Mail>(), sent = new ArrayList<Mail>();
        final Set<String> friends = new LinkedHashSet<String>();
        /** Users who asked this player to be friends / whom this player asked. */
        final Set<String> invitedBy = new LinkedHashSet<String>(), invited = new LinkedHashSet<String>();

        Player(String user) {
            this.user = user;
        }

        int wins() {
            int wins = 0;
            for (int[] game : record) {
                wins += game[WIN];
            }
            return wins;
        }

        /** 0 invited me, 1 friend, 2 I invited, 3 self, 4 stranger (c78/c42 a102). */
        int relationTo(String other) {
            return other.equals(user) ? 3 : friends.contains(other) ? 1 : invitedBy.contains(other) ? 0
                : invited.contains(other) ? 2 : 4;
        }

        int unread() {
            int n = 0;
            for (Mail m : inbox) {
                n += m.read ? 0 : 1;
            }
            return n;
        }
    }

    private static final Map<String, Player> players = new HashMap<String, Player>();
    private static int nextId = 1;

    /** The player of a registered account (call with LOCK held), or null. */
    static Player get(StandInState state, String user) {
        if (user == null || !state.exists(user.toLowerCase())) {
            return null;
        }
        user = user.toLowerCase();
        Player p = players.get(user);
        if (p == null) {
            players.put(user, p = new Player(user));
        }
        return p;
    }

    /** The session's own player, or null after telling the client it is not logged in. */
    static Player self(StandInSession session) {
        Player p = get(session.server.state, session.user);
        if (p == null) {
            session.sendText("Bạn chưa đăng nhập");
        }
        return p;
    }

    /** A service's answer to a request of a logged-in player. */
    interface Answer {
        void answer(StandInSession session, Command2 request, Player me);
    }

    /** Answers under the state lock for the session's own player; not logged in: self's text. */
    static void forSelf(StandInSession session, Command2 request, Answer answer) {
        synchronized (LOCK) {
            Player me = self(session);
            if (me != null) {
                answer.answer(session, request, me);
            }
        }
    }

    /** Every registered player. */
    static List<Player> all(StandInState state) {
        List<Player> all = new ArrayList<Player>();
        for (String user : state.users()) {
            all.add(get(state, user));
        }
        return all;
    }

    /** A new id for owned things and mail (ints, as the client parses them). */
    static int newId() {
        return nextId++;
    }

    // ---- for other parts of the server -----------------------------------------------------------

    static long money(StandInState state, String user) {
        synchronized (LOCK) {
            Player p = get(state, user);
            return p == null ? 0 : p.money;
        }
    }

    /** Adds delta (may be negative) unless the money would drop below 0; false then. */
    static boolean addMoney(StandInState state, String user, long delta) {
        synchronized (LOCK) {
            Player p = get(state, user);
            if (p == null || p.money + delta < 0) {
                return false;
            }
            p.money += delta;
            return true;
        }
    }

    /** Counts one finished game (0-7) for user: WIN, LOSS, DRAW or QUIT. */
    static void recordGame(StandInState state, String user, int game, int result) {
        synchronized (LOCK) {
            Player p = get(state, user);
            if (p != null && game >= 0 && game < GAMES) {
                p.record[game][result]++;
            }
        }
    }

    // ---- shared helpers --------------------------------------------------------------------------

    /** Level from a win count: one level per 10 wins; a79 is the way to the next one in %. */
    static String level(int wins) {
        return String.valueOf(1 + wins / 10);
    }

    static String levelPercent(int wins) {
        return String.valueOf(wins % 10 * 10);
    }

    /** The title shown after the level (a61), from the money. */
    static String title(long money) {
        return money < 50000 ? "Nông dân" : money < 500000 ? "Địa chủ" : "Đại gia";
    }

    /** The attributes of a player row (friend list, ranking): a104 a96 a77 a105 a79 a70 a86. */
    static Command2 row(StandInState state, Player p) {
        Command2 c = new Command2(ENTRY);
        c.setParam(104, p.user);
        c.setParam(96, b64(p.status));
        c.setParam(77, state.session(p.user) != null ? "1" : "0");
        c.setParam(105, level(p.wins()));
        c.setParam(79, levelPercent(p.wins()));
        c.setParam(70, String.valueOf(p.money));
        c.setParam(86, p.avatar);
        return c;
    }

    /** An int attribute, or def when it is missing or not a number. */
    static int intParam(Command2 request, int attr, int def) {
        try {
            return Integer.parseInt(request.getParam(attr).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Chains the page of entries that the request's a95 (offset) and a75 (size) ask for after head
     * and sets the paging the client reads: a101 total, a75 entries on this page, a95 offset.
     */
    static Command2 page(Command2 head, List<Command2> entries, Command2 request, int defaultSize) {
        int size = intParam(request, 75, defaultSize), offset = intParam(request, 95, 0);
        size = size <= 0 ? defaultSize : Math.min(size, 100);
        if (offset < 0 || offset >= entries.size()) {
            offset = 0;
        }
        int end = Math.min(entries.size(), offset + size);
        Command2 tail = head;
        for (int i = offset; i < end; i++) {
            tail = tail.next = entries.get(i);
        }
        tail.next = null;
        head.setParam(101, String.valueOf(entries.size()));
        head.setParam(75, String.valueOf(end - offset));
        head.setParam(95, String.valueOf(offset));
        return head;
    }

    /** b64 field: Base64 of UTF-8, as the client's Tokenizer.compress makes it. */
    static String b64(String text) {
        return Tokenizer.compress(text == null ? "" : text, "");
    }

    /** Text of a b64 field (empty when missing or broken). */
    static String text(String b64) {
        return b64 == null ? "" : Tokenizer.decompress(b64, "");
    }

    /** Text that may stand in an attribute value: the client does not unescape, and " or > would end it. */
    static String plain(String text) {
        return text == null ? "" : text.replace('"', '\'').replace('<', '(').replace('>', ')');
    }

    static String date(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * Pushes a notification c62 to user if online: a dialog (a102 "1", a116 "1": title a27, text a68,
     * icon a86) that closes by itself (a121 ms) and stays in the notification list (a122 "1"). action
     * (a115) is what choosing it in that list does: "mail", "chat", "news", or null to replay it;
     * embedded (a120, b64) is a command the "mail" action opens.
     */
    static void notice(StandInState state, String user, String title, String text, String icon,
            String action, String embedded) {
        Command2 c = new Command2(62);
        c.setParam(104, user);
        c.setParam(102, "1");
        c.setParam(116, "1");
        c.setParam(122, "1");
        c.setParam(121, "8000");
        c.setParam(27, plain(title));
        c.setParam(68, plain(text));
        c.setParam(98, date("HH:mm", System.currentTimeMillis()));
        c.setParam(86, icon);
        if (action != null) {
            c.setParam(115, action);
        }
        if (embedded != null) {
            c.setParam(120, b64(embedded));
        }
        state.push(user, c);
    }

    /** The <cmd .../> text of c, with the names of the /c.ion tables. */
    static String xml(Command2 c) {
        byte[] frame = StandInWire.frame(c);
        return StandInWire.text(java.util.Arrays.copyOfRange(frame, 5, frame.length));
    }

    /** A money change c4 for user (a16) by delta (a18); the inventory screen updates its money. */
    static Command2 moneyChange(String user, long delta) {
        Command2 c = new Command2(4);
        c.setParam(16, user);
        c.setParam(18, String.valueOf(delta));
        return c;
    }
}
