/*
 * Stand-in game server: the handler of one or more client command ids. Each part of the server
 * (accounts, files, lobby, later tables, shop, ...) registers its handlers with
 * StandInServer.on(id, handler) from its own install method.
 */
interface StandInHandler {
    /** Answers request (sent by session's client); every request must get some reply. */
    void handle(StandInSession session, Command2 request);
}
