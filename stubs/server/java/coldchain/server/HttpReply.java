/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * One HTTP/1.1 reply: status, headers and body, written with Content-Length and gzipped when the
 * client asked for gzip (the app's POSTs with a cookie do, and then gunzip the reply themselves).
 */
package coldchain.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class HttpReply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public HttpReply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static HttpReply json(JsonObject json) {
        return new HttpReply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public HttpReply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    void write(OutputStream out, boolean gzip, boolean keepAlive) throws IOException {
        byte[] bytes = body;
        if (gzip && bytes.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(zipped);
            zip.write(bytes);
            zip.close();
            bytes = zipped.toByteArray();
        }
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 404 ? " Not Found" : " Error").append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (gzip && bytes.length > 0) {
            head.append("Content-Encoding: gzip\r\n");
        }
        head.append("Content-Length: ").append(bytes.length).append("\r\n");
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
