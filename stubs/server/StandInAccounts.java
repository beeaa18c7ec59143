/*
 * Stand-in game server: accounts. Register (c67, password in clear), login (c57, a78 = hex MD5 of
 * the password as Tokenizer.toEncodedText makes it), forgotten password (c38, an SMS number and
 * body), logout (c58, which the client answers with c25; the server then drops the connection and
 * the client returns to its login form).
 */
final class StandInAccounts implements StandInHandler {
    static void install(StandInServer server) {
        StandInAccounts accounts = new StandInAccounts();
        server.on(67, accounts);
        server.on(57, accounts);
        server.on(38, accounts);
        server.on(58, accounts);
        server.on(25, accounts);
    }

    public void handle(StandInSession session, Command2 request) {
        StandInState state = session.server.state;
        String user = request.getParam(104);
        Command2 reply = new Command2(request.commandId);
        switch (request.commandId) {
            case 67: {
                String password = request.getParam(78);
                if (user == null || Tokenizer.checkUsername(user) != 0 || password == null
                        || Tokenizer.checkUsername(password) != 0) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Tên hoặc mật khẩu không hợp lệ");
                } else if (!state.register(user, Tokenizer.toEncodedText(password))) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Tài khoản " + user + " đã có người dùng");
                } else {
                    reply.setParam(11, "0");
                    reply.setParam(68, "Đăng ký thành công tài khoản " + user + ". Mời bạn đăng nhập");
                }
                break;
            }
            case 57:
                if (user == null || !state.exists(user)) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Tài khoản " + user + " không tồn tại");
                } else if (!state.checkPassword(user, request.getParam(78))) {
                    reply.setParam(11, "1");
                    reply.setParam(68, "Sai mật khẩu");
                } else {
                    StandInSession old = state.login(user, session);
                    if (old != null && old != session) {
                        Command2 kick = new Command2(57);
                        kick.setParam(11, "-1");
                        kick.setParam(68, "Tài khoản của bạn vừa đăng nhập ở máy khác");
                        // The client drops that connection itself and returns to its login form.
                        old.send(kick);
                    }
                    reply.setParam(11, "0");
                    reply.setParam(57, state.hotline);
                    reply.setParam(69, "Mời bạn chơi bài cùng " + user);
                }
                break;
            case 38:
                if (user == null || !state.exists(user)) {
                    session.sendText("Tài khoản " + user + " không tồn tại");
                    return;
                }
                reply.setParam(64, state.smsNumber);
                reply.setParam(66, "MK " + user);
                break;
            case 58:
                // The client answers with c25.
                break;
            default:
                // c25 after the logout: drop the connection.
                state.leave(session);
                session.close();
                return;
        }
        session.send(reply);
    }
}
