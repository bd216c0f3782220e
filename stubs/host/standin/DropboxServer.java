/*
 * Stand-in for Dropbox's content endpoint (a server that can't be reached here), as the SDK's
 * HttpRequestor: files/upload stores the body under the path in its Dropbox-API-Arg header and
 * answers the file's metadata. ShadowDbxRequestConfig hands it to the clients that the app builds.
 */
package standin;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer extends HttpRequestor {
    public static final DropboxServer INSTANCE = new DropboxServer();
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"");

    /** Uploaded files by path. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        // Every GET answers 404 with an empty body, where the real content endpoint serves the
        // requested file.
        return new Response(404, new ByteArrayInputStream(new byte[0]), Collections.emptyMap());
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return startPost(url, headers);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        String arg = "";
        for (Header header : headers) {
            if (header.getKey().equals("Dropbox-API-Arg")) {
                arg = header.getValue();
            }
        }
        Matcher matcher = PATH.matcher(arg);
        String path = matcher.find() ? matcher.group(1) : null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() {
                // Only files/upload with a path in its argument is served; any other route answers
                // 404.
                if (path == null || !url.endsWith("/2/files/upload")) {
                    return new Response(404, new ByteArrayInputStream(new byte[0]), Collections.emptyMap());
                }
                files.put(path, body.toByteArray());
                Date now = new Date((System.currentTimeMillis() / 1000) * 1000);
                // The content hash is a fixed string, where Dropbox computes it from the uploaded
                // bytes.
                FileMetadata metadata = new FileMetadata(path.substring(path.lastIndexOf('/') + 1),
                        "id:" + files.size(), now, now, "0123456789abcdef", body.size());
                byte[] json = metadata.toStringMultiline().getBytes(StandardCharsets.UTF_8);
                return new Response(200, new ByteArrayInputStream(json), Collections.emptyMap());
            }
        };
    }
}
