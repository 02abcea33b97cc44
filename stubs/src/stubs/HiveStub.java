package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import holdings.brirorio.jincore.HiveCanon;
import holdings.brirorio.jincore.HiveEd25519;
import holdings.brirorio.jincore.HiveHex;
import holdings.brirorio.jincore.HiveJson;
import holdings.brirorio.jincore.HiveLedgerRecord;
import holdings.brirorio.jincore.HiveManifest;
import holdings.brirorio.jincore.HiveStore;
import holdings.brirorio.jincore.HiveStoreException;
import holdings.brirorio.jincore.HiveVerifyResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Hive court and store: node enrollment (/v1/court/nodes/enroll, signature checked;
 * the operator's approval is played here: an enrolled node is approved at once), /health, and the
 * signed store routes (chunks, manifests, objects, verify, ledger, gossip summary and ledger, storage
 * declared). Signed headers are checked against the enrolled key, with fresh ts and unused nonces;
 * auth refusals are 403 (the JDK's HttpURLConnection hides a 401 body after a streamed upload).
 * Objects are kept in a HiveStore of the court's own, under target/stubs.
 */
final class HiveStub {
    static final String COURT_ID = "node-court";
    private static final long MAX_SKEW_MS = 5 * 60_000L;
    private static final Map<String, byte[]> NODES = new ConcurrentHashMap<>();
    private static final Set<String> NONCES = ConcurrentHashMap.newKeySet();
    private static final Map<String, Object> DECLARED = new ConcurrentHashMap<>();
    private static HiveStore store;

    private HiveStub() {}

    /** Thrown by a handler to answer with a JSON error. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;
        Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    interface Route { void handle(HttpExchange ex, String device, byte[] body) throws Exception; }

    static void register(HttpServer https) {
        File dir = new File("target/stubs/hive-" + System.nanoTime());
        store = new HiveStore(dir, COURT_ID, 1L << 40, () -> 1L << 50, System::currentTimeMillis);
        https.createContext("/health", ex -> StubServer.json(ex, 200, "{\"ok\":true}"));
        https.createContext("/v1/court/nodes/enroll", ex -> guard(ex, false, HiveStub::enroll));
        https.createContext("/v1/chunks/", ex -> guard(ex, true, HiveStub::chunk));
        https.createContext("/v1/manifests/", ex -> guard(ex, true, HiveStub::manifest));
        https.createContext("/v1/objects", ex -> guard(ex, true, HiveStub::objects));
        https.createContext("/v1/verify/", ex -> guard(ex, true, HiveStub::verify));
        https.createContext("/v1/ledger/", ex -> guard(ex, true, HiveStub::ledger));
        https.createContext("/v1/gossip/", ex -> guard(ex, true, HiveStub::gossip));
        https.createContext("/v1/storage/declared", ex -> guard(ex, true, (e, device, body) -> {
            DECLARED.put(device, HiveJson.INSTANCE.parseObject(new String(body, StandardCharsets.UTF_8)));
            ok(e, new LinkedHashMap<>());
        }));
    }

    private static void guard(HttpExchange ex, boolean signed, Route route) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            route.handle(ex, signed ? authenticate(ex, body) : null, body);
        } catch (Refusal r) {
            error(ex, r.status, r.code, r.getMessage());
        } catch (Exception e) {
            if (!(e instanceof HiveStoreException)) { error(ex, 400, "BAD_REQUEST", String.valueOf(e.getMessage())); return; }
            String code = ((HiveStoreException) e).getCode();
            int status = code.equals("NOT_FOUND") ? 404 : code.equals("PEER_LEDGER_CONFLICT") ? 409 : 400;
            error(ex, status, code, e.getMessage());
        }
    }

    /** Checks x-hive-device/ts/nonce/sig over the canonical text; GET bodies sign "" as the client does. */
    private static String authenticate(HttpExchange ex, byte[] body) throws Exception {
        String device = ex.getRequestHeaders().getFirst("x-hive-device");
        String ts = ex.getRequestHeaders().getFirst("x-hive-ts");
        String nonce = ex.getRequestHeaders().getFirst("x-hive-nonce");
        String sig = ex.getRequestHeaders().getFirst("x-hive-sig");
        if (device == null || ts == null || nonce == null || sig == null) throw new Refusal(403, "AUTH_MISSING", "signed headers missing");
        byte[] pub = NODES.get(device);
        if (pub == null) throw new Refusal(403, "UNKNOWN_DEVICE", "device is not enrolled");
        long skew;
        try { skew = Math.abs(System.currentTimeMillis() - Long.parseLong(ts)); } catch (NumberFormatException e) { skew = Long.MAX_VALUE; }
        if (skew > MAX_SKEW_MS) throw new Refusal(403, "STALE_REQUEST", "x-hive-ts is not fresh");
        String method = ex.getRequestMethod();
        String bodySha = method.equals("GET") ? "" : HiveStore.Companion.sha256Hex(body);
        if (method.equals("PUT") && path(ex).startsWith("/v1/chunks/")) bodySha = path(ex).substring("/v1/chunks/".length());
        String text = "jin-hive-store-auth\n" + HiveStore.Companion.sha256Hex(pub) + "\n" + method + "\n" + path(ex)
                + "\n" + bodySha + "\n" + ts + "\n" + nonce;
        byte[] sigBytes = sig.matches("[0-9a-f]{128}") ? HexFormat.of().parseHex(sig) : new byte[0];
        if (!HiveEd25519.INSTANCE.verify(pub, text.getBytes(StandardCharsets.UTF_8), sigBytes)) {
            throw new Refusal(403, "BAD_SIGNATURE", "signature does not verify");
        }
        if (!NONCES.add(device + "/" + nonce)) throw new Refusal(403, "NONCE_REUSED", "nonce was already used");
        return device;
    }

    @SuppressWarnings("unchecked")
    private static void enroll(HttpExchange ex, String unused, byte[] body) throws Exception {
        Map<String, Object> b = HiveJson.INSTANCE.parseObject(new String(body, StandardCharsets.UTF_8));
        String nodeId = (String) b.get("nodeId");
        byte[] pub = HiveHex.INSTANCE.b64UrlDecode((String) b.get("publicKey"));
        if (pub.length != 32 || !("node-" + HiveStore.Companion.sha256Hex(pub).substring(0, 16)).equals(nodeId)) {
            throw new Refusal(400, "BAD_NODE_ID", "nodeId does not match the public key");
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("nodeId", nodeId);
        envelope.put("route", "enroll");
        envelope.put("ts", b.get("ts"));
        envelope.put("nonce", b.get("nonce"));
        envelope.put("payload", b.get("payload"));
        byte[] msg = HiveCanon.INSTANCE.canon(envelope).getBytes(StandardCharsets.UTF_8);
        if (!HiveEd25519.INSTANCE.verify(pub, msg, HiveHex.INSTANCE.b64UrlDecode((String) b.get("sig")))) {
            throw new Refusal(403, "BAD_SIGNATURE", "enrollment signature does not verify");
        }
        if (!NONCES.add(nodeId + "/" + b.get("nonce"))) throw new Refusal(403, "NONCE_REUSED", "nonce was already used");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("alreadyApproved", NODES.putIfAbsent(nodeId, pub) != null);
        ok(ex, reply);
    }

    private static void chunk(HttpExchange ex, String device, byte[] body) throws Exception {
        String hash = path(ex).substring("/v1/chunks/".length());
        if (!HiveHex.INSTANCE.isHash(hash)) throw new Refusal(400, "BAD_HASH", "not a chunk hash");
        if (ex.getRequestMethod().equals("GET")) {
            if (!store.hasChunk(hash)) throw new Refusal(404, "NOT_FOUND", "no chunk " + hash);
            StubServer.send(ex, 200, "application/octet-stream", store.readChunk(hash));
            return;
        }
        if (body.length > HiveStore.CHUNK_SIZE) throw new Refusal(413, "CHUNK_TOO_LARGE", "chunk is over 262144 bytes");
        boolean had = store.hasChunk(hash);
        store.putChunkVerified(body, hash);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("deduplicated", had);
        ok(ex, reply);
    }

    private static void manifest(HttpExchange ex, String device, byte[] body) throws Exception {
        String hash = path(ex).substring("/v1/manifests/".length());
        if (ex.getRequestMethod().equals("GET")) {
            byte[] raw = store.readManifestRaw(hash);
            if (raw == null) throw new Refusal(404, "NOT_FOUND", "no manifest for " + hash);
            StubServer.send(ex, 200, "application/json", raw);
            return;
        }
        HiveManifest m = store.parseManifest(body);
        store.validateManifest(m, hash, "replica");
        String admission = ex.getRequestHeaders().getFirst("x-hive-admission");
        if (!"replica".equals(admission) && !m.getSourceDeviceId().equals(device)) {
            throw new Refusal(403, "SOURCE_MISMATCH", "manifest sourceDeviceId must be the authenticated device");
        }
        boolean had = store.hasObject(hash);
        HiveLedgerRecord record = store.admitManifestRaw(body, "replica", device).getSecond();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("manifestHash", HiveStore.Companion.sha256Hex(store.readManifestRaw(hash)));
        reply.put("deduplicated", had);
        reply.put("ledgerSeq", record == null ? null : record.getSeq());
        ok(ex, reply);
    }

    private static void objects(HttpExchange ex, String device, byte[] body) throws Exception {
        String rest = path(ex).substring("/v1/objects".length());
        if (rest.startsWith("/")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.get(rest.substring(1), out);
            StubServer.send(ex, 200, "application/octet-stream", out.toByteArray());
            return;
        }
        List<Object> list = new ArrayList<>();
        for (HiveManifest m : store.listObjects()) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("objectHash", m.getObjectHash());
            o.put("size", m.getSize());
            o.put("name", m.getName());
            o.put("kind", m.getKind());
            o.put("createdAt", m.getCreatedAt());
            list.add(o);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("objects", list);
        ok(ex, reply);
    }

    private static void verify(HttpExchange ex, String device, byte[] body) throws Exception {
        HiveVerifyResult v = store.verify(path(ex).substring("/v1/verify/".length()));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", v.getOk());
        reply.put("objectHash", v.getObjectHash());
        reply.put("manifestHash", v.getManifestHash());
        reply.put("ledgerMatch", v.getLedgerMatch());
        reply.put("bytes", v.getBytes());
        reply.put("chunks", v.getChunks());
        reply.put("error", v.getError());
        StubServer.json(ex, 200, HiveCanon.INSTANCE.stringifyOrdered(reply));
    }

    private static void ledger(HttpExchange ex, String device, byte[] body) throws Exception {
        List<HiveLedgerRecord> records = store.ledgerRecords();
        Map<String, Object> reply = new LinkedHashMap<>();
        if (path(ex).equals("/v1/ledger/verify")) {
            reply.put("records", records.size());
            reply.put("tail", store.verifyLedgerChain(records, COURT_ID));
        } else if (path(ex).equals("/v1/ledger/records")) {
            reply.put("records", ordered(records));
        } else {
            throw new Refusal(404, "NOT_FOUND", "no such route");
        }
        ok(ex, reply);
    }

    @SuppressWarnings("unchecked")
    private static void gossip(HttpExchange ex, String device, byte[] body) throws Exception {
        Map<String, Object> reply = new LinkedHashMap<>();
        String route = path(ex);
        if (route.equals("/v1/gossip/summary")) {
            List<String> hashes = store.summary().getObjectHashes();
            reply.put("deviceId", COURT_ID);
            Map<String, Object> objects = new LinkedHashMap<>();
            objects.put("count", hashes.size());
            objects.put("hashes", hashes);
            reply.put("objects", objects);
        } else if (route.equals("/v1/gossip/ledger") && ex.getRequestMethod().equals("GET")) {
            reply.put("deviceId", COURT_ID);
            reply.put("records", ordered(store.ledgerRecords()));
        } else if (route.equals("/v1/gossip/ledger")) {
            Map<String, Object> b = HiveJson.INSTANCE.parseObject(new String(body, StandardCharsets.UTF_8));
            if (!device.equals(b.get("deviceId"))) throw new Refusal(403, "DEVICE_MISMATCH", "deviceId must be the authenticated device");
            List<HiveLedgerRecord> records = new ArrayList<>();
            for (Object r : (List<Object>) b.get("records")) records.add(HiveLedgerRecord.Companion.fromOrdered((Map<String, Object>) r));
            kotlin.Pair<Integer, Integer> counts = store.storePeerLedger(device, records);
            reply.put("imported", counts.getFirst());
            reply.put("total", counts.getSecond());
        } else {
            throw new Refusal(404, "NOT_FOUND", "no such route");
        }
        ok(ex, reply);
    }

    private static List<Object> ordered(List<HiveLedgerRecord> records) {
        List<Object> out = new ArrayList<>();
        for (HiveLedgerRecord r : records) out.add(r.ordered());
        return out;
    }

    private static String path(HttpExchange ex) { return ex.getRequestURI().getPath(); }

    private static void ok(HttpExchange ex, Map<String, Object> fields) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", true);
        reply.putAll(fields);
        StubServer.json(ex, 200, HiveCanon.INSTANCE.stringifyOrdered(reply));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", false);
        reply.put("code", code);
        reply.put("error", message);
        StubServer.json(ex, status, HiveCanon.INSTANCE.stringifyOrdered(reply));
    }
}
