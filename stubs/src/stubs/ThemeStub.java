package stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the court's theme market (themes.example): GET /v1/court/themes/catalog lists the
 * packs below, each pinned by the real SHA-256 of the text GET /v1/court/themes/pack/&lt;id&gt; serves.
 */
final class ThemeStub {
    private ThemeStub() {}

    private static final String PREFIX = "/v1/court/themes/pack/";

    /** Catalog rows: id, name, universe, layers, schema version, price field, then the pack text. */
    private static final String[][] PACKS = {
        {"ink-wash", "Ink Wash", "jin", "[\"colors\",\"scenery\"]", "1", "\"priceCsp\":0", """
            {"schema":"jin-theme-pack/1","id":"ink-wash","name":"Ink Wash","universe":"jin","author":"jin-council","version":1,
             "blurb":"Grey ink on rice paper, one red seal.","price":{"csp":0},
             "layers":{"palette":{"bg":"#111111","surface":"#1B1B1B","surfaceHi":"#262626","accent":"#E0533D","onAccent":"#111111","text":"#F2F0EA","muted":"#A8A49A","ok":"#6FCF97","bad":"#F0624D"},
              "scenery":{"sky":["#111111","#2A2A2A","#4A4A4A"],"ridges":[{"seed":7,"base":0.8,"amp":0.15,"peaks":4,"color":"#222222","mist":"#33FFFFFF"}],"seal":"#E0533D"}}}"""},
        {"night-market", "Night Market", "night-market", "[\"type\",\"shapes\"]", "2", "\"priceCents\":0", """
            {"schema":"jin-theme-pack/2","id":"night-market","name":"Night Market","universe":"night-market","author":"jin-council","version":1,
             "blurb":"Lantern light over a dark street.","price":{"cents":0},
             "layers":{"type":{"title":"sans","body":"sans","radius":12,"layout":"list"},"tiles":{"shape":"circle","columns":3,"borderDp":1}}}"""},
        {"jade-hall", "Jade Hall", "jin", "[\"type\",\"shapes\"]", "2", "\"priceCents\":199", """
            {"schema":"jin-theme-pack/2","id":"jade-hall","name":"Jade Hall","universe":"jin","author":"jin-council","version":1,
             "blurb":"Jade and bronze, for a small price.","price":{"cents":199},
             "layers":{"type":{"title":"serif-bold","body":"serif","radius":20}}}"""},
    };

    static void register(HttpServer https) {
        https.createContext("/v1/court/themes/catalog", ex -> StubServer.json(ex, 200, catalog()));
        https.createContext(PREFIX, ex -> {
            String id = ex.getRequestURI().getPath().substring(PREFIX.length());
            for (String[] p : PACKS) if (p[0].equals(id)) {
                StubServer.send(ex, 200, "application/json", p[6].getBytes(StandardCharsets.UTF_8));
                return;
            }
            StubServer.json(ex, 404, "{\"error\":\"no such pack\"}");
        });
    }

    static String catalog() {
        StringBuilder rows = new StringBuilder();
        for (String[] p : PACKS) {
            if (rows.length() > 0) rows.append(',');
            rows.append(String.format("{\"id\":\"%s\",\"publisher\":\"jin-council\",\"sha256\":\"%s\",\"name\":\"%s\","
                    + "\"universe\":\"%s\",\"layers\":%s,\"bytes\":%d,\"schema\":\"jin-theme-pack/%s\",%s,\"version\":1}",
                p[0], sha256(p[6]), p[1], p[2], p[3], p[6].getBytes(StandardCharsets.UTF_8).length, p[4], p[5]));
        }
        return "{\"schema\":\"jin-theme-catalog/1\",\"packs\":[" + rows + "]}";
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
