/*
 * Stand-in for the parts catalogue REST service that the app calls (API root .../NoteremRestService/v1/).
 * It is not that service: a small working replacement on the JDK's own HTTP server, for running the app
 * and its tests on this machine. Parts come from a tab-separated file (id, sku, name, sell price,
 * quantity); sessions and images are kept in memory.
 *
 * By hand:  java stubs/RestStub.java PORT PARTS_FILE CLIENT SECRET USER PASSWORD
 * Tests start it in-process on 127.0.0.1 (port 0 takes a free one).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every request under ROOT goes to the one synchronized handler, which merges query-string, form
 * and multipart fields into one name-to-values map and checks the client header and the MD5 hex of
 * the secret header before anything else. Login, session check and logout (stored as "user/sid")
 * and image download need nothing more. Every other path also needs a login and session pair from
 * those fields that matches a stored session.
 */
public class RestStub {
    public static final String ROOT = "/NoteremRestService/v1/";

    private final HttpServer server;
    private final String client, secretMd5, user, passwordMd5;
    private final Map<Integer, String[]> parts = new LinkedHashMap<>();
    private final Map<Integer, List<String>> partImages = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();

    public RestStub(int port, Path partsFile, String client, String secret, String user, String password) throws IOException {
        this.client = client;
        this.secretMd5 = md5(secret);
        this.user = user;
        this.passwordMd5 = md5(password);
        for (String line : Files.readAllLines(partsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 5) parts.put(Integer.valueOf(fields[0].trim()), fields);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized void addImage(String name, byte[] data) { images.put(name, data); }

    public synchronized void attach(int partId, String imageUrl) {
        partImages.computeIfAbsent(partId, id -> new ArrayList<>()).add(imageUrl);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring(ROOT.length());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");

        Map<String, List<String>> params = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), params);
        if (type != null && type.startsWith("multipart/form-data")) {
            decodeMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            decodeForm(new String(body, StandardCharsets.ISO_8859_1), params);
        }

        int code = 200;
        byte[] answer = new byte[0];
        String[] segments = path.split("/");
        if (!client.equals(ex.getRequestHeaders().getFirst("client")) || !secretMd5.equals(ex.getRequestHeaders().getFirst("secret"))) {
            code = 401;
        } else if (path.equals("session/") && method.equals("POST")) {
            if (user.equals(first(params, "login")) && passwordMd5.equals(first(params, "passw"))) {
                String sid = UUID.randomUUID().toString();
                sessions.add(user + "/" + sid);
                answer = sid.getBytes(StandardCharsets.UTF_8);
            } else code = 401;
        } else if (segments.length == 3 && segments[0].equals("session") && method.equals("PUT")) {
            if (!sessions.contains(segments[1] + "/" + segments[2])) code = 401;
        } else if (segments.length == 3 && segments[0].equals("session") && method.equals("DELETE")) {
            sessions.remove(segments[1] + "/" + segments[2]);
        } else if (segments.length == 2 && segments[0].equals("image") && method.equals("GET")) {
            answer = images.get(segments[1]);
            if (answer == null) {
                code = 404;
                answer = new byte[0];
            }
        } else if (!sessions.contains(first(params, "login") + "/" + first(params, "session"))) {
            code = 401;
        } else if (path.equals("part/") && method.equals("GET")) {
            answer = search(params.getOrDefault("searchList", new ArrayList<>())).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("image/") && method.equals("POST") && first(params, "filename") != null && params.containsKey("filedata")) {
            images.put(first(params, "filename"), params.get("filedata").get(0).getBytes(StandardCharsets.ISO_8859_1));
            answer = first(params, "filename").getBytes(StandardCharsets.UTF_8);
        } else if (segments.length == 3 && segments[0].equals("part") && segments[2].equals("images") && segments[1].matches("\\d+")) {
            int partId = Integer.parseInt(segments[1]);
            if (!parts.containsKey(partId)) code = 404;
            else if (method.equals("GET")) answer = imageList(partImages.getOrDefault(partId, new ArrayList<>())).getBytes(StandardCharsets.UTF_8);
            else if (method.equals("POST") && first(params, "imageurl") != null) attach(partId, first(params, "imageurl"));
            else code = 400;
        } else {
            code = 404;
        }

        System.out.println(method + " " + ex.getRequestURI().getPath() + " " + code);
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) ex.getResponseBody().write(answer);
        ex.close();
    }

    // searchList values are NAME;MODE;VALUE: a part matches when its sku or name holds every VALUE
    private String search(List<String> searchList) {
        StringBuilder json = new StringBuilder();
        for (String[] part : parts.values()) {
            boolean matches = true;
            for (String parameter : searchList) {
                String value = parameter.substring(parameter.indexOf(';', parameter.indexOf(';') + 1) + 1).toLowerCase();
                matches &= part[1].toLowerCase().contains(value) || part[2].toLowerCase().contains(value);
            }
            if (!matches) continue;
            json.append(json.length() == 0 ? "" : ",").append("{\"id\":").append(part[0].trim()).append(",\"data\":[")
                .append(entry("part.sku", part[1], null)).append(',').append(entry("part.name", part[2], null)).append(',')
                .append(entry("part.sellprice", part[3], null)).append(',').append(entry("part.quantity", part[4], null)).append("]}");
        }
        return json.length() == 0 ? "null" : "{\"partInfo\":[" + json + "]}";
    }

    // one image goes out as an object, not as an array of one
    private static String imageList(List<String> urls) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            entries.add(entry("image" + (i + 1), urls.get(i), urls.get(i).substring(urls.get(i).lastIndexOf('/') + 1)));
        }
        if (entries.isEmpty()) return "{}";
        return "{\"entry\":" + (entries.size() == 1 ? entries.get(0) : "[" + String.join(",", entries) + "]") + "}";
    }

    private static String entry(String key, String value, String description) {
        return "{\"key\":" + quote(key) + ",\"value\":" + quote(value) + (description == null ? "" : ",\"description\":" + quote(description)) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static void decodeForm(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), n -> new ArrayList<>())
                .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // a file's bytes stay as ISO-8859-1 text, which keeps every byte; other fields are read as UTF-8
    private static void decodeMultipart(byte[] body, String boundary, Map<String, List<String>> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            boolean isFile = part.substring(0, headerEnd).contains("filename=\"");
            params.computeIfAbsent(name, n -> new ArrayList<>())
                .add(isFile ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: java stubs/RestStub.java PORT PARTS_FILE CLIENT SECRET USER PASSWORD");
            System.exit(2);
        }
        RestStub stub = new RestStub(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args[4], args[5]);
        System.out.println("parts catalogue stand-in at http://127.0.0.1:" + stub.port() + ROOT);
    }
}
