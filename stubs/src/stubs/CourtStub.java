package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Agents app's servers: the court chat (a court runner without a model backend,
 * answering in rehearsal form), the faces service (testnet agent purchases, the roster, claims) and
 * device sign-in (attest: a plain stand-in of a sign-in service that checks the device's signature).
 */
final class CourtStub {
    private CourtStub() {}

    private static final Map<String, List<JSONObject>> AGENTS = new HashMap<>();   // humanId -> agents
    private static final Map<String, Set<String>> CLAIMS = new HashMap<>();        // device fp -> humanIds
    private static final Map<String, Integer> POLLS = new HashMap<>();             // job id -> polls so far
    private static final Map<String, JSONObject> JOBS = new HashMap<>();
    private static int next;

    static void register(HttpServer https) {
        https.createContext("/v1/device/attest", ex -> handle(ex, CourtStub::attest));
        https.createContext("/v1/faces/agent/purchase", ex -> handle(ex, CourtStub::purchase));
        https.createContext("/v1/faces/agent/list", ex -> handle(ex, CourtStub::list));
        https.createContext("/v1/faces/agent/claim", ex -> handle(ex, CourtStub::claim));
        https.createContext("/v1/court/speak", ex -> handle(ex, CourtStub::speak));
        https.createContext("/v1/court/roster", ex -> handle(ex, CourtStub::roster));
    }

    interface Handler { void run(HttpExchange ex) throws Exception; }

    private static void handle(HttpExchange ex, Handler h) {
        try {
            synchronized (CourtStub.class) { h.run(ex); }
        } catch (Exception e) {
            try { StubServer.json(ex, 500, new JSONObject().put("error", e.toString())); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** The device fingerprint when [sig] is [pub]'s ECDSA signature over "verb\nfp\nts"; else null. */
    private static String verified(String verb, String pub, String ts, String sig) {
        try {
            byte[] spki = Base64.getDecoder().decode(pub);
            StringBuilder fp = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(spki)) fp.append(String.format("%02x", b));
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update((verb + "\n" + fp + "\n" + ts).getBytes("UTF-8"));
            return s.verify(Base64.getDecoder().decode(sig)) ? fp.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String verified(String verb, JSONObject b) {
        return verified(verb, b.optString("devicePub"), String.valueOf(b.opt("ts")), b.optString("sig"));
    }

    private static void attest(HttpExchange ex) throws Exception {
        JSONObject b = new JSONObject(StubServer.body(ex));
        if (verified("jin-attest", b) == null) StubServer.json(ex, 401, new JSONObject().put("error", "the device signature does not verify"));
        else StubServer.json(ex, 200, new JSONObject().put("bound", true));
    }

    private static void purchase(HttpExchange ex) throws Exception {
        JSONObject b = new JSONObject(StubServer.body(ex));
        JSONObject receipt = b.optJSONObject("usdPaymentReceipt");
        if (!"testnet".equals(b.optString("network")) || receipt == null || !receipt.optBoolean("stub")) {
            StubServer.json(ex, 402, fail("TESTNET_ONLY", "Only testnet purchases with the stub receipt are open."));
            return;
        }
        String slug = b.optString("displayName").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        for (List<JSONObject> held : AGENTS.values())
            for (JSONObject a : held)
                if (a.getString("paymail").equals(slug + "@capsa.bsv")) {
                    StubServer.json(ex, 409, fail("DUPLICATE_SLUG", "An agent named " + slug + " already exists."));
                    return;
                }
        int n = ++next;
        JSONObject agent = new JSONObject()
                .put("agentId", "agent-" + n).put("agentType", b.optString("agentType")).put("displayName", b.optString("displayName"))
                .put("paymail", slug + "@capsa.bsv").put("email", slug + "@capsa.bsv").put("walletId", "wallet-testnet-" + n)
                .put("testnet", true).put("status", "active");
        AGENTS.computeIfAbsent(b.getString("humanId"), k -> new ArrayList<>()).add(agent);
        StubServer.json(ex, 200, new JSONObject().put("ok", true).put("purchase", agent));
    }

    private static void list(HttpExchange ex) throws Exception {
        var h = ex.getRequestHeaders();
        String fp = verified("agent-list", h.getFirst("x-device-pub"), h.getFirst("x-device-ts"), h.getFirst("x-device-sig"));
        if (fp == null) {
            StubServer.json(ex, 401, fail("BAD_SIGNATURE", "The request is not signed by a device."));
            return;
        }
        JSONArray out = new JSONArray();
        for (String human : CLAIMS.getOrDefault(fp, Set.of()))
            for (JSONObject a : AGENTS.getOrDefault(human, List.of())) out.put(a);
        StubServer.json(ex, 200, new JSONObject().put("ok", true).put("agents", out).put("linked", CLAIMS.containsKey(fp)));
    }

    private static void claim(HttpExchange ex) throws Exception {
        JSONObject b = new JSONObject(StubServer.body(ex));
        String fp = verified("agent-claim", b);
        if (fp == null) {
            StubServer.json(ex, 401, fail("BAD_SIGNATURE", "The claim is not signed by a device."));
            return;
        }
        CLAIMS.computeIfAbsent(fp, k -> new HashSet<>()).add(b.getString("humanId"));
        StubServer.json(ex, 200, new JSONObject().put("ok", true).put("claimed", AGENTS.getOrDefault(b.getString("humanId"), List.of()).size()));
    }

    private static JSONObject agent(String id) {
        for (List<JSONObject> held : AGENTS.values())
            for (JSONObject a : held) if (a.optString("agentId").equals(id)) return a;
        return null;
    }

    private static void speak(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/v1/court/speak/")) {
            String id = path.substring("/v1/court/speak/".length());
            JSONObject job = JOBS.get(id);
            if (job == null) { StubServer.json(ex, 404, fail("NO_JOB", "No such job.")); return; }
            if (POLLS.merge(id, 1, Integer::sum) >= 2 && "running".equals(job.getString("state"))) {
                job.put("state", "settled").put("finishedAt", java.time.Instant.now().toString())
                        .put("lines", new JSONArray().put(new JSONObject().put("name", job.getString("speaker"))
                                .put("text", "I heard \"" + job.getString("text") + "\". Rehearsal, not a model call.")));
            }
            StubServer.json(ex, 200, new JSONObject().put("ok", true).put("job", job));
            return;
        }
        JSONObject b = new JSONObject(StubServer.body(ex));
        String agentId = b.optString("agentId");
        JSONObject agent = agentId.isEmpty() ? null : agent(agentId);
        if (!agentId.isEmpty() && agent == null) {
            StubServer.json(ex, 403, new JSONObject().put("code", "CHAT_NOT_AVAILABLE").put("spoken", "That agent is not held by the faces service, so it cannot chat."));
            return;
        }
        String id = "job-" + (++next);
        JSONObject job = new JSONObject().put("id", id).put("state", "running").put("text", b.optString("text"))
                .put("speaker", agent == null ? "Court" : agent.getString("displayName"));
        JOBS.put(id, job);
        StubServer.json(ex, 200, new JSONObject().put("ok", true).put("job", job));
    }

    private static void roster(HttpExchange ex) throws Exception {
        JSONArray seats = new JSONArray();
        for (List<JSONObject> held : AGENTS.values())
            for (JSONObject a : held)
                seats.put(new JSONObject().put("name", a.getString("displayName")).put("kingdom", "capsa").put("role", a.getString("agentType")).put("status", a.getString("status")));
        StubServer.json(ex, 200, new JSONObject().put("ok", true).put("seats", seats));
    }

    private static JSONObject fail(String code, String message) throws Exception {
        return new JSONObject().put("ok", false).put("code", code).put("message", message);
    }
}
