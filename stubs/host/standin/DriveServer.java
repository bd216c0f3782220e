/*
 * Stand-in for Google Drive's v3 files endpoint (a server that can't be reached here): a local
 * HTTP server on 127.0.0.1. A resumable upload stores the bytes under the name in its metadata
 * and answers the new file's id; GET files/{id} answers its metadata, and with alt=media (also
 * under /download) its bytes. ShadowDefaultConnectionFactory sends the Drive client's requests here.
 */
package standin;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    public static final DriveServer INSTANCE = new DriveServer();

    /** Stored files by id: metadata and bytes. */
    public final Map<String, File> metadata = new LinkedHashMap<>();
    public final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Map<String, String> pendingNames = new LinkedHashMap<>();
    private HttpServer server;

    /** The server's port, started on first use. */
    public synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        String method = exchange.getRequestMethod();
        byte[] body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes()
                : exchange.getRequestBody().readAllBytes();
        // This branch stores the whole body as the finished file in one step, for any method.
        // Drive itself takes these bytes by PUT and can receive them in chunks.
        if (path.equals("/upload/drive/v3/files") && query.contains("upload_id=")) {
            String uploadId = query.substring(query.indexOf("upload_id=") + 10);
            // Ids here are "file" plus a running count, such as file3 after two stored files,
            // unlike Drive's generated ids.
            File file = new File().setId("file" + (metadata.size() + 1)).setName(pendingNames.remove(uploadId));
            metadata.put(file.getId(), file);
            contents.put(file.getId(), body);
            respond(exchange, 200, "application/json", GsonFactory.getDefaultInstance().toByteArray(file));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            File requested = GsonFactory.getDefaultInstance().fromString(new String(body, StandardCharsets.UTF_8), File.class);
            String uploadId = String.valueOf(pendingNames.size() + metadata.size() + 1);
            pendingNames.put(uploadId, requested.getName());
            exchange.getResponseHeaders().add("Location",
                    "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            respond(exchange, 200, "application/json", new byte[0]);
        } else if (path.contains("/drive/v3/files/") && method.equals("GET")
                && metadata.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (query.contains("alt=media")) {
                respond(exchange, 200, "application/octet-stream", contents.get(id));
            } else {
                respond(exchange, 200, "application/json", GsonFactory.getDefaultInstance().toByteArray(metadata.get(id)));
            }
        } else {
            respond(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
