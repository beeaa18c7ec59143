/*
 * Stand-in game server (part 3), not the real server: the profile "Danh tính", from the state in
 * StandInPlayers and the accounts in StandInState.
 *
 *   c78  profile of a104 (none: one's own): a104 a86 a70 a105 a61 a79, a96/a29/a1 b64 (status, full
 *        name, address; left out while empty), a31 gender ("0" unset, "1" male, "2" female), a3
 *        birthday (dd-mm-yyyy, "00-00-0000" unset), a102 relation (0 invited me, 1 friend,
 *        2 I invited, 3 self, 4 stranger)
 *   c93  profile update (a31 a1 a3 a96 a29): a11 "0" / "1", a68
 *   c14  change password: a76 must be the stored digest (hex MD5, Tokenizer.toEncodedText); a73,
 *        the new one in clear, is kept as its digest. a11, a68
 *   c82  invite by phone a16: a64 = that number, a66 = the invitation text (the client sends it)
 *   c76  inventory: head a86 avatar, a70, a105, a61, a79; entries (avatars c16, items c46) a99 name,
 *        a63 description, a86 image, a23 end of use (dd/mm/yyyy), a49 selling price, a58 id
 *   c83  use avatar a58: a86 the new avatar, a68
 *   c74  sell avatar / c75 sell item a58, for half its price: a11, a58, a68, then c4 (a16 a18) with
 *        the money gained
 *   c2   game record of a104: head a104; entries c16, one per game: a30, a105, a79, a110 wins,
 *        a62 losses, a22 draws, a32 games left
 */
import java.util.Iterator;

final class StandInProfile implements StandInHandler {
    static void install(StandInServer server) {
        StandInProfile profile = new StandInProfile();
        for (int id : new int[] {78, 93, 14, 82, 76, 83, 74, 75, 2}) {
            server.on(id, profile);
        }
    }

    public void handle(StandInSession session, Command2 request) {
        StandInPlayers.forSelf(session, request, StandInProfile::answer);
    }

