/*
 * Stand-in game server: files (c70). a86 is a path under the data directory (stubs/data); the
 * reply is a type-1 frame with the same path, the file's version label and the file as payload.
 * The label is a checksum of the content, so a client that sends the current label as a106 (its
 * stored copy) gets a reply without payload and keeps its copy. A path with no file (e.g. the
 * fonts number.hana, finish.hana, money.hana) gets a reply without payload too: the client then
 * falls back to what it has (the bundled font).
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

final class StandInFiles implements StandInHandler {
    static void install(StandInServer server) {
        server.on(70, new StandInFiles());
    }

    public void handle(StandInSession session, Command2 request) {
        String path = request.getParam(86);
        String clientVersion = request.getParam(106);
        if (path == null) {
            session.sendText("Thiếu tên tệp");
            return;
        }
        File file = new File(session.server.state.dataDir, path);
        byte[] data = null;
        if (!path.contains("..") && !path.startsWith("/") && file.isFile()) {
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                session.log("cannot read " + file + ": " + e);
            }
        }
        if (data == null) {
            session.sendFile(path, clientVersion == null ? "0" : clientVersion, null);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        String version = "v" + Long.toHexString(crc.getValue());
        session.sendFile(path, version, version.equals(clientVersion) ? null : data);
    }
}
