/*
 * Stand-in for the game's servers: the APK update check, the game page and the resource CDN, the
 * step and error reports, the CDN query, the voice upload, the SDK's data and online reports and
 * the activation server (which refuses every code). One small program on 127.0.0.1 that serves
 * the files under stubs/server/ and records every request it receives.
 *
 * Run: java -cp target/classes stubserver.StubServer [port]   (default port 18080)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;

    /** One received request; body is the decoded form, unpacked gzip text or a multipart summary. */
    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            String b = body.length() > 200 ? body.substring(0, 200) + "..." : body;
            return method + " " + path + (b.isEmpty() ? "" : " " + b);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File root;
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, byte[]> voices = new ConcurrentHashMap<>();
    private final AtomicLong lastSession = new AtomicLong(1000);

    /** Port 0 takes an ephemeral port; root is the folder of served files. */
    public StubServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public StubServer(int port) throws IOException {
        this(port, new File("stubs/server"));
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The absolute URL of a path on this server, e.g. url("/step"). */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public List<Request> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            List<Part> parts = type.startsWith("multipart/form-data") ? multipart(body, type) : null;
            Request request = new Request(ex.getRequestMethod(), path, summary(body, type, parts));
            received.add(request);
            System.out.println("[stub] " + request);

            if (path.equals("/step")) {
                send(ex, 200, "{\"session\": " + session(form(body)) + "}");
            } else if (path.equals("/err") || path.equals("/data") || path.equals("/online")) {
                send(ex, 200, "{\"code\":0}");
            } else if (path.equals("/cdn_url")) {
                send(ex, 200, "{\"data\": \"" + url("/cdn/") + "\"}");
            } else if (path.equals("/activate")) {
                send(ex, 200, "{\"code\":1,\"msg\":\"激活码无效\"}");
            } else if (path.equals("/upload")) {
                send(ex, 200, upload(parts));
            } else if (path.startsWith("/voice/") && voices.containsKey(path.substring(7))) {
                send(ex, 200, voices.get(path.substring(7)), "audio/mpeg");
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
                    String mime = URLConnection.guessContentTypeFromName(file.getName());
                    send(ex, 200, Files.readAllBytes(file.toPath()), mime != null ? mime : "application/octet-stream");
                } else {
                    send(ex, 404, "not found");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    /** Step 100 (the app opens) starts a session; a later step keeps the one it carries. */
    private long session(Map<String, String> form) {
        String carried = form.get("session");
        if (!"100".equals(form.get("step")) && carried != null && carried.matches("[1-9][0-9]*")) {
            return Long.parseLong(carried);
        }
        return lastSession.incrementAndGet();
    }

    private String upload(List<Part> parts) {
        if (parts != null) {
            for (Part part : parts) {
                if (part.fileName != null && part.data.length > 0) {
                    String name = new File(part.fileName).getName();
                    voices.put(name, part.data);
                    return "{\"message\":\"success\",\"url\":\"" + url("/voice/" + name) + "\"}";
                }
            }
        }
        return "{\"message\":\"no file\",\"url\":\"\"}";
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String summary(byte[] body, String type, List<Part> parts) throws IOException {
        if (parts != null) {
            StringBuilder sb = new StringBuilder();
            for (Part part : parts) {
                sb.append(sb.length() > 0 ? " " : "").append(part.name).append('=').append(part.fileName != null
                        ? part.fileName + " (" + part.data.length + " bytes)"
                        : new String(part.data, StandardCharsets.UTF_8));
            }
            return sb.toString();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        return type.startsWith("application/x-www-form-urlencoded") ? URLDecoder.decode(text, "UTF-8") : text;
    }

    static class Part {
        String name;
        String fileName;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static List<Part> multipart(byte[] body, String type) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // past "--boundary\r\n"
            int dataStart = indexOf(body, headEnd, start);
            int next = indexOf(body, delimiter, start);
            if (dataStart < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, dataStart - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher m = NAME.matcher(head);
            part.name = m.find() ? m.group(1) : "";
            m = FILE_NAME.matcher(head);
            part.fileName = m.find() ? m.group(1) : null;
            part.data = Arrays.copyOfRange(body, dataStart + 4, Math.max(dataStart + 4, next - 2));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        String type = text.startsWith("{") ? "application/json" : text.startsWith("<") ? "text/xml" : "text/plain";
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer stub = new StubServer(port).start();
        System.out.println("[stub] serving " + stub.root + " on " + stub.url("/"));
    }
}
