/*
 * Stand-in for the app's update and report server, on loopback. It serves the files of the folder
 * it is given (update.json and the APK it names, put there by whoever publishes an update) and
 * stores the body of each POST as a new file in that folder (the app POSTs its reports to
 * /report). Start: java stubs/UpdateServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    private UpdateServer() {}

    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                answer(ex, root);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, Path root) throws IOException {
        Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            String name = file.equals(root) ? "post" : file.getFileName().toString();
            Path stored = Files.createTempFile(root, name + "-", ".json");
            Files.write(stored, ex.getRequestBody().readAllBytes());
            ex.sendResponseHeaders(201, -1);
            return;
        }
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type",
                file.toString().endsWith(".json") ? "application/json"
                        : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("serving " + Path.of(args[1]).toAbsolutePath() + " on 127.0.0.1:" + args[0]);
    }
}
