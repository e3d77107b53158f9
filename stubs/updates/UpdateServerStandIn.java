// Stand-in for the app's update server: answers the version query with a version
// name and a download path, and serves the APK file at that path.
package updates;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServerStandIn {
    private final HttpServer server;
    private final String versionName;
    private final File apk;
    private final PrintStream out;
    private volatile boolean chunked;

    public UpdateServerStandIn(int port, String versionName, File apk, PrintStream out) throws IOException {
        this.versionName = versionName;
        this.apk = apk;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Sends the file in chunks, with no length, as some servers do.
     */
    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.equals("/api/version")) {
                out.println("version query");
                JsonObject version = new JsonObject();
                version.addProperty("versionName", versionName);
                version.addProperty("downloadUrl", "/download/" + apk.getName());
                byte[] body = version.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (get && path.equals("/download/" + apk.getName())) {
                exchange.sendResponseHeaders(200, chunked ? 0 : apk.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(apk.toPath(), body);
                }
                out.println("download " + apk.getName() + " " + apk.length() + " bytes");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java updates.UpdateServerStandIn <port> <versionName> <apkFile>");
            System.exit(2);
        }
        UpdateServerStandIn server = new UpdateServerStandIn(Integer.parseInt(args[0]), args[1], new File(args[2]), System.out);
        server.start();
        System.out.println("update server on http://"
            + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + "/api/version");
    }
}
