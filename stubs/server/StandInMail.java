/*
 * Stand-in game server (part 3), not the real server: the mail "Tin thư". Each player's inbox and
 * sent folder are in StandInPlayers; a mail sent is put in both (separate copies, separate ids).
 *
 *   c55  folder a102 ("-1" inbox, "0" sent), paged by a95/a75: head a102, a103 unread (inbox),
 *        a101 total, a75 entries on the page, a95 offset; entries c16: a92 the other user, a99 b64
 *        subject, a84 ("0" unread), a58 id, a98 date (HH:mm today, else dd/MM or dd/MM/yy), a86
 *        the other user's avatar
 *   c64  open mail a58 (marks it read), answered with c59: a58, a84 "1", a92, a13 b64 body, a99 b64
 *        subject
 *   c24  delete a58, or all of the inbox (-1) / the sent folder (-2): a11, a58, a68
 *   c81  send to a16 (a99 b64 subject, a13 b64 body): a11, a68. The recipient gets a notification
 *        c62 (action "mail", a120 = the c64 that opens the mail) when online.
 *
 * The lobby's Tin thư badge (c97 a117) is the number of unread mails.
 */
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class StandInMail implements StandInHandler {
    static void install(StandInServer server) {
        StandInMail mail = new StandInMail();
        for (int id : new int[] {55, 64, 24, 81}) {
            server.on(id, mail);
        }
        StandInLobby.label(117, s -> {
            synchronized (StandInPlayers.LOCK) {
                StandInPlayers.Player p = StandInPlayers.get(s.server.state, s.user);
                return p == null ? null : String.valueOf(p.unread());
            }
        });
    }

    public void handle(StandInSession session, Command2 request) {
        StandInPlayers.forSelf(session, request, StandInMail::answer);
    }

    /** The list shows about a third of the screen width: HH:mm today, dd/MM this year, else dd/MM/yy. */
    static String shortDate(long time) {
        long now = System.currentTimeMillis();
        if (StandInPlayers.date("yyyyMMdd", time).equals(StandInPlayers.date("yyyyMMdd", now))) {
            return StandInPlayers.date("HH:mm", time);
        }
        boolean thisYear = StandInPlayers.date("yyyy", time).equals(StandInPlayers.date("yyyy", now));
        return StandInPlayers.date(thisYear ? "dd/MM" : "dd/MM/yy", time);
    }

    private static StandInPlayers.Mail find(List<StandInPlayers.Mail> folder, int id) {
        for (StandInPlayers.Mail m : folder) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private static void answer(StandInSession session, Command2 request, StandInPlayers.Player me) {
        StandInState state = session.server.state;
        Command2 reply = new Command2(request.commandId);
        switch (request.commandId) {
            case 55: {
                boolean inbox = StandInPlayers.intParam(request, 102, -1) == -1;
                List<Command2> entries = new ArrayList<Command2>();
                for (StandInPlayers.Mail m : inbox ? me.inbox : me.sent) {
                    StandInPlayers.Player peer = StandInPlayers.get(state, m.peer);
                    Command2 e = new Command2(StandInPlayers.ENTRY);
                    e.setParam(92, m.peer);
                    e.setParam(99, StandInPlayers.b64(m.subject));
                    e.setParam(84, m.read ? "1" : "0");
                    e.setParam(58, String.valueOf(m.id));
                    e.setParam(98, shortDate(m.time));
                    e.setParam(86, peer == null ? StandInPlayers.DEFAULT_AVATAR : peer.avatar);
                    entries.add(e);
                }
                reply.setParam(102, inbox ? "-1" : "0");
                reply.setParam(103, String.valueOf(inbox ? me.unread() : 0));
                StandInPlayers.page(reply, entries, request, 20);
                break;
            }
            case 64: {
                int id = StandInPlayers.intParam(request, 58, -1);
                StandInPlayers.Mail m = find(me.inbox, id);
                m = m != null ? m : find(me.sent, id);
                if (m == null) {
                    session.sendText("Thư này không còn");
                    return;
                }
                m.read = true;
                reply = new Command2(59);
                reply.setParam(58, String.valueOf(m.id));
                reply.setParam(84, "1");
                reply.setParam(92, m.peer);
                reply.setParam(13, StandInPlayers.b64(m.body));
                reply.setParam(99, StandInPlayers.b64(m.subject));
                break;
            }
            case 24: {
                int id = StandInPlayers.intParam(request, 58, 0);
                int removed = 0;
                if (id == -1 || id == -2) {
                    List<StandInPlayers.Mail> folder = id == -1 ? me.inbox : me.sent;
                    removed = folder.size();
                    folder.clear();
                } else {
                    for (List<StandInPlayers.Mail> folder : java.util.Arrays.asList(me.inbox, me.sent)) {
                        for (Iterator<StandInPlayers.Mail> it = folder.iterator(); it.hasNext();) {
                            if (it.next().id == id) {
                                it.remove();
                                removed++;
                            }
                        }
                    }
                }
                reply.setParam(58, String.valueOf(id));
                reply.setParam(11, removed > 0 || id < 0 ? "0" : "1");
                reply.setParam(68, removed > 0 ? "Đã xóa " + removed + " thư"
                    : id < 0 ? "Không có thư nào" : "Thư này không còn");
                break;
            }
            default: { // 81
                String to = request.getParam(16);
                StandInPlayers.Player peer = StandInPlayers.get(state, to);
                String subject = StandInPlayers.text(request.getParam(99));
                if (peer == null) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Tài khoản " + StandInPlayers.plain(to) + " không tồn tại");
                    break;
                }
                if (subject.trim().isEmpty()) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Thư cần có tiêu đề");
                    break;
                }
                String body = StandInPlayers.text(request.getParam(13));
                long now = System.currentTimeMillis();
                StandInPlayers.Mail copy =
                    new StandInPlayers.Mail(StandInPlayers.newId(), me.user, subject, body, now, false);
                peer.inbox.add(0, copy);
                me.sent.add(0,
                    new StandInPlayers.Mail(StandInPlayers.newId(), peer.user, subject, body, now, true));
                reply.setParam(11, "0");
                reply.setParam(68, "Đã gửi thư tới " + peer.user);
                session.send(reply);
                Command2 open = new Command2(64);
                open.setParam(58, String.valueOf(copy.id));
                String text = "Bạn có thư mới của " + me.user + ": " + subject;
                StandInPlayers.notice(state, peer.user, "Thư mới", text, me.avatar, "mail",
                    StandInPlayers.xml(open));
                return;
            }
        }
        session.send(reply);
    }
}
