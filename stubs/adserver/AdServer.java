// Stand-in for the ad SDKs' servers (an ad service, not rebuilt here): a plain local HTTP server on
// loopback. Each request is answered with the file of that path from the data folder it is given,
// with "{server}" replaced by its own address (a POST to a path with no file gets a plain OK);
// every request is recorded so a run can read what the SDKs sent. The app's manifest settings point the SDKs at it.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class AdServer {
    /** The port the app's manifest names. */
    public static final int PORT = 8931;

    private static AdServer running;

    private final HttpServer server;
    private final File dataDir;
    private final List<String> requests = new ArrayList<>();

    private AdServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the manifest's port with the shipped data, once per process. */
    public static synchronized AdServer start() throws IOException {
        if (running == null) {
            running = new AdServer(PORT, new File("stubs/server-data"));
        }
        return running;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request as "METHOD /path?query body", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clear() {
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            notifyAll();
        }
        File file = new File(dataDir, path);
        byte[] answer;
        int status;
        if (file.isFile() && !path.contains("..")) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            answer = text.replace("{server}", address()).getBytes(StandardCharsets.UTF_8);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "application/json");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer = "{\"status\":404,\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
            status = 404;
        } else {
            answer = "{\"status\":200,\"message\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            status = 200;
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Waits up to timeoutMs for a request whose line contains the text; returns it or null. */
    public synchronized String awaitRequest(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String request : requests) {
                if (request.contains(text)) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public static void main(String[] args) throws Exception {
        new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                new File(args.length > 1 ? args[1] : "stubs/server-data"));
        System.out.println("Ad server stand-in on port " + (args.length > 0 ? args[0] : PORT));
    }
}
