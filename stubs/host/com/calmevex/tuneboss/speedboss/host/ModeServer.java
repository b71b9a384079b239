// Stand-in for the mode file backup server (a server that can't be had here): keeps one mode file
// per ECU serial number. POST of JSON {task, operation "view", serialNum} answers success,
// message and the url of the stored file; a multipart POST with operation "update" stores the
// "file" part for serialNum; GET of that url serves the file back. It listens where the app's
// setting url_upload_modefile points (this machine).
package com.calmevex.tuneboss.speedboss.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModeServer {
    private final URI base;
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public ModeServer(String url) throws IOException {
        base = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), this::handle);
    }

    public ModeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public byte[] storedFile(String serialNumber) {
        return files.get(serialNumber);
    }

    private String fileUrl(String serialNumber) {
        return base + "/files/" + serialNumber + ".tmo";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith(base.getPath() + "/files/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] file = files.get(name.substring(0, name.length() - ".tmo".length()));
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JSONObject reply = new JSONObject();
        try {
            if (type.startsWith("multipart/form-data")) {
                Map<String, byte[]> parts = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
                String serial = new String(parts.get("serialNum"), StandardCharsets.UTF_8);
                if ("update".equals(new String(parts.get("operation"), StandardCharsets.UTF_8)) && parts.containsKey("file")) {
                    files.put(serial, parts.get("file"));
                    reply.put("success", 1).put("message", "Mode file stored for " + serial).put("url", fileUrl(serial));
                } else {
                    reply.put("success", 0).put("message", "Nothing to store").put("url", "");
                }
            } else {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String serial = request.getString("serialNum");
                boolean stored = "view".equals(request.getString("operation")) && files.containsKey(serial);
                reply.put("success", stored ? 1 : 0)
                        .put("message", stored ? "Mode file found" : "No mode file stored for " + serial)
                        .put("url", stored ? fileUrl(serial) : "");
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, ("{\"success\":0,\"message\":\"" + e.getClass().getSimpleName() + "\",\"url\":\"\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Form field name to content, for a multipart/form-data body. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length + 2;   // past the delimiter and its CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headStart);
            int next = indexOf(body, delimiter, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headEnd + 4, next - 2 - (headEnd + 4));   // drop the CRLF before the delimiter
            parts.put(name, content.toByteArray());
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
