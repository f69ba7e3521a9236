/*
 * Stand-in for the ThinkingData receiving server, which can't be had here. A single-file program:
 * java stubs/TDReceiver.java PORT
 * It listens on 127.0.0.1, prints each body POSTed to /sync on its own line and answers 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TDReceiver {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/sync", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("TDReceiver listening on 127.0.0.1:" + args[0]);
    }
}
