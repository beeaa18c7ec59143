/*
 * Stand-in game server (part 3), not the real server: friends and private chat ("Chat chit").
 * Friendships and invitations are in StandInPlayers; chat is only relayed, never stored.
 *
 *   c42  friends page, filter a102 (-1 all, 1 friends, 0 invitations to me, 2 my invitations), paged
 *        by a95/a75: head a102, a101 total, a75 entries on the page, a95 offset; entries c16: a104,
 *        a96 b64 status, a77 ("1" online), a102 relation, a105, a79, a70, a86. A paged request
 *        (the chat's list) gets the player's own row (relation 3) first; the mail form's friend
 *        picker (a102 only) lists just the others
 *   c60  invite a16 to be friends (both ways at once when a16 had invited us): a68, also as a56 with
 *        a104 = the player (shown on their seat at a table). a16 gets c62.
 *   c40  accept a16's invitation: a11, a16, a68. a16 gets c62.
 *   c41  end a16's friendship, decline its invitation or take back ours: a11, a16, a68
 *   c19  private message to a100 (a47 b64): relayed to a100 as c19 a27 sender, a100 sender, a47,
 *        a98 (HH:mm dd/MM/yyyy) and echoed to the sender (a27 sender, a100 peer) so its own line
 *        shows; when a100 is offline the echo carries a68 and the client offers to send it as mail
 *   c91  typing (a100 peer, a102 "0" start / "1" stop): relayed to a100 as c91 a27 sender, a102
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class StandInFriends implements StandInHandler {
    static void install(StandInServer server) {
        StandInFriends friends = new StandInFriends();
        for (int id : new int[] {42, 60, 40, 41, 19, 91}) {
            server.on(id, friends);
        }
    }

    public void handle(StandInSession session, Command2 request) {
        StandInPlayers.forSelf(session, request, StandInFriends::answer);
    }

    private static void answer(StandInSession session, Command2 request, StandInPlayers.Player me) {
        final StandInState state = session.server.state;
        Command2 reply = new Command2(request.commandId);
        String name = request.getParam(request.commandId == 19 || request.commandId == 91 ? 100 : 16);
        StandInPlayers.Player other = request.commandId == 42 ? null : StandInPlayers.get(state, name);
        if (request.commandId != 42 && other == null) {
            if (request.commandId == 91) {
                return; // typing notices get no answer
            }
            session.sendText("Tài khoản " + StandInPlayers.plain(name) + " không tồn tại");
            return;
        }
        switch (request.commandId) {
            case 42: {
                int filter = StandInPlayers.intParam(request, 102, -1);
                boolean own = request.getParam(75) != null;
                List<StandInPlayers.Player> list = new ArrayList<StandInPlayers.Player>();
                for (StandInPlayers.Player p : StandInPlayers.all(state)) {
                    int relation = me.relationTo(p.user);
                    if (relation == 3 ? own : relation <= 2 && (filter == -1 || filter == relation)) {
                        list.add(p);
                    }
                }
                final StandInPlayers.Player viewer = me;
                // own row first (relation 3: its menu offers add friend, refresh and the filter even
                // when the list has no one else), then friends, invitations to me, mine; online first
                Collections.sort(list, new Comparator<StandInPlayers.Player>() {
                    int rank(StandInPlayers.Player p) {
                        int relation = viewer.relationTo(p.user);
                        int online = state.session(p.user) != null ? 0 : 1;
                        return (relation == 3 ? -2 : relation == 1 ? 0 : relation == 0 ? 2 : 4) + online;
                    }

                    public int compare(StandInPlayers.Player a, StandInPlayers.Player b) {
                        int byRank = rank(a) - rank(b);
                        return byRank != 0 ? byRank : a.user.compareTo(b.user);
                    }
                });
                List<Command2> entries = new ArrayList<Command2>();
                for (StandInPlayers.Player p : list) {
                    Command2 e = StandInPlayers.row(state, p);
                    e.setParam(102, String.valueOf(me.relationTo(p.user)));
                    entries.add(e);
                }
                reply.setParam(102, String.valueOf(filter));
                StandInPlayers.page(reply, entries, request, 20);
                break;
            }
            case 60: {
                int relation = me.relationTo(other.user);
                if (relation == 3) {
                    reply.setParam(68, "Bạn không thể tự kết bạn với mình");
                } else if (relation == 1) {
                    reply.setParam(68, other.user + " đã là bạn của bạn");
                } else if (relation == 2) {
                    reply.setParam(68, "Bạn đã mời " + other.user + " rồi, hãy chờ trả lời");
                } else if (relation == 0) {
                    befriend(me, other);
                    reply.setParam(68, "Bạn và " + other.user + " đã là bạn bè");
                    StandInPlayers.notice(state, other.user, "Bạn bè", me.user + " đã đồng ý kết bạn với bạn",
                        me.avatar, "chat", null);
                } else {
                    me.invited.add(other.user);
                    other.invitedBy.add(me.user);
                    reply.setParam(68, "Đã gửi lời mời kết bạn tới " + other.user);
                    StandInPlayers.notice(state, other.user, "Kết bạn",
                        me.user + " muốn kết bạn với bạn. Vào Chat chit, mục Lời mời để trả lời.", me.avatar,
                        "chat", null);
                }
                // At a table the reply shows as a56 on the player's own seat (a104).
                reply.setParam(104, me.user);
                reply.setParam(56, reply.getParam(68));
                break;
            }
            case 40:
                reply.setParam(16, other.user);
                if (me.relationTo(other.user) != 0) {
                    reply.setParam(11, "1");
                    reply.setParam(68, other.user + " không mời bạn kết bạn");
                } else {
                    befriend(me, other);
                    reply.setParam(11, "0");
                    reply.setParam(68, "Bạn và " + other.user + " đã là bạn bè");
                    StandInPlayers.notice(state, other.user, "Bạn bè", me.user + " đã đồng ý kết bạn với bạn",
                        me.avatar, "chat", null);
                }
                break;
            case 41: {
                int relation = me.relationTo(other.user);
                reply.setParam(16, other.user);
                reply.setParam(11, relation <= 2 ? "0" : "1");
                reply.setParam(68, relation == 1 ? "Đã hủy kết bạn với " + other.user
                    : relation == 0 ? "Đã từ chối lời mời của " + other.user
                    : relation == 2 ? "Đã hủy lời mời kết bạn tới " + other.user
                    : other.user + " không có trong danh sách bạn bè");
                me.friends.remove(other.user);
                other.friends.remove(me.user);
                me.invited.remove(other.user);
                me.invitedBy.remove(other.user);
                other.invited.remove(me.user);
                other.invitedBy.remove(me.user);
                break;
            }
            case 19: {
                // Re-encoded so that the relayed value is plain Base64 whatever arrived.
                String text = StandInPlayers.b64(StandInPlayers.text(request.getParam(47)));
                String time = StandInPlayers.date("HH:mm dd/MM/yyyy", System.currentTimeMillis());
                reply.setParam(27, me.user);
                reply.setParam(100, other.user);
                reply.setParam(47, text);
                reply.setParam(98, time);
                if (state.session(other.user) == null || other == me) {
                    reply.setParam(68, other == me ? "Bạn không thể nhắn cho chính mình"
                        : other.user + " hiện không trực tuyến");
                } else {
                    Command2 relay = new Command2(19);
                    relay.setParam(27, me.user);
                    relay.setParam(100, me.user);
                    relay.setParam(47, text);
                    relay.setParam(98, time);
                    state.push(other.user, relay);
                }
                break;
            }
            default: { // 91
                if (other != me) {
                    Command2 relay = new Command2(91);
                    relay.setParam(27, me.user);
                    relay.setParam(102, "1".equals(request.getParam(102)) ? "1" : "0");
                    state.push(other.user, relay);
                }
                return; // sent without a reply timeout; nothing goes back
            }
        }
        session.send(reply);
    }

    private static void befriend(StandInPlayers.Player a, StandInPlayers.Player b) {
        a.invited.remove(b.user);
        a.invitedBy.remove(b.user);
        b.invited.remove(a.user);
        b.invitedBy.remove(a.user);
        a.friends.add(b.user);
        b.friends.add(a.user);
    }
}
