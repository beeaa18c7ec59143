/*
 * Stand-in game server: the shared in-memory state of one server run, built only from what the
 * clients send. Part 1 keeps the accounts and who is online; later parts keep their own state in
 * their own classes, keyed by user name. Nothing is written to disk.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class StandInState {
    /** Shown as the hotline after login (the /c.ion hotline token). */
    final String hotline;
    /** Number that forgotten-password SMS go to. */
    final String smsNumber;
    /** Directory of the files served as c70 replies. */
    final File dataDir;

    /** user → hex MD5 of the password, the form the login sends (a78). */
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, StandInSession> online = new HashMap<String, StandInSession>();

    StandInState(String hotline, String smsNumber, File dataDir) {
        this.hotline = hotline;
        this.smsNumber = smsNumber;
        this.dataDir = dataDir;
    }

    /** False when the name is taken. */
    synchronized boolean register(String user, String passwordDigest) {
        if (accounts.containsKey(user)) {
            return false;
        }
        accounts.put(user, passwordDigest);
        return true;
    }

    synchronized boolean exists(String user) {
        return accounts.containsKey(user);
    }

    synchronized boolean checkPassword(String user, String passwordDigest) {
        String stored = accounts.get(user);
        return stored != null && stored.equals(passwordDigest);
    }

    /** Replaces a known user's password digest (change password, c14). */
    synchronized void setPassword(String user, String passwordDigest) {
        if (accounts.containsKey(user)) {
            accounts.put(user, passwordDigest);
        }
    }

    /** Every registered user name. */
    synchronized java.util.List<String> users() {
        return new java.util.ArrayList<String>(accounts.keySet());
    }

    /** Marks session as user's connection; returns the session it replaces, or null. */
    synchronized StandInSession login(String user, StandInSession session) {
        leave(session);
        session.user = user;
        StandInSession old = online.put(user, session);
        if (old != null) {
            old.user = null;
        }
        return old;
    }

    /** The session logs out (or disconnects). */
    synchronized void leave(StandInSession session) {
        if (session.user != null && online.get(session.user) == session) {
            online.remove(session.user);
        }
        session.user = null;
    }

    synchronized StandInSession session(String user) {
        return online.get(user);
    }

    synchronized int onlineCount() {
        return online.size();
    }

    /** The users logged in now. */
    synchronized java.util.List<String> onlineUsers() {
        return new java.util.ArrayList<String>(online.keySet());
    }

    /** Sends cmd to user's connection; false when the user is not online. */
    boolean push(String user, Command2 cmd) {
        StandInSession s = session(user);
        if (s == null) {
            return false;
        }
        s.send(cmd);
        return true;
    }
}
