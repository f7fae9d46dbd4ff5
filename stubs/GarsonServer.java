// Stand-in for the restaurant's server, which can't be had here: only what the app calls.
// GET /api/health answers 200; GET /garson/ answers a plain HTML page. No menu or order logic.
// Run: java stubs/GarsonServer.java [port]  (default 4001, the app's default)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GarsonServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/health", ex -> reply(ex, "text/plain", "OK"));
        server.createContext("/garson/", ex -> reply(ex, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Garson</title></head>"
                + "<body><h1>Garson</h1></body></html>"));
        server.start();
        return server;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4001);
        System.out.println("Garson server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
