/*
 * Stand-in for the maker's settings and tracking server, which can't be had here.
 * Run from the project's root:  java stubs/TrackingServer.java PORT [--no-install]
 * It listens on 127.0.0.1:PORT and serves
 *   GET  /settings              the remote settings (home, search, ads, installed, token), whose
 *                               URLs point back here; with --no-install "installed" is empty
 *   GET  /ads.txt               the ad list, one URL fragment a line, from stubs/ads.txt
 *   GET  anything else          a plain page (the home page and the search results)
 *   POST /installed and /token  the install and token reports (form posts), printed as they come
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackingServer {

    public static HttpServer start(int port, boolean reportInstall, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/settings", exchange -> reply(exchange, "application/json",
                "{\"home\":\"" + base + "/home.html\",\"search\":\"" + base + "/search?q=\",\"ads\":\"" + base + "/ads.txt\","
                        + "\"installed\":\"" + (reportInstall ? base + "/installed" : "") + "\",\"token\":\"" + base + "/token\"}"));
        server.createContext("/ads.txt", exchange -> reply(exchange, "text/plain",
                new String(Files.readAllBytes(Paths.get("stubs", "ads.txt")), UTF_8)));
        server.createContext("/installed", exchange -> report(exchange, "install", out));
        server.createContext("/token", exchange -> report(exchange, "token", out));
        server.createContext("/", exchange -> reply(exchange, "text/html",
                "<html><head><title>Adless Browser</title></head><body>Stand-in page</body></html>"));
        server.start();
        return server;
    }

    private static void report(HttpExchange exchange, String kind, PrintStream out) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        out.println(kind + " report: " + URLDecoder.decode(form, UTF_8));
        reply(exchange, "text/plain", "ok");
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        boolean reportInstall = !(args.length > 1 && args[1].equals("--no-install"));
        HttpServer server = start(Integer.parseInt(args[0]), reportInstall, System.out);
        System.out.println("settings at http://127.0.0.1:" + server.getAddress().getPort() + "/settings");
    }
}
