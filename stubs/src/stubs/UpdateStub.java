package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.json.JSONObject;

/**
 * Stands in for: the update host (court.example: the release manifest and its APK, as Updater
 * asks for them), the same-machine backend daemon that LocalBackend probes on 127.0.0.1:18080
 * (/v1/court/ping and one page, "/"), and Jin's paymail host (paymail.brirorio.holdings:
 * bsvalias capabilities, pki and public profile) that JinResolver asks about .bsv names.
 */
final class UpdateStub {
    private UpdateStub() {}

    /** The release on offer: for this app's package, one version past the manifest's 18. */
    static final String PACKAGE = "brirorio.holdings.agents";
    static final int VERSION_CODE = 19;
    static final byte[] APK = "stand-in APK of brirorio.holdings.agents 5.0.8\n".getBytes(StandardCharsets.UTF_8);
    /** The paymails the stand-in host knows, with their display names. */
    static final Map<String, String> PAYMAILS = Map.of("alice@capsa.bsv", "Alice", "bob@capsa.bsv", "Bob");

    static void register(HttpServer https, HttpServer http) {
        https.createContext("/downloads/jin-browser/JinBrowser.manifest.json", h(ex -> StubServer.json(ex, 200, new JSONObject()
                .put("package", PACKAGE).put("versionCode", VERSION_CODE).put("versionName", "5.0.8")
                .put("sha256", hex(digest("SHA-256", APK)))
                .put("url", "https://court.example/downloads/jin-browser/JinBrowser.apk"))));
        https.createContext("/downloads/jin-browser/JinBrowser.apk", h(ex ->
                StubServer.send(ex, 200, "application/vnd.android.package-archive", APK)));

        String host = "https://paymail.brirorio.holdings/api/v1/bsvalias/";
        https.createContext("/.well-known/bsvalias", h(ex -> StubServer.json(ex, 200, new JSONObject()
                .put("bsvalias", "1.0").put("capabilities", new JSONObject()
                        .put("pki", host + "id/{alias}@{domain.tld}")
                        .put("f12f968c92d6", host + "public-profile/{alias}@{domain.tld}")))));
        https.createContext("/api/v1/bsvalias/id/", h(ex -> {
            String handle = ex.getRequestURI().getPath().substring("/api/v1/bsvalias/id/".length());
            if (!PAYMAILS.containsKey(handle)) { StubServer.json(ex, 404, new JSONObject().put("error", "not found")); return; }
            // The key is the secp256k1 generator times the SHA-256 of the handle, so each known
            // handle always gets the same key and address on every run; a real paymail host
            // answers pki with the public key held for that account, not one anyone can compute
            // from the handle.
            byte[] pub = SECNamedCurves.getByName("secp256k1").getG()
                    .multiply(new BigInteger(1, digest("SHA-256", handle.getBytes(StandardCharsets.UTF_8)))).getEncoded(true);
            StubServer.json(ex, 200, new JSONObject().put("bsvalias", "1.0").put("handle", handle)
                    .put("pubkey", hex(pub)).put("address", address(pub)));
        }));
        https.createContext("/api/v1/bsvalias/public-profile/", h(ex -> {
            String name = PAYMAILS.get(ex.getRequestURI().getPath().substring("/api/v1/bsvalias/public-profile/".length()));
            if (name == null) StubServer.json(ex, 404, new JSONObject().put("error", "not found"));
            else StubServer.json(ex, 200, new JSONObject().put("name", name).put("avatar", ""));
        }));

        http.createContext("/v1/court/ping", h(ex -> StubServer.json(ex, 200, new JSONObject().put("ok", true))));
        http.createContext("/", h(ex -> {
            if (ex.getRequestURI().getPath().equals("/"))
                StubServer.json(ex, 200, new JSONObject().put("section", "home").put("from", "local backend"));
            else StubServer.json(ex, 404, new JSONObject().put("error", "no such page"));
        }));
    }

    private interface Handler { void handle(HttpExchange ex) throws Exception; }

    /** org.json's exceptions are checked on Android: pass them on as IOException. */
    private static HttpHandler h(Handler h) {
        return ex -> {
            try { h.handle(ex); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
        };
    }

    /** The mainnet P2PKH address of a compressed key: base58check(0x00 || RIPEMD-160(SHA-256(key))). */
    private static String address(byte[] pub) {
        RIPEMD160Digest ripemd = new RIPEMD160Digest();
        byte[] sha = digest("SHA-256", pub);
        byte[] payload = new byte[21];
        ripemd.update(sha, 0, sha.length);
        ripemd.doFinal(payload, 1);
        byte[] sum = digest("SHA-256", digest("SHA-256", payload));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(payload, 0, 21);
        raw.write(sum, 0, 4);
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder out = new StringBuilder();
        for (BigInteger n = new BigInteger(1, raw.toByteArray()); n.signum() > 0; n = n.divide(BigInteger.valueOf(58)))
            out.append(alphabet.charAt(n.mod(BigInteger.valueOf(58)).intValue()));
        return "1" + out.reverse(); // one leading zero byte: the version
    }

    private static byte[] digest(String alg, byte[] b) {
        try { return MessageDigest.getInstance(alg).digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
