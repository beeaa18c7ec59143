/*
 * Stand-in game server, part 2 (a plain stand-in, not the game's server): games, zones, rooms and
 * tables. Each game 0-7 has ZONES zones of ROOMS rooms (two per category: 0 bình dân, 1 địa chủ,
 * 2 tập chơi) of TABLES tables; a table lives in memory while someone sits at it. This file keeps
 * the directory (who sits where), answers the lists (c27, c73, c10), the join (c47) and the
 * invitations (c33, c34, c45), and hands every other table command to the player's StandInTable.
 * People's money, levels, friends and game records are StandInPlayers' (part 3); robots keep
 * theirs here. Adding a friend from a seat (c60) is StandInFriends'.
 *
 * Every change happens under LOCK. The frames a change causes are queued per connection and sent
 * once the lock is released, the commands of one connection chained into one frame, in order.
 * List entries are named c9 (no screen handles c9) except the zones, whose entries become the
 * client's c26 menu command and must be named c26.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class StandInTables {
    static final Object LOCK = new Object();
    /** Taken before LOCK is let go, so frames go out in the order the changes were made. */
    private static final ReentrantLock DELIVERY = new ReentrantLock();
    static final int GAMES = 8, ZONES = 2, ROOMS = 6, TABLES = 12;
    /** Default stake of a room category (bình dân, địa chủ, tập chơi). */
    static final long[] STAKES = {100, 1000, 10};
    /** Name given to list entries: no screen handles c9. */
    static final int ENTRY = 9;

    static StandInState state;
    private static final Map<String, StandInTable> tables = new HashMap<String, StandInTable>();
    private static final Map<String, StandInTable> seatedAt = new HashMap<String, StandInTable>();
    /** Robots' money and wins (people's are in StandInPlayers). */
    private static final Map<String, Long> robotMoney = new HashMap<String, Long>();
    private static final Map<String, Integer> robotWins = new HashMap<String, Integer>();
    private static final Map<StandInSession, List<Object>> outbox = new LinkedHashMap<StandInSession, List<Object>>();
    private static int robots;
    /** Set while handling a request that needs no reply (c18 chat is sent without a timeout). */
    private static boolean quiet;

    static void install(StandInServer server) {
        state = server.state;
        StandInHandler handler = new StandInHandler() {
            public void handle(final StandInSession session, final Command2 request) {
                run(session, new Runnable() {
                    public void run() {
                        dispatch(session, request);
                    }
                });
            }
        };
        int[] ids = {27, 73, 10, 47, 45, 33, 34, 49, 18, 5, 48, 84, 85, 87, 66, 92, 22, 89, 3, 36, 50, 7,
            21, 23, 28, 29, 30, 44, 80};
        for (int id : ids) {
            server.on(id, handler);
        }
        Thread clock = new Thread("stand-in tables") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    StandInTables.run(null, new Runnable() {
                        public void run() {
                            tick();
                        }
                    });
                }
            }
        };
        clock.setDaemon(true);
        clock.start();
    }

    // ---- sending -----------------------------------------------------------------------------

    /** Runs op under LOCK, then sends what it queued; the requester always gets some reply. */
    static void run(StandInSession requester, Runnable op) {
        Map<StandInSession, List<Object>> out;
        synchronized (LOCK) {
            prune();
            try {
                op.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (requester != null) {
                    text(requester, "Máy chủ thử gặp lỗi ở bàn chơi");
                }
            }
            if (requester != null && !quiet && !outbox.containsKey(requester)) {
                StandInTable t = requester.user == null ? null : seatedAt.get(requester.user);
                if (t != null) {
                    t.keys(t.seat(requester.user));
                } else {
                    text(requester, "Máy chủ thử đã nhận lệnh");
                }
            }
            quiet = false;
            out = new LinkedHashMap<StandInSession, List<Object>>(outbox);
            outbox.clear();
            DELIVERY.lock();
        }
        try {
            deliver(out);
        } finally {
            DELIVERY.unlock();
        }
    }

    private static void deliver(Map<StandInSession, List<Object>> out) {
        for (Map.Entry<StandInSession, List<Object>> e : out.entrySet()) {
            Command2 head = null, tail = null;
            for (Object o : e.getValue()) {
                if (o instanceof Command2) {
                    if (head == null) {
                        head = (Command2) o;
                    } else {
                        tail.next = (Command2) o;
                    }
                    tail = (Command2) o;
                } else {
                    if (head != null) {
                        e.getKey().send(head);
                        head = null;
                    }
                    e.getKey().sendText((String) o);
                }
            }
            if (head != null) {
                e.getKey().send(head);
            }
        }
    }

    /** Queues a copy of cmd and of the commands chained after it (nothing for a robot's null connection). */
    static void send(StandInSession session, Command2 cmd) {
        for (; session != null && cmd != null; cmd = cmd.next) {
            list(session).add(cmd.copy());
        }
    }

    /** Queues a text frame (shown in a dialog). */
    static void text(StandInSession session, String text) {
        if (session != null) {
            list(session).add(text);
        }
    }

    private static List<Object> list(StandInSession session) {
        List<Object> l = outbox.get(session);
        if (l == null) {
            outbox.put(session, l = new ArrayList<Object>());
        }
        return l;
    }

    /** A command with the given attributes (attribute, value pairs; null values are left out). */
    static Command2 cmd(int id, Object... attrs) {
        Command2 c = new Command2(id);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                c.setParam((Integer) attrs[i], String.valueOf(attrs[i + 1]));
            }
        }
        return c;
    }

    // ---- shared state ------------------------------------------------------------------------

    static boolean isRobot(String name) {
        return robotMoney.containsKey(name);
    }

    static long money(String name) {
        Long m = robotMoney.get(name);
        return m != null ? m : StandInPlayers.money(state, name);
    }

    /** Changes the money of a person or robot; callers never take it below 0. */
    static void addMoney(String name, long delta) {
        if (isRobot(name)) {
            robotMoney.put(name, robotMoney.get(name) + delta);
        } else {
            StandInPlayers.addMoney(state, name, delta);
        }
    }

    /** The seat's level (a105): StandInPlayers' level from the wins. */
    static String level(String name) {
        if (isRobot(name)) {
            return StandInPlayers.level(robotWins.get(name));
        }
        synchronized (StandInPlayers.LOCK) {
            StandInPlayers.Player p = StandInPlayers.get(state, name);
            return StandInPlayers.level(p == null ? 0 : p.wins());
        }
    }

    /** Counts a finished hand (StandInPlayers.WIN, LOSS or QUIT) in the player's records. */
    static void record(String name, int game, int result) {
        if (isRobot(name)) {
            robotWins.put(name, robotWins.get(name) + (result == StandInPlayers.WIN ? 1 : 0));
        } else {
            StandInPlayers.recordGame(state, name, game, result);
        }
    }

    /** A new robot: a name no account can have (accounts are [0-9a-z_]), START money. */
    static String newRobot() {
        String name = "Rôbốt" + (++robots);
        robotMoney.put(name, StandInPlayers.START_MONEY);
        robotWins.put(name, 0);
        return name;
    }

    static void seated(String user, StandInTable table) {
        if (table == null) {
            seatedAt.remove(user);
        } else {
            seatedAt.put(user, table);
        }
    }

    /** The table is empty of people: it is forgotten, so it starts over with the defaults. */
    static void forget(StandInTable table) {
        tables.values().remove(table);
    }

    /** The user's friends (StandInPlayers). */
    static Set<String> friendsOf(String user) {
        synchronized (StandInPlayers.LOCK) {
            StandInPlayers.Player p = StandInPlayers.get(state, user);
            return p == null ? new HashSet<String>() : new HashSet<String>(p.friends);
        }
    }

    /** Players whose connection is gone (or replaced by a new login) leave their table. */
    private static void prune() {
        for (StandInTable t : new ArrayList<StandInTable>(tables.values())) {
            for (StandInTable.Seat s : t.seats) {
                if (s != null && !s.robot && state.session(s.name) != s.session) {
                    t.leave(s, null);
                }
            }
        }
    }

    private static void tick() {
        for (StandInTable t : new ArrayList<StandInTable>(tables.values())) {
            t.tick(System.currentTimeMillis());
        }
    }

    // ---- requests ----------------------------------------------------------------------------

    private static void dispatch(StandInSession session, Command2 req) {
        String user = session.user;
        int id = req.commandId;
        quiet = id == 18;
        if (user == null) {
            text(session, "Bạn chưa đăng nhập");
            return;
        }
        StandInTable table = seatedAt.get(user);
        if (id == 27 || id == 73 || id == 10) {
            // These lists are asked for outside a table only: a player still seated has left it.
            if (table != null) {
                table.leave(table.seat(user), null);
            }
            list(session, req);
        } else if (id == 47) {
            join(session, req);
        } else if (id == 33 || id == 34) {
            invitees(session, req, table);
        } else if (id == 45) {
            invite(session, req, table);
        } else if (table == null) {
            if (id != 18) {
                text(session, "Bạn không ở bàn chơi nào");
            }
        } else {
            table.handle(table.seat(user), req);
        }
    }

    private static int number(Command2 req, int attr, int limit) {
        try {
            int n = Integer.parseInt(req.getParam(attr));
            return n >= 0 && n < limit ? n : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** c27 zones of a game, c73 rooms of a game and zone, c10 tables of a room. */
    private static void list(StandInSession session, Command2 req) {
        int id = req.commandId;
        int game = number(req, 30, GAMES), zone = number(req, 20, ZONES), room = number(req, 88, ROOMS);
        if (game < 0 || id != 27 && zone < 0 || id == 10 && room < 0) {
            text(session, "Không có khu vực, phòng hoặc bàn này");
            return;
        }
        Command2 head = cmd(id, 30, game, 20, id == 27 ? null : zone, 88, id == 10 ? room : null,
            89, id == 10 ? room / 2 : null);
        List<Command2> entries = new ArrayList<Command2>();
        if (id == 27) {
            for (int z = 0; z < ZONES; z++) {
                entries.add(cmd(26, 20, z, 87, fill(game, z, -1)));
            }
        } else if (id == 73) {
            for (int r = 0; r < ROOMS; r++) {
                entries.add(cmd(ENTRY, 89, r / 2, 88, r, 87, fill(game, zone, r)));
            }
        } else {
            for (int t = 0; t < TABLES; t++) {
                StandInTable table = tables.get(key(game, zone, room, t));
                long stake = table == null ? STAKES[room / 2] : table.stake;
                int max = table == null ? 4 : table.maxPlayers;
                entries.add(cmd(ENTRY, 4, t, 8, table == null ? 0 : table.count(), 9,
                    table != null && table.playing() ? "1" : null, 5, table != null && table.password != null ? "1" : null,
                    7, stake, 6, max));
            }
        }
        send(session, chain(head, entries));
    }

    private static Command2 chain(Command2 head, List<Command2> entries) {
        Command2 tail = head;
        for (Command2 e : entries) {
            tail = tail.next = e;
        }
        return head;
    }

    /** Fill gauge of a zone (room -1) or room: 0-5, one unit per seated player. */
    private static int fill(int game, int zone, int room) {
        int n = 0;
        for (StandInTable t : tables.values()) {
            if (t.game == game && t.zone == zone && (room < 0 || t.room == room)) {
                n += t.count();
            }
        }
        return Math.min(5, n);
    }

    private static String key(int game, int zone, int room, int table) {
        return game + "/" + zone + "/" + room + "/" + table;
    }

    /**
     * c47: a30 game, a20 zone, a88 room, a4 table, a78 password. A locked table without a78
     * answers a11 "1" with the join attributes (the client resends that reply with a78); a
     * wrong a78 is refused with a text; an invited player needs no password.
     */
    private static void join(StandInSession session, Command2 req) {
        String user = session.user;
        int game = number(req, 30, GAMES), zone = number(req, 20, ZONES), room = number(req, 88, ROOMS),
            index = number(req, 4, TABLES);
        if (game < 0 || zone < 0 || room < 0 || index < 0) {
            text(session, "Không có bàn chơi này");
            return;
        }
        String k = key(game, zone, room, index);
        StandInTable table = tables.get(k);
        if (table == null) {
            tables.put(k, table = new StandInTable(game, zone, room, index, STAKES[room / 2]));
        }
        StandInTable old = seatedAt.get(user);
        if (old == table) {
            StandInTable.Seat seat = table.seat(user);
            seat.session = session;
            table.sendJoin(seat, "Bạn đã ở bàn này");
            return;
        }
        if (table.count() >= table.maxPlayers) {
            text(session, "Bàn chơi đã đủ người");
        } else if (table.password != null && !table.invited.contains(user) && req.getParam(78) == null) {
            send(session, cmd(47, 11, "1", 68, "Bàn chơi có mật khẩu", 30, game, 20, zone, 88, room, 89, room / 2,
                4, index));
        } else if (table.password != null && !table.invited.contains(user)
                && !table.password.equals(req.getParam(78))) {
            text(session, "Sai mật khẩu bàn chơi");
        } else {
            if (old != null) {
                old.leave(old.seat(user), null);
            }
            table.invited.remove(user);
            table.sit(user, session);
        }
        if (table.count() == 0) {
            forget(table);
        }
    }

    /** c33 friends / c34 players online outside any table: entries a104 name, a70 money. */
    private static void invitees(StandInSession session, Command2 req, StandInTable table) {
        String user = session.user;
        List<Command2> entries = new ArrayList<Command2>();
        List<String> names = new ArrayList<String>();
        if (req.commandId == 33) {
            names.addAll(friendsOf(user));
        } else {
            names.addAll(state.onlineUsers());
        }
        for (String name : names) {
            if (!name.equals(user) && state.session(name) != null
                    && (req.commandId == 33 ? seatedAt.get(name) != table : seatedAt.get(name) == null)) {
                entries.add(cmd(ENTRY, 104, name, 70, money(name)));
            }
        }
        String none = req.commandId == 33 ? "Không có bạn bè nào đang trực tuyến" : "Phòng chờ không có ai";
        send(session, chain(cmd(req.commandId, 56, entries.isEmpty() ? none : null), entries));
    }

    /**
     * c45 a16 = invited user: c45 is pushed to them with a68 (the question) and the join
     * attributes, which their client sends back as c47 when they accept. The inviter gets c45
     * with a56, shown on their seat.
     */
    private static void invite(StandInSession session, Command2 req, StandInTable table) {
        String user = session.user, to = req.getParam(16);
        StandInSession target = to == null ? null : state.session(to);
        String note;
        if (table == null) {
            note = "Bạn không ở bàn chơi nào";
        } else if (target == null) {
            note = to + " không trực tuyến";
        } else if (seatedAt.get(to) == table) {
            note = to + " đã ở bàn này";
        } else if (seatedAt.get(to) != null) {
            note = to + " đang ở bàn khác";
        } else {
            table.invited.add(to);
            send(target, cmd(45, 68, user + " mời bạn vào chơi ở khu " + (table.zone + 1) + " phòng " + (table.room + 1)
                + " bàn " + (table.index + 1) + ". Bạn có đồng ý không?", 30, table.game, 20, table.zone,
                88, table.room, 89, table.room / 2, 4, table.index));
            note = "Đã mời " + to;
        }
        send(session, cmd(45, 104, table == null ? null : user, 56, note));
    }
}
