// Stand-in for the app's backend (test source root): a small HTTP server on the JDK's
// com.sun.net.httpserver with its state in memory. The app reaches it through the JVM proxy
// setting (see BackendRule), so requests arrive with absolute URIs and are routed by Host:
// api.example (the API), articles.example (agreement pages), www.qrcode-service.example and
// qrcode.example (QR PNGs), api.weixin.qq.com (WeChat's token service, see WechatApi). https
// requests reach the same routing: the https proxy port takes the client's CONNECT and tunnels it
// into an HttpsServer whose self-signed certificate is backend.p12 beside this file.
package com.drarolia.burn.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    public static final String API = "http://api.example/";
    /** Reply codes the app acts on. */
    static final int FAIL = 1, REGISTERED = 2, TOKEN_INVALID = 40001, NEED_PASSWORD = 40005, NOT_BOUND = 40006;
    static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final byte[] DES_KEY = "burn2018".getBytes(StandardCharsets.US_ASCII);
    /** The password of backend.p12, also given to the test JVM as its trust store's (pom.xml). */
    private static final char[] KEYSTORE_PASSWORD = "burnstub".toCharArray();

    /** A handler: returns the reply's data (or a Raw body), or throws Fail. */
    interface Route {
        Object serve(Call c) throws Exception;
    }

    /** A non-zero reply code with its message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A reply that is not the JSON envelope (HTML, PNG, APK). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;
        /** Sent in chunks, without a Content-Length. */
        boolean chunked;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw html(int status, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                    + body + "</body></html>";
            return new Raw(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: path without leading slashes, query and form parameters, uploaded files, the caller. */
    public static final class Call {
        final String method, host, path;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        User user;

        Call(String method, String host, String path) {
            this.method = method;
            this.host = host;
            this.path = path;
        }

        /** The parameter, or null when absent or empty. */
        String p(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        /** The parameter, or a failure naming it. */
        String need(String key) {
            String v = p(key);
            if (v == null) {
                throw new Fail(FAIL, "缺少参数" + key);
            }
            return v;
        }

        /** The parameter as a number, or a failure. */
        BigDecimal number(String key) {
            try {
                return new BigDecimal(need(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail(FAIL, "参数格式错误: " + key);
            }
        }
    }

    /** A registered person. Fields left null are not sent. */
    public static final class User {
        public String userId, phone, password, nickName = "", avatar = "", walletAddress = "", weight, height, bim;
        public BigDecimal totalCoin = BigDecimal.ZERO;
        /** Third-party ids by source (weibo, weixin, qq, tulipsport). */
        public final Map<String, String> thirds = new LinkedHashMap<String, String>();

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("userId", userId);
            m.put("account", phone);
            m.put("nickName", nickName);
            m.put("avatar", avatar);
            m.put("totalCoin", totalCoin.toPlainString());
            m.put("walletAddress", walletAddress);
            m.put("weight", weight);
            m.put("height", height);
            m.put("bim", bim);
            return m;
        }
    }

    /** An issued login. */
    public static final class Token {
        public String access, refresh, userId;
        public long expiresAt;
    }

    /** The app release offered by app/android; its APK file is served at the download URL. */
    public static final class Release {
        public String versionName = "1.0", versionCode = "1", description = "首个正式版本", forceUpgrade = "0";
        public File apk = new File("target/resources.ap_");
        /** The APK is streamed in chunks, without a Content-Length, as a streaming server does. */
        public boolean chunked;
    }

    /** Everything the server keeps; tests may read and change it. */
    public static final class State {
        public final Map<String, User> users = new LinkedHashMap<String, User>();
        public final Map<String, Token> tokens = new HashMap<String, Token>();
        /** Captcha codes by phone + "/" + sendType. */
        public final Map<String, String> captchas = new HashMap<String, String>();
        /** Third-party ids that failed to log in for lack of a bound phone, with their source. */
        public final Map<String, String> pendingThirds = new HashMap<String, String>();
        public final Map<String, String> sysParams = new LinkedHashMap<String, String>();
        public final Map<String, String[]> articles = new LinkedHashMap<String, String[]>();
        public final Release release = new Release();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        public final List<SportApi.Sport> sports = new ArrayList<SportApi.Sport>();
        public final List<SportApi.CoinLog> coinLogs = new ArrayList<SportApi.CoinLog>();
        public final List<WeatherApi.Place> places = new ArrayList<WeatherApi.Place>();
        public final List<WalletApi.TokenType> tokenTypes = new ArrayList<WalletApi.TokenType>();
        public final Map<String, WalletApi.Wallet> wallets = new LinkedHashMap<String, WalletApi.Wallet>();
        /** WeChat auth codes handed to the app, with the openid each one stands for. */
        public final Map<String, String> wechatCodes = new HashMap<String, String>();
        /** Balances by address, then by token address. */
        public final Map<String, Map<String, BigDecimal>> balances = new HashMap<String, Map<String, BigDecimal>>();
        public final List<WalletApi.Transfer> transfers = new ArrayList<WalletApi.Transfer>();
        public final List<WalletApi.Message> messages = new ArrayList<WalletApi.Message>();
        /** Point exchanges waiting while contractExecuteStatus is not "1". */
        public final List<String[]> pendingExchanges = new ArrayList<String[]>();
        int seq = 10000;
        long lastTime;
        long block = 5000000;

        /** Milliseconds, strictly increasing, so "newer than" queries never miss an entry. */
        long now() {
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            return lastTime;
        }

        User userByPhone(String phone) {
            for (User u : users.values()) {
                if (phone.equals(u.phone)) {
                    return u;
                }
            }
            return null;
        }
    }

    private final State state = new State();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final HttpServer server;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final ExecutorService executor;

    private BackendServer() throws IOException {
        state.sysParams.put("transferAgainDate", "30");
        state.sysParams.put("exchangeRate", "6.5");
        state.sysParams.put("exchangeQuota", "10");
        state.sysParams.put("contractExecuteStatus", "1");
        AccountApi.register(this);
        SportApi.register(this);
        WeatherApi.register(this);
        WalletApi.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(this::acceptTunnels);
    }

    /**
     * The certificate and key of backend.p12, served by the https listener. The TLS provider is the
     * JVM's first: under Robolectric that is Conscrypt, whose EC parameters the JDK's own TLS
     * classes can't initialise with.
     */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The https proxy: answers each CONNECT and then pipes the connection to the https listener. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> openTunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void openTunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.close();
                return;
            }
            Socket target = new Socket("127.0.0.1", https.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            executor.execute(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The https proxy port (CONNECT tunnels). */
    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
        executor.shutdownNow();
    }

    public State state() {
        return state;
    }

    /** The code last sent to this phone for sendType (register, forget, bind), as the person reads it. */
    public String captchaFor(String phone, String sendType) {
        synchronized (state) {
            return state.captchas.get(phone + "/" + sendType);
        }
    }

    void route(String method, String path, Route r) {
        routes.put(method + " " + path, r);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/", "");
            Call c = new Call(ex.getRequestMethod(), host, URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
            readQuery(ex.getRequestURI().getRawQuery(), c.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                readForm(new String(body, StandardCharsets.UTF_8), c.params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                readMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), c);
            }
            Object reply;
            synchronized (state) {
                reply = dispatch(c);
            }
            if (reply instanceof Raw) {
                Raw raw = (Raw) reply;
                send(ex, raw.status, raw.type, raw.body, raw.chunked);
            } else {
                send(ex, 200, "application/json; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", envelope(500, "服务器错误", null).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    /** Picks the site by Host; the API answers JSON envelopes, the other sites raw bodies. */
    private Object dispatch(Call c) throws Exception {
        if (c.host.equals("articles.example")) {
            return AccountApi.articlePage(this, c);
        }
        if (c.host.equals("qrcode.example") || c.host.equals("www.qrcode-service.example")) {
            return WalletApi.qrCode(c);
        }
        if (c.host.equals("api.weixin.qq.com")) {
            return WechatApi.serve(this, c);
        }
        if (!c.host.equals("api.example")) {
            return Raw.html(404, "Not Found", "未知站点 " + c.host);
        }
        if (c.path.startsWith("avatar/") || c.path.startsWith("download/") || c.path.equals("tulipsport/authorize")) {
            return AccountApi.page(this, c);
        }
        Route r = routes.get(c.method + " " + c.path);
        if (r == null) {
            return envelope(404, "接口不存在: " + c.method + " " + c.path, null);
        }
        try {
            if (c.path.startsWith("api/")) {
                c.user = userOf(c.p("access_token"));
                if (c.user == null) {
                    throw new Fail(TOKEN_INVALID, "登录已失效，请重新登录");
                }
            }
            Object data = r.serve(c);
            return data instanceof Raw ? data : envelope(0, "成功", data);
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), null);
        }
    }

    /** The user of a live access token, or null. */
    User userOf(String access) {
        Token t = access == null ? null : state.tokens.get(access);
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return state.users.get(t.userId);
    }

    /** Issues a token pair for the user: the OAuth body login replies carry as data. */
    Map<String, Object> login(User u) {
        Token t = new Token();
        t.access = hex(16);
        t.refresh = hex(16);
        t.userId = u.userId;
        t.expiresAt = System.currentTimeMillis() + 7200 * 1000L;
        state.tokens.put(t.access, t);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("access_token", t.access);
        m.put("refresh_token", t.refresh);
        m.put("expires_in", 7200);
        m.put("token_type", "bearer");
        return m;
    }

    static String envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", data);
        return GSON.toJson(m);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String toJson(Object o) {
        return GSON.toJson(o);
    }

    static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String sha256(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES/ECB/PKCS5Padding with the key the app's tool/DES uses, Base64 text. */
    static String des(String plain) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reverse of des; accepts MIME line breaks; a failure names the parameter. */
    static String undes(String cipherText, String what) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(FAIL, "无法解密" + what);
        }
    }

    private static void readQuery(String raw, Map<String, String> into) throws IOException {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            put(into, URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void readForm(String body, Map<String, String> into) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                put(into, URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** The first non-empty value of a repeated key wins. */
    private static void put(Map<String, String> into, String k, String v) {
        String old = into.get(k);
        if (old == null || old.isEmpty()) {
            into.put(k, v);
        }
    }

    /** Text parts become parameters, parts with a filename become files (by part name). */
    private static void readMultipart(byte[] body, String boundary, Call c) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        int at = text.indexOf(sep);
        while (at >= 0) {
            int start = at + sep.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf(sep, start);
            int headEnd = text.indexOf("\r\n\r\n", start);
            if (headEnd < 0) {
                break;
            }
            String head = text.substring(start, headEnd);
            int end = next < 0 ? text.length() : next - 2;
            byte[] part = text.substring(headEnd + 4, Math.max(headEnd + 4, end)).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            if (name.find() && head.contains("filename=")) {
                c.files.put(name.group(1), part);
            } else if (name.find(0)) {
                put(c.params, name.group(1), new String(part, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] readFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean chunked) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : chunked ? 0 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
