/*
 * Stand-in server: one loopback program (okhttp's mockwebserver 4.12.0 over TLS made with okhttp-tls) that plays
 * the servers the app calls, with real state: the auth gateway (https://gateway.messenger.example/api/auth/...),
 * the session API (https://gateway.example/api/...) and whatever routes the components register. The code's host
 * names reach it through the hosts file beside this class (-Djdk.net.hosts.file) and its CA through a trust store
 * it writes at start (-Djavax.net.ssl.trustStore).
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class StandInServer extends Dispatcher {
    /** A route of the session API: its handler sees the request, the caller's session and the path match. */
    public interface Handler {
        MockResponse handle(RecordedRequest request, Session session, Matcher path) throws Exception;
    }

    public static final class Session {
        public final String sessionId = UUID.randomUUID().toString();
        public final String userId;
        public volatile String refreshToken = token();
        public volatile String previousRefreshToken;
        public volatile long rotatedAt;
        public volatile String accessToken = token();
        public volatile boolean revoked;
        final List<Long> refreshes = new ArrayList<>();

        Session(String userId) {
            this.userId = userId;
        }

        public JSONObject toJson() throws Exception {
            return new JSONObject().put("sessionId", sessionId).put("refreshToken", refreshToken)
                .put("accessToken", accessToken).put("user", new JSONObject().put("id", userId))
                .put("rememberedUntil", Instant.now().plus(30, ChronoUnit.DAYS).toString());
        }
    }

    /** Refreshes one session may make in REFRESH_WINDOW_MS before the gateway answers 429. */
    static final int REFRESH_LIMIT = 5;
    static final long REFRESH_WINDOW_MS = 10_000;
    /** How long a rotated-out refresh token counts as a racing refresh (409) rather than a stale one (401). */
    static final long RACE_GRACE_MS = 5_000;
    static final SecureRandom random = new SecureRandom();

    public final MockWebServer web = new MockWebServer();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final List<Object[]> routes = new ArrayList<>();
    /** Told of every session the gateway revokes (logout, revoke), after it is marked revoked. */
    public final List<java.util.function.Consumer<Session>> onRevoke = new java.util.concurrent.CopyOnWriteArrayList<>();

    static String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Starts on 127.0.0.1:port over TLS and writes the CA into dir/truststore.p12 (password "standin"). */
    public static StandInServer start(File dir, int port) throws Exception {
        HeldCertificate ca = authority(dir);
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(ca).commonName("gateway.example")
            .addSubjectAlternativeName("gateway.example").addSubjectAlternativeName("gateway.messenger.example")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        StandInServer server = new StandInServer();
        server.web.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate()).build().sslSocketFactory(), false);
        server.web.setProtocols(List.of(Protocol.HTTP_1_1));
        // Each component's routes (added with the component).
        Apks.install(server);
        Transfers.install(server);
        Messages.install(server);
        server.web.setDispatcher(server);
        server.web.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    /**
     * The CA of dir: made once and kept there (ca.p12 with its key, truststore.p12 with its certificate), so that
     * clients built earlier in a JVM keep trusting a server started again.
     */
    static HeldCertificate authority(File dir) throws Exception {
        File keys = new File(dir, "ca.p12");
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (keys.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(keys)) {
                store.load(in, password);
            }
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) store.getCertificate("ca");
            java.security.PrivateKey key = (java.security.PrivateKey) store.getKey("ca", password);
            return new HeldCertificate(new java.security.KeyPair(cert.getPublicKey(), key), cert);
        }
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build();
        dir.mkdirs();
        store.load(null, null);
        store.setKeyEntry("ca", ca.keyPair().getPrivate(), password, new java.security.cert.Certificate[] {ca.certificate()});
        try (OutputStream out = new FileOutputStream(keys)) {
            store.store(out, password);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin-ca", ca.certificate());
        try (OutputStream out = new FileOutputStream(new File(dir, "truststore.p12"))) {
            trust.store(out, password);
        }
        return ca;
    }

    /** Points this JVM's default trust at the store start wrote (for a server run in the app's own JVM). */
    public static void trust(File dir) {
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    public Session createSession(String userId) {
        Session session = new Session(userId == null ? UUID.randomUUID().toString() : userId);
        sessions.put(session.sessionId, session);
        return session;
    }

    /** A route outside the session API (storage, sockets, files): its handler sees the request and the path match. */
    public interface RawHandler {
        MockResponse handle(RecordedRequest request, Matcher path) throws Exception;
    }

    final List<Object[]> rawRoutes = new ArrayList<>();

    /** Adds a route outside /api: method and a regex on the whole path; no bearer token is asked for. */
    public synchronized void rawRoute(String method, String pathRegex, RawHandler handler) {
        rawRoutes.add(new Object[] {method, Pattern.compile(pathRegex), handler});
    }

    /** Adds a session-API route: method and a regex on the path after /api. */
    public synchronized void route(String method, String pathRegex, Handler handler) {
        routes.add(new Object[] {method, Pattern.compile(pathRegex), handler});
    }

    public static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    public static MockResponse error(int code, String error) {
        return json(code, new JSONObject(java.util.Collections.singletonMap("error", error)));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
            String path = request.getPath() == null ? "/" : request.getPath();
            if (host.equals("gateway.messenger.example") && path.startsWith("/api/auth/")) {
                return auth(path.substring("/api/auth/".length()), new JSONObject(request.getBody().readUtf8()));
            }
            if (path.startsWith("/__standin/session")) {
                return json(200, createSession(null).toJson());
            }
            if (path.startsWith("/api/")) {
                return api(request, path.substring(4));
            }
            List<Object[]> raw;
            synchronized (this) {
                raw = new ArrayList<>(rawRoutes);
            }
            for (Object[] route : raw) {
                Matcher m = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(request.getMethod()) && m.matches()) {
                    return ((RawHandler) route[2]).handle(request, m);
                }
            }
            return error(404, "not_found");
        } catch (Exception e) {
            return error(400, "bad_request");
        }
    }

    MockResponse auth(String action, JSONObject body) throws Exception {
        Session session = sessions.get(body.optString("sessionId"));
        if (session == null || session.revoked) {
            return error(401, "session_revoked");
        }
        synchronized (session) {
            String presented = body.optString("refreshToken");
            if (!presented.equals(session.refreshToken)) {
                boolean raced = action.equals("refresh") && presented.equals(session.previousRefreshToken)
                    && System.currentTimeMillis() - session.rotatedAt < RACE_GRACE_MS;
                return error(raced ? 409 : 401, raced ? "refresh_raced" : "session_changed");
            }
            switch (action) {
                case "refresh": {
                    long now = System.currentTimeMillis();
                    session.refreshes.removeIf(at -> now - at >= REFRESH_WINDOW_MS);
                    if (session.refreshes.size() >= REFRESH_LIMIT) {
                        long wait = REFRESH_WINDOW_MS - (now - session.refreshes.get(0));
                        return error(429, "rate_limited").setHeader("Retry-After", String.valueOf((wait + 999) / 1000));
                    }
                    session.refreshes.add(now);
                    session.previousRefreshToken = session.refreshToken;
                    session.rotatedAt = now;
                    session.refreshToken = token();
                    session.accessToken = token();
                    return json(200, session.toJson());
                }
                case "logout":
                case "revoke":
                    session.revoked = true;
                    onRevoke.forEach(listener -> listener.accept(session));
                    return json(200, new JSONObject());
                default:
                    return error(404, "not_found");
            }
        }
    }

    MockResponse api(RecordedRequest request, String path) throws Exception {
        String auth = String.valueOf(request.getHeader("Authorization"));
        Session session = null;
        for (Session s : sessions.values()) {
            if (!s.revoked && auth.equals("Bearer " + s.accessToken)) {
                session = s;
            }
        }
        if (session == null) {
            return error(401, "unauthorized");
        }
        List<Object[]> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(routes);
        }
        for (Object[] route : snapshot) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (route[0].equals(request.getMethod()) && m.matches()) {
                return ((Handler) route[2]).handle(request, session, m);
            }
        }
        return error(404, "not_found");
    }

    /** Runs the server on 127.0.0.1:443 until standard input closes; the trust store goes to args[0]. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "target/standin"), 443);
        System.out.println("READY " + server.web.getPort());
        System.out.flush();
        while (System.in.read() != -1) {
        }
        server.web.shutdown();
    }
}
