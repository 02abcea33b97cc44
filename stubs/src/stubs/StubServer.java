package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the project's outside servers: the court, the faces service, device sign-in, the
 * theme market, the Hive court and store, and the update host. One process: HTTPS on 127.0.0.1:443
 * with a self-signed certificate made at start (keytool), plain HTTP on 127.0.0.1:18080 for
 * LocalBackend. The code's own host names reach it through stubs/hosts. Start: see README.
 */
public final class StubServer {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 18080;
    private static final String PASS = "changeit";
    private static final File DIR = new File("target/stubs");

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stand-in server on https://127.0.0.1:" + HTTPS_PORT + " and http://127.0.0.1:" + HTTP_PORT);
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM (or finds one already running) and makes this JVM trust it. */
    public static synchronized void ensureStarted() throws Exception {
        AndroidKeyStoreStub.install();
        if (System.getProperty("stubs.started") != null) return;
        makeCertificate();
        trust();
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            CourtStub.register(https);
            HiveStub.register(https);
            ThemeStub.register(https);
            UpdateStub.register(https, http);
            https.setExecutor(Executors.newCachedThreadPool());
            http.setExecutor(Executors.newCachedThreadPool());
            https.start();
            http.start();
        } catch (BindException already) {
            // another run of the stand-in holds the ports; it serves the same certificate
        }
        System.setProperty("stubs.started", "true");
    }

    private static void makeCertificate() throws Exception {
        File ks = new File(DIR, "server.p12");
        if (ks.exists()) return;
        DIR.mkdirs();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : hosts()) san.append(",dns:").append(host);
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=stand-in", "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", PASS);
        keytool("-exportcert", "-alias", "stub", "-keystore", ks.getPath(), "-storepass", PASS,
                "-file", new File(DIR, "server.cer").getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", new File(DIR, "server.cer").getPath(),
                "-keystore", new File(DIR, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASS);
    }

    private static List<String> hosts() throws IOException {
        List<String> out = new ArrayList<>();
        String file = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) out.add(parts[i]);
        }
        return out;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, name))) { ks.load(in, PASS.toCharArray()); }
        return ks;
    }

    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("server.p12"), PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** This JVM's TLS, under Robolectric too, trusts the stand-in's certificate. */
    private static void trust() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("trust.p12"));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    // ---- helpers the area stand-ins share ----

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("content-type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
