package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the publisher's content server, on this machine only. It serves the license text
 * from a file (any path ending in regulamin.txt) and answers the update check
 * (/catalogue/IsUpdate.aspx?id=ID) from a data file of published updates, one line per app:
 * "ID url#command#number". No line for the id answers an empty body (no update). Lines starting
 * with "#" are comments (in the license file, the leading ones).
 * Run alone: java -cp target/classes server.ContentServer PORT LICENSE_FILE UPDATES_FILE
 */
public final class ContentServer {
    private final HttpServer server;
    private final File license;
    private final File updates;

    public ContentServer(int port, File license, File updates) throws IOException {
        this.license = license;
        this.updates = updates;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, e.g. http://127.0.0.1:8080. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        if (path.endsWith("regulamin.txt") && license.isFile()) {
            // leading "#" lines say what the file stands in for; the rest is the license text
            body = new String(Files.readAllBytes(license.toPath()), StandardCharsets.UTF_8).replaceFirst("^(#.*\n)+", "")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/catalogue/IsUpdate.aspx") && query != null && query.startsWith("id=")) {
            body = findUpdate(query.substring(3)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private String findUpdate(String id) throws IOException {
        if (updates.isFile()) {
            for (String line : Files.readAllLines(updates.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ", 2);
                if (parts.length == 2 && parts[0].equals(id)) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("content server at " + server.address());
    }
}
