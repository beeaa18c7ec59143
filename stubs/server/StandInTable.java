/*
 * Stand-in game server, part 2 (a plain stand-in, not the game's server): one table, its seats
 * and the hand being played. It deals, relays and keeps turns; it does not judge the game's rules
 * (the client checks its own moves). Every game runs the same shedding hand: the player whose turn
 * it is plays cards (c36) or passes (c50); when all others have passed, the last player leads
 * again; the first to play out all cards wins, and each other player pays the stake (c4). On top
 * of that: Phỏm (game 1) draws (c28) or eats the last discard (c30) before discarding one card,
 * lays down (c44) and adds to laid cards (c80), and ends when the deck runs out (fewest cards
 * wins); Sâm (2) may be declared (c23) before the first play; Mậu binh (3) has no turns: each
 * player arranges (c21) and declares done (c29), first done wins; Xì tố, Xì dách, Cào (4-6) bet
 * (c7) in turn before playing, a loser pays their bet; Xì dách draws (c3).
 *
 * Seats are absolute 0-3 (turns go 0, 1, 2, 3); each client sees its own seat as index 0 and
 * the others as 2 (next), 1 (opposite), 3 (previous). Card ids come from config/games/<n>.xml.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInTable {
    static final int WAITING = 0, BET = 1, PLAY = 2, ARRANGE = 3;
    /** Cards dealt to each player, by game. */
    static final int[] HAND = {13, 9, 10, 13, 5, 2, 3, 8};
    static final long TURN_MS = 30000, ARRANGE_MS = 60000, ROBOT_MS = 1200;
    /** The client's seat index of the seat d turns after its own. */
    private static final int[] VIEW = {0, 2, 1, 3};
    /** Free seats are taken in this order, so two players face each other. */
    private static final int[] SEATING = {0, 2, 1, 3};
    private static final Map<Integer, Map<Integer, String>> decks = new HashMap<Integer, Map<Integer, String>>();

    static final class Seat {
        final String name;
        final boolean robot;
        StandInSession session;
        boolean ready, inHand, drawn, laid, done;
        int doneOrder;
        long bet;
        final List<Integer> hand = new ArrayList<Integer>();
        final List<List<Integer>> melds = new ArrayList<List<Integer>>();
        final List<Integer> discards = new ArrayList<Integer>();
        String lastKeys;

        Seat(String name, boolean robot, StandInSession session) {
            this.name = name;
            this.robot = robot;
            this.session = session;
            this.ready = robot;
        }
    }

    final int game, zone, room, index;
    long stake;
    String password;
    int maxPlayers = 4;
    final Seat[] seats = new Seat[4];
    String host;
    final Set<String> invited = new HashSet<String>();
    int phase = WAITING, hands, turn = -1, leader = -1, first = -1, lastWinner = -1, eatFrom = -1, doneCount;
    List<Integer> deck = new ArrayList<Integer>(), lastPlay;
    final Set<Integer> passed = new HashSet<Integer>();
    long pot, forfeits, turnStart, deadline;
    boolean anyPlayed, samDeclared;
    Integer eatable;

    StandInTable(int game, int zone, int room, int index, long stake) {
        this.game = game;
        this.zone = zone;
        this.room = room;
        this.index = index;
        this.stake = stake;
    }

    // ---- seats -------------------------------------------------------------------------------

    int count() {
        int n = 0;
        for (Seat s : seats) {
            if (s != null) {
                n++;
            }
        }
        return n;
    }

    boolean playing() {
        return phase != WAITING;
    }

    boolean betting() {
        return game >= 4 && game <= 6;
    }

    Seat seat(String name) {
        for (Seat s : seats) {
            if (s != null && s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    int idx(Seat s) {
        for (int i = 0; i < 4; i++) {
            if (seats[i] == s && s != null) {
                return i;
            }
        }
        return -1;
    }

    List<Seat> humans() {
        List<Seat> out = new ArrayList<Seat>();
        for (Seat s : seats) {
            if (s != null && !s.robot) {
                out.add(s);
            }
        }
        return out;
    }

    List<Seat> inHand() {
        List<Seat> out = new ArrayList<Seat>();
        for (Seat s : seats) {
            if (s != null && s.inHand) {
                out.add(s);
            }
        }
        return out;
    }

    private int freeSeat() {
        for (int i : SEATING) {
            if (seats[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** A player sits down: the join reply, the others see them sit (c95), soft keys follow. */
    void sit(String user, StandInSession session) {
        Seat s = new Seat(user, false, session);
        seats[freeSeat()] = s;
        if (host == null) {
            host = user;
        }
        StandInTables.seated(user, this);
        sendJoin(s, user.equals(host) ? "Bạn là chủ bàn" : "Mời bạn ngồi, chủ bàn là " + host);
        announce(s);
        keys(null);
    }

    private void announce(Seat s) {
        for (Seat h : humans()) {
            if (h != s) {
                Command2 c = seatCmd(95, s, idx(h));
                c.setParam(56, s.name + " vào bàn");
                StandInTables.send(h.session, c);
            }
        }
    }

    /** The c47 reply: the table, the own seat (a90 0), then every other seat as c95, then keys. */
    void sendJoin(Seat s, String message) {
        int me = idx(s);
        Command2 head = seatCmd(47, s, me);
        head.setParam(11, "0");
        head.setParam(30, String.valueOf(game));
        head.setParam(20, String.valueOf(zone));
        head.setParam(88, String.valueOf(room));
        head.setParam(89, String.valueOf(room / 2));
        head.setParam(4, String.valueOf(index));
        head.setParam(7, String.valueOf(stake));
        head.setParam(6, String.valueOf(maxPlayers));
        head.setParam(56, message);
        if (phase == PLAY && lastPlay != null) {
            head.setParam(45, join(lastPlay, ""));
        }
        StandInTables.send(s.session, head);
        for (Seat o : seats) {
            if (o != null && o != s) {
                StandInTables.send(s.session, seatCmd(95, o, me));
            }
        }
        s.lastKeys = null;
        keys(s);
    }

    /** A seat's attributes as viewer sees them (a90 relative seat, a48 '0'/'1' ready/'2' playing). */
    Command2 seatCmd(int id, Seat s, int viewer) {
        int i = idx(s);
        char layout = phase != WAITING && s.inHand ? '2' : s.ready ? '1' : '0';
        Command2 c = StandInTables.cmd(id, 90, VIEW[(i - viewer + 4) % 4], 104, s.name, 70,
            StandInTables.money(s.name), 105, StandInTables.level(s.name), 48, layout,
            36, s.name.equals(host) ? "1" : "0", 113, s.bet > 0 ? s.bet : null);
        if (phase != WAITING && s.inHand) {
            c.setParam(38, cards(s, i == viewer));
            if (i == viewer) {
                c.setParam(51, handText(s));
            }
        }
        return c;
    }

    // ---- sending -----------------------------------------------------------------------------

    void all(Command2 c) {
        for (Seat h : humans()) {
            StandInTables.send(h.session, c);
        }
    }

    /** c to every player, with a51 (the sorted hand, for the client's sort key) in s's own copy. */
    private void allWithHand(Command2 c, Seat s) {
        for (Seat h : humans()) {
            Command2 x = c.copy();
            if (h == s) {
                x.setParam(51, handText(s));
            }
            StandInTables.send(h.session, x);
        }
    }

    /** The others see s's hand as face-down cards again (c35 a49). */
    private void backs(Seat s) {
        for (Seat h : humans()) {
            if (h != s) {
                StandInTables.send(h.session, StandInTables.cmd(35, 104, s.name, 49, row('0', one(zeros(s.hand.size())), ".1.0.0")));
            }
        }
    }

    /** After s's cards leave the hand: the backs to the others, and the hand ends when s has none. */
    private boolean backsOrEnd(Seat s) {
        backs(s);
        if (s.hand.isEmpty()) {
            endHand(s);
            return true;
        }
        return false;
    }

    private void refuse(Seat s, String text) {
        StandInTables.text(s.session, text);
    }

    /** Sends the soft keys (c69 a67) to every player whose keys changed, and always to force. */
    void keys(Seat force) {
        for (Seat h : humans()) {
            Command2 c = keysCmd(h);
            String k = c.getParam(67) + "|" + c.getParam(42) + "|" + c.getParam(37);
            if (h == force || !k.equals(h.lastKeys)) {
                h.lastKeys = k;
                StandInTables.send(h.session, c);
            }
        }
    }

    /**
     * a67: "-"-separated "<role>:<command name>:<label>", role 1 the centre key, 2 the right key.
     * The command carries what the key's command needs: a42 bet choices (c7) or send candidates
     * (c80), a37 the card to eat (c30), a52 for c44, a33/a44/a55 (one card per discard in Phỏm).
     */
    Command2 keysCmd(Seat s) {
        StringBuilder k = new StringBuilder();
        Command2 c = StandInTables.cmd(69, 104, s.name);
        int me = idx(s);
        if (phase != WAITING && !s.inHand) {
            // sat down during the hand: no keys until it ends (c66 would clear the client's view of it)
        } else if (phase == WAITING) {
            if (s.name.equals(host)) {
                key(k, 1, 89, "Bắt đầu");
                if (count() < maxPlayers) {
                    key(k, 2, 5, "Thêm rô bốt");
                }
            } else if (s.ready) {
                key(k, 1, 92, "Chưa sẵn sàng");
            } else {
                key(k, 1, hands > 0 ? 22 : 66, "Sẵn sàng");
            }
        } else if (phase == ARRANGE) {
            if (!s.done) {
                key(k, 1, 29, "Xong");
                key(k, 2, 21, "Xem chi");
            }
        } else if (turn != me) {
            if (game == 2 && !anyPlayed && !samDeclared) {
                key(k, 2, 23, "Báo Sâm");
            } else if (!s.hand.isEmpty()) {
                key(k, 2, 88, "Xếp bài");
            }
        } else if (phase == BET) {
            key(k, 1, 7, "Cược");
            long max = Math.max(stake, StandInTables.money(s.name));
            c.setParam(42, stake + "-" + max + "-Theo:" + stake + (2 * stake <= max ? "-Gấp đôi:" + 2 * stake : "")
                + "-Số khác:x");
        } else if (game == 1 && !s.drawn) {
            if (!deck.isEmpty()) {
                key(k, 1, 28, "Bốc bài");
            }
            if (eatable != null) {
                key(k, 2, 30, "Ăn");
                c.setParam(37, String.valueOf(eatable));
            }
        } else {
            key(k, 1, 36, "Đánh");
            if (game == 1) {
                c.setParam(33, "0");
                c.setParam(44, "BO:0:999");
                c.setParam(55, "Mỗi lượt đánh một lá");
                String give = candidates(s);
                if (!s.laid && s.hand.size() > 1) {
                    key(k, 2, 44, "Hạ");
                    c.setParam(52, "");
                } else if (give.length() > 0) {
                    key(k, 2, 80, "Gửi");
                    c.setParam(42, give);
                }
            } else if (game == 5 && !s.drawn && !deck.isEmpty()) {
                key(k, 2, 3, "Rút bài");
            } else if (game == 2 && !anyPlayed && !samDeclared) {
                key(k, 2, 23, "Báo Sâm");
            } else if (lastPlay != null) {
                key(k, 2, 50, "Bỏ lượt");
            }
        }
        c.setParam(67, k.toString());
        return c;
    }

    private static void key(StringBuilder k, int role, int command, String label) {
        k.append(k.length() == 0 ? "" : "-").append(role).append(":c").append(command).append(':').append(label);
    }

    /** c80 choices "<owner>:Phỏm <n>:<card id>": any own card onto any laid set of another player. */
    private String candidates(Seat s) {
        StringBuilder out = new StringBuilder();
        for (int id : s.hand) {
            for (Seat o : seats) {
                if (o != null && o != s && o.inHand) {
                    for (int m = 0; m < o.melds.size(); m++) {
                        out.append(out.length() == 0 ? "" : "-").append(o.name).append(":Phỏm ").append(m + 1).append(':').append(id);
                    }
                }
            }
        }
        return out.toString();
    }

    // ---- card texts (the a38 grammar) --------------------------------------------------------

    /**
     * "<list type>::<group>:<card><suffix>,...#<group>:..." - the client reads the list type at
     * index 0 and the groups from index 3. A dealt card is "<id>.<unwrapped>.<face up>.<kind>".
     */
    static String row(char type, List<List<Integer>> groups, String suffix) {
        StringBuilder b = new StringBuilder();
        int total = 0;
        for (int g = 0; g < groups.size(); g++) {
            b.append(g == 0 ? "" : "#").append(g).append(':');
            for (int i = 0; i < groups.get(g).size(); i++) {
                b.append(i == 0 ? "" : ",").append(groups.get(g).get(i)).append(suffix);
                total++;
            }
        }
        return total == 0 ? "" : type + "::" + b;
    }

    private static List<List<Integer>> one(List<Integer> ids) {
        List<List<Integer>> out = new ArrayList<List<Integer>>();
        out.add(ids);
        return out;
    }

    private static List<Integer> zeros(int n) {
        return new ArrayList<Integer>(Collections.nCopies(n, 0));
    }

    /** The hand in groups: Mậu binh's three rows (3, 5, 5), otherwise one group. */
    private List<List<Integer>> groups(List<Integer> hand) {
        if (game != 3 || hand.size() != 13) {
            return one(hand);
        }
        List<List<Integer>> out = new ArrayList<List<Integer>>();
        out.add(new ArrayList<Integer>(hand.subList(0, 3)));
        out.add(new ArrayList<Integer>(hand.subList(3, 8)));
        out.add(new ArrayList<Integer>(hand.subList(8, 13)));
        return out;
    }

    /** The own hand: face up, kind '0' (the cards the player picks). */
    String handText(Seat s) {
        return row('0', groups(s.hand), ".1.1.0");
    }

    /** Everything of s on the table: hand (own face up, else face down), discards, laid sets. */
    private String cards(Seat s, boolean own) {
        List<String> rows = new ArrayList<String>();
        rows.add(own ? handText(s) : row('0', one(zeros(s.hand.size())), ".1.0.0"));
        rows.add(row('2', one(s.discards), ".1.1.2"));
        rows.add(row(own ? '4' : '3', s.melds, ".1.1.2"));
        StringBuilder b = new StringBuilder();
        for (String r : rows) {
            if (r.length() > 0) {
                b.append(b.length() == 0 ? "" : "-").append(r);
            }
        }
        return b.toString();
    }

    private static String join(List<Integer> ids, String suffix) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() == 0 ? "" : ",").append(id).append(suffix);
        }
        return b.toString();
    }

    static List<Integer> ids(String csv) {
        List<Integer> out = new ArrayList<Integer>();
        if (csv != null) {
            for (String t : csv.split(",")) {
                try {
                    out.add(Integer.parseInt(t.trim()));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return out;
    }

    /** ids are distinct and all in s's hand. */
    private static boolean has(Seat s, List<Integer> ids) {
        return ids != null && !ids.isEmpty() && new HashSet<Integer>(ids).size() == ids.size() && s.hand.containsAll(ids);
    }

    /** Card id → name ("3b", "qr", ...) of a game, read from stubs/data/config/games/<n>.xml. */
    static Map<Integer, String> deck(int game) {
        Map<Integer, String> d = decks.get(game);
        if (d == null) {
            d = new LinkedHashMap<Integer, String>();
            try {
                File f = new File(StandInTables.state.dataDir, "config/games/" + game + ".xml");
                Matcher m = Pattern.compile("v=\"(\\d+)\" name=\"(\\w+)\"")
                    .matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    d.put(Integer.parseInt(m.group(1)), m.group(2));
                }
            } catch (IOException e) {
                throw new IllegalStateException("no card list for game " + game + ": " + e);
            }
            decks.put(game, d);
        }
        return d;
    }

    // ---- requests ----------------------------------------------------------------------------

    void handle(Seat s, Command2 req) {
        int id = req.commandId;
        switch (id) {
            case 49:
                leave(s, StandInTables.cmd(49, 104, s.name));
                return;
            case 18:
                if (req.getParam(47) != null) {
                    for (Seat h : humans()) {
                        if (h != s) {
                            StandInTables.send(h.session, StandInTables.cmd(18, 104, s.name, 47, req.getParam(47)));
                        }
                    }
                }
                return;
            case 5:
            case 48:
            case 84:
            case 85:
            case 87:
                hostCommand(s, req);
                break;
            case 66:
            case 22:
            case 92:
                if (phase != WAITING && s.inHand) {
                    refuse(s, "Bạn đang chơi ván này");
                } else {
                    s.ready = id != 92;
                    all(StandInTables.cmd(s.ready ? 66 : 92, 104, s.name));
                }
                break;
            case 89:
                start(s);
                break;
            case 3:
                if (phase == WAITING) {
                    start(s);
                } else {
                    draw(s);
                }
                break;
            case 28:
                draw(s);
                break;
            case 36:
                play(s, ids(req.getParam(37)));
                break;
            case 50:
                pass(s);
                break;
            case 7:
                bet(s, req.getParam(34));
                break;
            case 21:
            case 29:
                arrange(s, ids(req.getParam(37)), id == 29);
                break;
            case 23:
                declareSam(s);
                break;
            case 30:
                eat(s);
                break;
            case 44:
                lay(s, ids(req.getParam(37)));
                break;
            case 80:
                give(s, req.getParam(42));
                break;
            default:
                refuse(s, "Máy chủ thử chưa có chức năng này (c" + id + ")");
        }
        if (idx(s) >= 0) {
            keys(s);
        }
    }

    private void hostCommand(Seat s, Command2 req) {
        int id = req.commandId;
        if (!s.name.equals(host)) {
            refuse(s, "Chỉ chủ bàn mới làm được việc này");
        } else if (id == 85) {
            String pw = req.getParam(78);
            password = pw == null || pw.length() == 0 ? null : pw;
            StandInTables.send(s.session, StandInTables.cmd(85, 104, s.name, 56,
                password == null ? "Đã bỏ mật khẩu bàn" : "Đã đặt mật khẩu bàn"));
        } else if (id == 48) {
            Seat t = seat(req.getParam(16));
            if (t == null || t == s) {
                refuse(s, "Không có người chơi này ở bàn");
            } else if (phase != WAITING && t.inHand) {
                refuse(s, t.name + " đang chơi, chưa mời ra được");
            } else {
                leave(t, StandInTables.cmd(48, 56, "Bạn đã bị chủ bàn mời ra khỏi bàn", 16, t.name),
                    StandInTables.cmd(48, 104, s.name, 56, "Mời " + t.name + " ra khỏi bàn", 16, t.name));
            }
        } else if (phase != WAITING) {
            refuse(s, "Đang chơi, chưa làm được việc này");
        } else if (id == 5) {
            if (count() >= maxPlayers) {
                refuse(s, "Bàn chơi đã đủ người");
                return;
            }
            Seat r = new Seat(StandInTables.newRobot(), true, null);
            seats[freeSeat()] = r;
            announce(r);
        } else if (id == 84) {
            long x;
            try {
                x = Long.parseLong(req.getParam(34));
            } catch (RuntimeException e) {
                x = -1;
            }
            if (x < 1 || x > 100000000L) {
                refuse(s, "Tiền cược không hợp lệ");
                return;
            }
            stake = x;
            all(StandInTables.cmd(84, 104, s.name, 34, stake, 56, "Tiền cược mới: " + stake));
        } else {
            int n;
            try {
                n = Integer.parseInt(req.getParam(46));
            } catch (RuntimeException e) {
                n = -1;
            }
            if (n < 2 || n > 4 || n < count()) {
                refuse(s, "Không đặt được số người chơi tối đa " + req.getParam(46));
                return;
            }
            maxPlayers = n;
            all(StandInTables.cmd(87, 104, s.name, 46, n, 56, "Số người chơi tối đa: " + n));
        }
    }

    /**
     * s leaves (toLeaver goes to their client, c49 or c48; null when their client has already
     * left), the others get toOthers (default: c49 about s). Leaving a hand forfeits the stake to
     * its winner. The host's seat passes to the next person (c86); a table with nobody but robots
     * is forgotten.
     */
    void leave(Seat s, Command2 toLeaver) {
        leave(s, toLeaver, StandInTables.cmd(49, 104, s.name, 56, s.name + " rời bàn"));
    }

    private void leave(Seat s, Command2 toLeaver, Command2 toOthers) {
        int i = idx(s);
        if (i < 0) {
            return;
        }
        boolean wasInHand = phase != WAITING && s.inHand;
        if (wasInHand) {
            long pay = Math.max(0, Math.min(betting() ? 0 : stake, StandInTables.money(s.name)));
            StandInTables.addMoney(s.name, -pay);
            StandInTables.record(s.name, game, StandInPlayers.QUIT);
            forfeits += pay;
            s.inHand = false;
        }
        seats[i] = null;
        if (!s.robot) {
            StandInTables.seated(s.name, null);
        }
        if (toLeaver != null) {
            StandInTables.send(s.session, toLeaver);
        }
        all(toOthers);
        if (humans().isEmpty()) {
            for (int j = 0; j < 4; j++) {
                seats[j] = null;
            }
            phase = WAITING;
            StandInTables.forget(this);
            return;
        }
        if (s.name.equals(host)) {
            for (int d = 1; d <= 4; d++) {
                Seat h = seats[(i + d) % 4];
                if (h != null && !h.robot) {
                    host = h.name;
                    break;
                }
            }
            all(StandInTables.cmd(86, 104, host, 56, host + " làm chủ bàn"));
        }
        if (wasInHand) {
            List<Seat> left = inHand();
            if (left.size() == 1) {
                endHand(left.get(0));
            } else if (phase == ARRANGE) {
                arrangeEnded();
            } else if (turn == i) {
                nextTurn();
            }
        }
        keys(null);
    }

    // ---- the hand ----------------------------------------------------------------------------

    /** c89 (or c3 while waiting): the host starts once every other player is ready. */
    private void start(Seat s) {
        if (phase != WAITING) {
            refuse(s, "Ván đang chơi");
            return;
        }
        if (!s.name.equals(host)) {
            refuse(s, "Chỉ chủ bàn mới bắt đầu được");
            return;
        }
        if (count() < 2) {
            refuse(s, "Cần ít nhất hai người chơi: hãy mời thêm người hoặc thêm rô bốt");
            return;
        }
        for (Seat o : seats) {
            if (o != null && o != s && !o.ready) {
                refuse(s, "Có người chơi chưa sẵn sàng");
                return;
            }
        }
        deck = new ArrayList<Integer>(deck(game).keySet());
        Collections.shuffle(deck);
        first = lastWinner >= 0 && seats[lastWinner] != null ? lastWinner : idx(s);
        for (Seat p : seats) {
            if (p != null) {
                p.inHand = true;
                p.drawn = p.laid = p.done = false;
                p.bet = 0;
                p.doneOrder = -1;
                p.hand.clear();
                p.melds.clear();
                p.discards.clear();
            }
        }
        for (int d = 0; d < 4; d++) {
            int j = (first + d) % 4;
            if (seats[j] != null) {
                int n = Math.min(deck.size(), HAND[game] + (game == 1 && j == first ? 1 : 0));
                List<Integer> taken = deck.subList(0, n);
                seats[j].hand.addAll(taken);
                taken.clear();
                Collections.sort(seats[j].hand);
            }
        }
        pot = forfeits = 0;
        lastPlay = null;
        leader = -1;
        passed.clear();
        anyPlayed = samDeclared = false;
        doneCount = 0;
        eatable = null;
        eatFrom = -1;
        hands++;
        phase = game == 3 ? ARRANGE : betting() ? BET : PLAY;
        all(StandInTables.cmd(89, 56, "Ván " + hands + " bắt đầu"));
        for (Seat h : humans()) {
            for (Seat p : seats) {
                if (p != null) {
                    boolean own = p == h;
                    StandInTables.send(h.session, StandInTables.cmd(3, 104, p.name, 38,
                        own ? handText(p) : row('0', one(zeros(p.hand.size())), ".1.0.0"), 51, own ? handText(p) : null));
                }
            }
        }
        if (game == 1) {
            seats[first].drawn = true;
        }
        if (phase == ARRANGE) {
            turnStart = System.currentTimeMillis();
            deadline = turnStart + ARRANGE_MS;
            for (Seat p : seats) {
                if (p != null) {
                    all(StandInTables.cmd(69, 104, p.name, 21, "c29", 83, ARRANGE_MS + "/" + ARRANGE_MS));
                }
            }
        } else {
            startTurn(first);
        }
    }

    /** The turn goes to seat j: c69 about j with a21 (the commands that end it) and a83 the timer. */
    private void startTurn(int j) {
        turn = j;
        Seat s = seats[j];
        turnStart = System.currentTimeMillis();
        deadline = turnStart + TURN_MS;
        if (phase == PLAY && !(game == 1 && !anyPlayed)) {
            s.drawn = false;
        }
        if (phase == PLAY && game == 1 && !s.drawn && deck.isEmpty()) {
            // Phỏm: the deck is out, the fewest cards win.
            Seat best = s;
            for (int d = 1; d < 4; d++) {
                Seat p = seats[(j + d) % 4];
                if (p != null && p.inHand && p.hand.size() < best.hand.size()) {
                    best = p;
                }
            }
            endHand(best);
            return;
        }
        all(StandInTables.cmd(69, 104, s.name, 21, "c36|c50|c7", 83, TURN_MS + "/" + TURN_MS));
    }

    private int nextInHand(int from) {
        for (int d = 1; d <= 4; d++) {
            int j = (from + d) % 4;
            if (seats[j] != null && seats[j].inHand) {
                return j;
            }
        }
        return -1;
    }

    void nextTurn() {
        if (phase == BET) {
            for (int d = 1; d <= 4; d++) {
                Seat p = seats[(turn + d) % 4];
                if (p != null && p.inHand && p.bet == 0) {
                    startTurn((turn + d) % 4);
                    return;
                }
            }
            phase = PLAY;
            startTurn(seats[first] != null && seats[first].inHand ? first : nextInHand(first));
            return;
        }
        if (game == 1 || lastPlay == null) {
            startTurn(nextInHand(turn));
            return;
        }
        for (int d = 1; d <= 4; d++) {
            int j = (turn + d) % 4;
            if (j != leader && seats[j] != null && seats[j].inHand && !passed.contains(j)) {
                startTurn(j);
                return;
            }
        }
        // Everybody else passed: the last player leads anew.
        passed.clear();
        lastPlay = null;
        startTurn(seats[leader] != null && seats[leader].inHand ? leader : nextInHand(leader));
    }

    private boolean myTurn(Seat s, int wanted) {
        if (phase != wanted || turn != idx(s)) {
            refuse(s, "Chưa đến lượt bạn");
            return false;
        }
        return true;
    }

    /** c36 a37: the cards go to every seat (the centre; Phỏm: the player's discards, a16). */
    void play(Seat s, List<Integer> cards) {
        if (!myTurn(s, PLAY)) {
            return;
        }
        if (game == 1 && !s.drawn) {
            refuse(s, "Bạn cần bốc hoặc ăn bài trước");
            return;
        }
        if (!has(s, cards)) {
            refuse(s, "Bạn không có những quân bài này");
            return;
        }
        Collections.sort(cards);
        s.hand.removeAll(cards);
        anyPlayed = true;
        int i = idx(s);
        if (game == 1) {
            s.discards.addAll(cards);
            eatable = cards.get(cards.size() - 1);
            eatFrom = i;
        } else {
            lastPlay = cards;
            leader = i;
        }
        allWithHand(StandInTables.cmd(36, 104, s.name, 38, row(game == 1 ? '2' : '0', one(cards), ".0"),
            16, game == 1 ? s.name : null), s);
        if (!backsOrEnd(s)) {
            nextTurn();
        }
    }

    /** c50: the player is out of this round (until everybody else has passed too). */
    void pass(Seat s) {
        if (!myTurn(s, PLAY)) {
            return;
        }
        if (game == 1) {
            refuse(s, "Phỏm không bỏ lượt: hãy bốc hoặc ăn bài");
            return;
        }
        if (lastPlay != null) {
            passed.add(idx(s));
        }
        all(StandInTables.cmd(50, 104, s.name, 56, "Bỏ lượt"));
        nextTurn();
    }

    /** c28 / c3 while playing (Phỏm, Xì dách): the top card of the deck, once per turn. */
    void draw(Seat s) {
        if (!myTurn(s, PLAY)) {
            return;
        }
        if (game != 1 && game != 5) {
            refuse(s, "Ván này không rút bài");
        } else if (s.drawn) {
            refuse(s, "Bạn đã rút bài rồi");
        } else if (deck.isEmpty()) {
            refuse(s, "Hết bài để rút");
        } else {
            int card = deck.remove(0);
            s.hand.add(card);
            Collections.sort(s.hand);
            s.drawn = true;
            eatable = null;
            StandInTables.send(s.session, StandInTables.cmd(3, 104, s.name, 38, row('0', one(one(card)), ".1.1.0"),
                51, handText(s)));
            backs(s);
        }
    }

    private static List<Integer> one(int id) {
        List<Integer> l = new ArrayList<Integer>();
        l.add(id);
        return l;
    }

    /** c30 (Phỏm): the previous player's last discard goes to s (a37 the card, a92 from whom). */
    void eat(Seat s) {
        if (!myTurn(s, PLAY)) {
            return;
        }
        if (game != 1 || s.drawn || eatable == null) {
            refuse(s, "Không ăn được quân nào lúc này");
            return;
        }
        int card = eatable;
        Seat from = eatFrom >= 0 ? seats[eatFrom] : null;
        if (from != null) {
            from.discards.remove(Integer.valueOf(card));
        }
        s.hand.add(card);
        Collections.sort(s.hand);
        s.drawn = true;
        eatable = null;
        allWithHand(StandInTables.cmd(30, 104, s.name, 37, card, 92, from == null ? null : from.name), s);
        backs(s);
    }

    /** c44 a37 (Phỏm): the cards are laid as one set (a38: all of s's sets). */
    void lay(Seat s, List<Integer> cards) {
        if (!myTurn(s, PLAY)) {
            return;
        }
        if (game != 1 || !s.drawn) {
            refuse(s, "Chưa hạ bài được lúc này");
            return;
        }
        if (!has(s, cards)) {
            refuse(s, "Bạn không có những quân bài này");
            return;
        }
        Collections.sort(cards);
        s.hand.removeAll(cards);
        s.melds.add(cards);
        s.laid = true;
        allWithHand(StandInTables.cmd(44, 104, s.name, 38, row('0', s.melds, ".0")), s);
        backsOrEnd(s);
    }

    /** c80 a42 "<owner>:Phỏm <n>:<card>" (Phỏm): the card joins owner's n-th set. */
    void give(Seat s, String choice) {
        if (!myTurn(s, PLAY)) {
            return;
        }
        String[] p = choice == null ? new String[0] : choice.split(":");
        Seat owner = p.length == 3 ? seat(p[0]) : null;
        int m = -1, card = -1;
        try {
            m = Integer.parseInt(p[1].replaceAll("\\D", "")) - 1;
            card = Integer.parseInt(p[2]);
        } catch (RuntimeException e) {
            // refused below
        }
        if (game != 1 || !s.drawn || owner == null || owner == s || !owner.inHand || m < 0 || m >= owner.melds.size()
                || !s.hand.contains(card)) {
            refuse(s, "Không gửi được quân này");
            return;
        }
        s.hand.remove(Integer.valueOf(card));
        owner.melds.get(m).add(card);
        Collections.sort(owner.melds.get(m));
        allWithHand(StandInTables.cmd(80, 104, s.name, 16, owner.name, 92, s.name, 38, row('0', owner.melds, ".0"),
            37, card), s);
        backsOrEnd(s);
    }

    /** c7 a34 (games 4-6, in turn before play): the bet shows on the seat, a111 the table's total. */
    void bet(Seat s, String amount) {
        if (!myTurn(s, BET)) {
            return;
        }
        long x;
        try {
            x = Long.parseLong(amount);
        } catch (RuntimeException e) {
            x = -1;
        }
        if (x < stake || x > Math.max(stake, StandInTables.money(s.name))) {
            refuse(s, "Tiền cược không hợp lệ");
            return;
        }
        s.bet = x;
        pot += x;
        all(StandInTables.cmd(7, 104, s.name, 34, x, 111, pot));
        nextTurn();
    }

    /** c23 (Sâm, before the first play): s declares and leads. */
    void declareSam(Seat s) {
        if (game != 2 || phase != PLAY || anyPlayed || samDeclared || !s.inHand) {
            refuse(s, "Không báo Sâm được lúc này");
            return;
        }
        samDeclared = true;
        all(StandInTables.cmd(23, 104, s.name, 56, "Báo Sâm"));
        if (turn != idx(s)) {
            // ends the timer shown on the seat that had the turn
            all(StandInTables.cmd(50, 104, seats[turn].name));
        }
        lastPlay = null;
        leader = -1;
        passed.clear();
        startTurn(idx(s));
    }

    /**
     * Mậu binh: c21 a37 (the whole hand in the player's order) answers c21 a39, the three rows
     * "<cards>:<ranks>"; c29 a37 declares the order final (a50 on the seat).
     */
    void arrange(Seat s, List<Integer> order, boolean done) {
        if (phase != ARRANGE || !s.inHand || s.done) {
            refuse(s, "Không xếp bài được lúc này");
            return;
        }
        if (order != null && order.size() == s.hand.size() && has(s, order)) {
            s.hand.clear();
            s.hand.addAll(order);
        }
        if (!done) {
            StringBuilder labels = new StringBuilder();
            for (List<Integer> g : groups(s.hand)) {
                labels.append(labels.length() == 0 ? "" : "-").append(g.size()).append(':');
                for (int i = 0; i < g.size(); i++) {
                    String name = deck(game).get(g.get(i));
                    char r = name.charAt(0);
                    labels.append(i == 0 ? "" : " ").append(r == '1' ? "A" : r == 'm' ? "10" : String.valueOf(r).toUpperCase());
                }
            }
            StandInTables.send(s.session, StandInTables.cmd(21, 104, s.name, 39, labels));
            return;
        }
        s.done = true;
        s.doneOrder = doneCount++;
        all(StandInTables.cmd(29, 104, s.name, 50, "Xong"));
        arrangeEnded();
    }

    private void arrangeEnded() {
        Seat firstDone = null;
        for (Seat p : inHand()) {
            if (!p.done) {
                return;
            }
            if (firstDone == null || p.doneOrder < firstDone.doneOrder) {
                firstDone = p;
            }
        }
        if (firstDone != null) {
            endHand(firstDone);
        }
    }

    /**
     * The hand ends: c35 on every seat (a109 the result, a49 the cards of the others face up),
     * c4 for each loser paying the winner (a92/a94/a93 loser, a16/a18/a17 winner), c31 (the
     * seats are no longer playing), robots ready again (c66), keys.
     */
    void endHand(Seat w) {
        List<Seat> players = inHand();
        for (Seat h : humans()) {
            for (Seat p : players) {
                StandInTables.send(h.session, StandInTables.cmd(35, 104, p.name, 109, p == w ? "Nhất" : "Thua",
                    49, p != h && !p.hand.isEmpty() ? row('0', groups(p.hand), ".1.1.2") : null));
            }
        }
        for (Seat l : players) {
            if (l != w) {
                long pay = Math.max(0, Math.min(betting() ? l.bet : stake, StandInTables.money(l.name)));
                StandInTables.addMoney(l.name, -pay);
                StandInTables.addMoney(w.name, pay);
                all(StandInTables.cmd(4, 92, l.name, 94, -pay, 93, "-" + pay, 16, w.name, 18, pay, 17, "+" + pay));
            }
        }
        if (forfeits > 0) {
            StandInTables.addMoney(w.name, forfeits);
            all(StandInTables.cmd(4, 16, w.name, 18, forfeits, 17, "+" + forfeits));
        }
        for (Seat p : players) {
            StandInTables.record(p.name, game, p == w ? StandInPlayers.WIN : StandInPlayers.LOSS);
        }
        lastWinner = idx(w);
        phase = WAITING;
        turn = -1;
        for (Seat p : seats) {
            if (p != null) {
                p.inHand = false;
                p.ready = p.robot;
                p.bet = 0;
            }
        }
        if (betting()) {
            all(StandInTables.cmd(84, 34, stake));
        }
        all(StandInTables.cmd(31, 56, w.name + " thắng ván này"));
        for (Seat p : seats) {
            if (p != null && p.robot) {
                all(StandInTables.cmd(66, 104, p.name));
            }
        }
        keys(null);
    }

    /** Robots act ROBOT_MS after their turn starts; a person's turn that runs out is played for them. */
    void tick(long now) {
        if (phase == ARRANGE) {
            for (Seat p : inHand()) {
                if (!p.done && (p.robot ? now >= turnStart + ROBOT_MS * (1 + idx(p)) : now >= deadline)) {
                    StandInRobot.act(this, p);
                    keys(p.robot ? null : p);
                    return;
                }
            }
        } else if (phase != WAITING && turn >= 0 && seats[turn] != null) {
            Seat p = seats[turn];
            if (p.robot ? now >= turnStart + ROBOT_MS : now >= deadline) {
                StandInRobot.act(this, p);
                keys(p.robot ? null : p);
            }
        }
    }
}
