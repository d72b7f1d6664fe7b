// Stand-in for the app's song site (www.1happybirthday.com), which can't be reached here: a small
// working replacement on the JDK's HTTP server, on this machine's loopback. The JVM's
// http.proxyHost / http.proxyPort send the app's requests here with its URL unchanged.
// play_song.php?name=NAME answers a page whose audio#html5player links song.php?name=NAME on the
// same site, which serves a birthday wish with the name, spoken by Debian's espeak-ng.
// Run alone: java -cp target/classes songsite.SongSite PORT
package songsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SongSite {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/play_song.php", exchange -> {
            String song = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/song.php?name="
                    + URLEncoder.encode(name(exchange), "UTF-8");
            send(exchange, "text/html", ("<html><body><audio id=\"html5player\" src=\"" + song
                    + "\" controls></audio></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/song.php", exchange -> send(exchange, "audio/wav", song(name(exchange))));
        server.start();
        return server;
    }

    public static byte[] song(String name) throws IOException {
        Process espeak = new ProcessBuilder("espeak-ng", "--stdout",
                "Happy birthday to you. Happy birthday dear " + name + ". Happy birthday to you!").start();
        try (InputStream in = espeak.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String name(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null || !query.startsWith("name=") ? "" : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("song site on 127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }
}
