/*
 * A stand-in for the PC program the phone links to; the real one is not part of this project.
 * Run as `java stubs/Host.java PORT FILE`: on loopback it answers GET /state with FILE's contents,
 * read anew on each request, and 403 (the PC no longer knows this phone) when FILE is absent.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Host {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer s = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        s.createContext("/state", x -> {
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : null;
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(body == null ? 403 : 200, body == null ? -1 : body.length);
            if (body != null) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        s.start();
        System.out.println("PC stand-in on 127.0.0.1:" + args[0] + " serving " + file);
    }
}