    private static void answer(StandInSession session, Command2 request, StandInPlayers.Player me) {
        StandInState state = session.server.state;
        Command2 reply = new Command2(request.commandId);
        switch (request.commandId) {
            case 78:
            case 2: {
                String name = request.getParam(104);
                StandInPlayers.Player p = name == null ? me : StandInPlayers.get(state, name);
                if (p == null) {
                    session.sendText("Tài khoản " + StandInPlayers.plain(name) + " không tồn tại");
                    return;
                }
                if (request.commandId == 78) {
                    profile(reply, p, me);
                } else {
                    record(reply, p);
                }
                break;
            }
            case 93: {
                String name = request.getParam(104);
                if (name != null && !name.equalsIgnoreCase(me.user)) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Bạn chỉ sửa được thông tin của mình");
                    break;
                }
                String birthday = request.getParam(3);
                if (birthday != null && !birthday.matches("\\d{1,2}-\\d{1,2}-\\d{4}")) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Ngày sinh không hợp lệ");
                    break;
                }
                int gender = StandInPlayers.intParam(request, 31, -1);
                if (gender == 1 || gender == 2) {
                    me.gender = String.valueOf(gender);
                }
                if (birthday != null) {
                    me.birthday = birthday;
                }
                if (request.getParam(96) != null) {
                    me.status = StandInPlayers.text(request.getParam(96));
                }
                if (request.getParam(29) != null) {
                    me.fullName = StandInPlayers.text(request.getParam(29));
                }
                if (request.getParam(1) != null) {
                    me.address = StandInPlayers.text(request.getParam(1));
                }
                reply.setParam(11, "0");
                reply.setParam(68, "Đã cập nhật thông tin");
                break;
            }
            case 14: {
                String newPassword = request.getParam(73);
                if (!state.checkPassword(me.user, request.getParam(76))) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Mật khẩu cũ không đúng");
                } else if (Tokenizer.checkUsername(newPassword) != 0 || newPassword.length() > 32) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Mật khẩu mới không hợp lệ");
                } else {
                    state.setPassword(me.user, Tokenizer.toEncodedText(newPassword));
                    reply.setParam(11, "0");
                    reply.setParam(68, "Đổi mật khẩu thành công");
                }
                break;
            }
            case 82: {
                String phone = request.getParam(16);
                if (phone == null || !phone.trim().matches("\\+?\\d{6,15}")) {
                    session.sendText("Số điện thoại không hợp lệ");
                    return;
                }
                reply.setParam(64, phone.trim());
                reply.setParam(66, me.user + " mời bạn chơi bài cùng. "
                    + "Hãy cài trò chơi và đăng ký một tài khoản.");
                break;
            }
            case 76:
                inventory(reply, me);
                break;
            default: { // 83, 74, 75
                int id = StandInPlayers.intParam(request, 58, -1);
                StandInPlayers.Owned owned = null;
                for (StandInPlayers.Owned o : me.owned) {
                    owned = o.id == id ? o : owned;
                }
                char kind = request.commandId == 75 ? 'i' : 'a';
                if (owned == null || owned.goods.kind != kind) {
                    session.sendText("Bạn không có món này");
                    return;
                }
                if (request.commandId == 83) {
                    me.avatar = owned.goods.image;
                    reply.setParam(86, me.avatar);
                    reply.setParam(68, "Bạn đang dùng avatar " + StandInPlayers.plain(owned.goods.name));
                    break;
                }
                me.owned.remove(owned);
                long gain = owned.goods.price / 2;
                me.money += gain;
                if (kind == 'a' && me.avatar.equals(owned.goods.image) && !ownsImage(me, me.avatar)) {
                    me.avatar = StandInPlayers.DEFAULT_AVATAR;
                }
                reply.setParam(11, "0");
                reply.setParam(58, String.valueOf(owned.id));
                reply.setParam(68, "Bạn đã bán " + StandInPlayers.plain(owned.goods.name) + " được "
                    + gain + "$");
                reply.next = StandInPlayers.moneyChange(me.user, gain);
                break;
            }
        }
        session.send(reply);
    }

    private static boolean ownsImage(StandInPlayers.Player p, String image) {
        for (StandInPlayers.Owned o : p.owned) {
            if (o.goods.kind == 'a' && o.goods.image.equals(image)) {
                return true;
            }
        }
        return false;
    }

    static void profile(Command2 reply, StandInPlayers.Player p, StandInPlayers.Player viewer) {
        reply.setParam(104, p.user);
        reply.setParam(86, p.avatar);
        reply.setParam(70, String.valueOf(p.money));
        reply.setParam(105, StandInPlayers.level(p.wins()));
        reply.setParam(79, StandInPlayers.levelPercent(p.wins()));
        reply.setParam(61, StandInPlayers.title(p.money));
        if (!p.status.isEmpty()) {
            reply.setParam(96, StandInPlayers.b64(p.status));
        }
        if (!p.fullName.isEmpty()) {
            reply.setParam(29, StandInPlayers.b64(p.fullName));
        }
        if (!p.address.isEmpty()) {
            reply.setParam(1, StandInPlayers.b64(p.address));
        }
        reply.setParam(31, p.gender);
        reply.setParam(3, p.birthday);
        reply.setParam(102, String.valueOf(viewer.relationTo(p.user)));
    }

    private static void record(Command2 reply, StandInPlayers.Player p) {
        reply.setParam(104, p.user);
        Command2 tail = reply;
        for (int game = 0; game < StandInPlayers.GAMES; game++) {
            int[] r = p.record[game];
            Command2 e = new Command2(StandInPlayers.ENTRY);
            e.setParam(30, String.valueOf(game));
            e.setParam(105, StandInPlayers.level(r[StandInPlayers.WIN]));
            e.setParam(79, StandInPlayers.levelPercent(r[StandInPlayers.WIN]));
            e.setParam(110, String.valueOf(r[StandInPlayers.WIN]));
            e.setParam(62, String.valueOf(r[StandInPlayers.LOSS]));
            e.setParam(22, String.valueOf(r[StandInPlayers.DRAW]));
            e.setParam(32, String.valueOf(r[StandInPlayers.QUIT]));
            tail = tail.next = e;
        }
    }

    private static void inventory(Command2 reply, StandInPlayers.Player me) {
        long now = System.currentTimeMillis();
        for (Iterator<StandInPlayers.Owned> it = me.owned.iterator(); it.hasNext();) {
            if (it.next().expires < now) {
                it.remove();
            }
        }
        if (!me.avatar.equals(StandInPlayers.DEFAULT_AVATAR) && !ownsImage(me, me.avatar)) {
            me.avatar = StandInPlayers.DEFAULT_AVATAR;
        }
        reply.setParam(86, me.avatar);
        reply.setParam(70, String.valueOf(me.money));
        reply.setParam(105, StandInPlayers.level(me.wins()));
        reply.setParam(79, StandInPlayers.levelPercent(me.wins()));
        reply.setParam(61, StandInPlayers.title(me.money));
        Command2 tail = reply;
        for (StandInPlayers.Owned o : me.owned) {
            Command2 e = new Command2(o.goods.kind == 'i' ? StandInShop.ITEM_ENTRY : StandInPlayers.ENTRY);
            e.setParam(99, StandInPlayers.plain(o.goods.name));
            e.setParam(63, StandInPlayers.plain(o.goods.description));
            e.setParam(86, o.goods.image);
            e.setParam(23, StandInPlayers.date("dd/MM/yyyy", o.expires));
            e.setParam(49, String.valueOf(o.goods.price / 2));
            e.setParam(58, String.valueOf(o.id));
            tail = tail.next = e;
        }
    }
}
