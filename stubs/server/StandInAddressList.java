/*
 * Stand-in for the address-list web page of the game server: the client downloads it over HTTP
 * after a refused connection and tries each address in it. ByteBuffer.parseMarkup reports only the
 * text between two tags, so each address is followed by a tag: "<p>localhost:19451<br>".
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class StandInAddressList {
    static void start(InetAddress host, int port, String path, String socketAddress) throws IOException {
        final byte[] page = ("<p>" + socketAddress + "<br>").getBytes(StandardCharsets.ISO_8859_1);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 10);
        http.createContext(path, exchange -> {
            System.out.println("[" + exchange.getRemoteAddress().getPort() + "] address list: " + socketAddress);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        http.start();
    }
}
