/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * This class is the HTTPS API host: it reads the form (or multipart) POSTs the client library
 * sends, finds the session, runs the area's handler on the state and answers with the signed
 * envelope.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class Api {

    /** A handler computes the payload of an OK answer, or throws Fail. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** A FAILED answer with the status code the app compares (e.g. "old_password_incorrect"). */
    public static class Fail extends Exception {
        final String code;
        final JSONObject payload;

        public Fail(String code, String message) {
            this(code, message, new JSONObject());
        }

        public Fail(String code, String message, JSONObject payload) {
            super(message);
            this.code = code;
            this.payload = payload;
        }
    }

    /** One request: its form fields, uploaded parts and (for handlers that need one) the session. */
    public static class Call {
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, byte[]> parts = new HashMap<>();
        public State.Session session;
        public State.User user;
        /** Host (and port) the client called, for URLs that point back at this server. */
        public String host = "";

        public String get(String key) throws Fail {
            String v = form.get(key);
            if (v == null) {
                throw new Fail("missing_parameter", "Parameter " + key + " is missing");
            }
            return v;
        }

        public String opt(String key, String fallback) {
            String v = form.get(key);
            return v == null ? fallback : v;
        }

        public long id(String key) throws Fail {
            try {
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail("invalid_parameter", "Parameter " + key + " is not a number");
            }
        }

        public long optLong(String key, long fallback) {
            try {
                return Long.parseLong(opt(key, "").trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public boolean flag(String key) {
            String v = opt(key, "0");
            return v.equals("1") || v.equalsIgnoreCase("true");
        }
    }

    private final State state;
    private final Signer signer;
    private final Map<String, Handler> open = new HashMap<>();
    private final Map<String, Handler> authed = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    public Api(State state, Signer signer) {
        this.state = state;
        this.signer = signer;
    }

    /** Registers a handler that needs a valid session (client_key + device_id). */
    public void on(String path, Handler handler) {
        authed.put(path, handler);
    }

    /** Registers a handler that needs no session (login, registration mails). */
    public void open(String path, Handler handler) {
        open.put(path, handler);
    }

    public int start(int port, SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = tls.getDefaultSSLParameters();
                p.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", this::exchange);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && (path.equals("/file/download") || path.startsWith("/file/download/"))) {
                download(ex);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Call call = new Call();
            call.host = ex.getRequestHeaders().getFirst("Host");
            readBody(ex, call);
            String body;
            if (path.equals("/") || path.isEmpty()) {
                // the reachability check of a host: status only, no payload
                body = signer.envelope("OK", "", "", null);
            } else {
                Handler h = authed.get(path);
                boolean needsSession = h != null;
                if (h == null) {
                    h = open.get(path);
                }
                if (h == null) {
                    send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                body = answer(h, call, needsSession);
            }
            send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String answer(Handler h, Call call, boolean needsSession) {
        synchronized (state) {
            try {
                if (needsSession) {
                    call.session = state.session(call.form.get("client_key"), call.form.get("device_id"));
                    if (call.session == null) {
                        throw new Fail("app_auth_not_ok", "The session is not valid");
                    }
                    call.user = state.users.get(call.session.userId);
                    call.session.lastRequest = State.now();
                    call.user.active = call.session.lastRequest;
                }
                return signer.envelope("OK", "", "", h.handle(call));
            } catch (Fail f) {
                return signer.envelope("FAILED", f.code, f.getMessage(), f.payload);
            } catch (JSONException | NumberFormatException e) {
                return signer.envelope("FAILED", "invalid_parameter", String.valueOf(e.getMessage()), new JSONObject());
            } catch (Exception e) {
                e.printStackTrace();
                return signer.envelope("ERROR", "internal_error", String.valueOf(e), new JSONObject());
            }
        }
    }

    /** GET /file/download[/NAME]?id=…&client_key=…&device_id=…: the raw bytes of a file the session may see. */
    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), q);
        byte[] data = null;
        synchronized (state) {
            State.Session s = state.session(q.get("client_key"), q.get("device_id"));
            State.Item f = null;
            try {
                f = state.items.get(Long.parseLong(q.getOrDefault("id", "")));
            } catch (NumberFormatException ignored) {
            }
            // profile images are public; everything else needs a session that may see it
            if (f != null && !f.folder
                    && (f.type.equals("profile") || s != null && Files.maySee(state, state.users.get(s.userId), f))) {
                f.downloads++;
                data = f.data;
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // region request bodies

    private static void readBody(HttpExchange ex, Call call) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            parseMultipart(body, boundary, call);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), call.form);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Form fields go to call.form, parts with a filename to call.parts (by field name). */
    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    call.parts.put(name, data);
                } else {
                    call.form.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(param + "=")) {
                    return p.substring(param.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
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

    // endregion
}
