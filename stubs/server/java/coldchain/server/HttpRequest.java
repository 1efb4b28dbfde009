/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * One HTTP/1.1 request as the stand-in receives it: as a proxy (absolute URI, or CONNECT
 * host:port), or inside a TLS tunnel / directly (origin form with a Host header). The body is
 * read by Content-Length or chunked, and gunzipped when the client gzipped it.
 */
package coldchain.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public final class HttpRequest {
    public final String method;
    /** Host the client meant (from the absolute URI, the CONNECT line, the tunnel or Host). */
    public final String host;
    public final String path;
    public final String query;
    public final String version;
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public byte[] body = new byte[0];

    private HttpRequest(String method, String host, String path, String query, String version) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query;
        this.version = version;
    }

    public String header(String name) {
        return headers.get(name);
    }

    /** The body as a JSON object; an empty or non-object body gives an empty object. */
    public JsonObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement element = JsonParser.parseString(text);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    boolean keepAlive() {
        String connection = header("Connection");
        if (connection != null) {
            return !connection.equalsIgnoreCase("close");
        }
        return "HTTP/1.1".equals(version);
    }

    /**
     * Reads the next request from the stream, or returns null at its end. tunnelHost is the host
     * of the CONNECT that opened this TLS tunnel, null outside a tunnel.
     */
    static HttpRequest read(InputStream in, String tunnelHost) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length != 3) {
            throw new IOException("bad request line: " + line);
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
        }
        String method = parts[0];
        String target = parts[1];
        HttpRequest request;
        if (method.equals("CONNECT")) {
            request = new HttpRequest(method, stripPort(target), "", null, parts[2]);
        } else if (target.startsWith("http://") || target.startsWith("https://")) {
            URI uri = URI.create(target);
            request = new HttpRequest(method, uri.getHost(), uri.getRawPath(), uri.getRawQuery(), parts[2]);
        } else {
            int q = target.indexOf('?');
            String host = tunnelHost != null ? tunnelHost : stripPort(headers.get("Host"));
            request = new HttpRequest(method, host, q < 0 ? target : target.substring(0, q),
                    q < 0 ? null : target.substring(q + 1), parts[2]);
        }
        request.headers.putAll(headers);
        if (!method.equals("CONNECT")) {
            request.body = readBody(in, headers);
        }
        return request;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                copy(in, body, size);
                readLine(in);
            }
            for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                // trailers are not used
            }
        } else if (headers.containsKey("Content-Length")) {
            copy(in, body, Integer.parseInt(headers.get("Content-Length")));
        }
        byte[] bytes = body.toByteArray();
        // The app gzips temperature uploads and says so in Content-Encoding; the gzip magic number
        // is checked as well.
        boolean gzip = "gzip".equalsIgnoreCase(headers.get("Content-Encoding"))
                || (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b);
        if (gzip) {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            GZIPInputStream unzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
            byte[] buffer = new byte[8192];
            for (int n = unzip.read(buffer); n > 0; n = unzip.read(buffer)) {
                plain.write(buffer, 0, n);
            }
            bytes = plain.toByteArray();
        }
        return bytes;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, count));
            if (n < 0) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
            b = in.read();
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String stripPort(String authority) {
        if (authority == null) {
            return null;
        }
        int colon = authority.lastIndexOf(':');
        return colon < 0 ? authority : authority.substring(0, colon);
    }
}
