package com.valdedex.engage.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's ad server: a small HTTP server on 127.0.0.1 that answers what the SDK
 * asks from a JSON data object, and keeps every request it was sent (path and body).
 * <p>
 * The data: {"mediation": rules answered to POST /mediation, "offerCount": {"banner": N, ...}
 * answered to POST /list/&lt;type&gt; as {"info":{"offerCount":N}}, "sids": {"sid": {"status":
 * "completed", "reward": 5}, ...} answered to GET /check?sid=..&amp;sid=.. for each asked sid it
 * holds}. POST /notify/impression/&lt;type&gt; is kept and answered {}.
 */
public final class AdServerStub {

    /** The data file shipped for the example. */
    public static final String SHIPPED_DATA = "/adserver-data.json";

    /** One request as the server got it: the path with its query, and the body. */
    public static final class Asked {
        public final String path;
        public final String body;

        Asked(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final List<Asked> asked = new CopyOnWriteArrayList<>();

    private AdServerStub(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0 picks a free one) with the data given as JSON text. */
    public static AdServerStub start(int port, String dataJson) throws IOException, JSONException {
        return new AdServerStub(port, new JSONObject(dataJson));
    }

    /** Starts on the given port with the data file shipped beside this class. */
    public static AdServerStub startWithShippedData(int port) throws IOException, JSONException {
        try (InputStream in = AdServerStub.class.getResourceAsStream(SHIPPED_DATA)) {
            return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The base address, such as http://127.0.0.1:8123, that R1Defines.R1_ENGAGE_SERVER takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, oldest first. */
    public List<Asked> asked() {
        return asked;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        asked.add(new Asked(query == null ? path : path + "?" + query, body));
        Object answer = null;
        try {
            if (path.equals("/mediation")) {
                answer = data.optJSONObject("mediation");
            } else if (path.startsWith("/list/")) {
                JSONObject counts = data.optJSONObject("offerCount");
                int count = counts == null ? 0 : counts.optInt(path.substring("/list/".length()));
                answer = new JSONObject().put("info", new JSONObject().put("offerCount", count));
            } else if (path.startsWith("/notify/impression/")) {
                answer = new JSONObject();
            } else if (path.equals("/check")) {
                answer = check(query);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject check(String query) throws JSONException {
        JSONObject known = data.optJSONObject("sids");
        JSONArray sidList = new JSONArray();
        if (query != null && known != null) {
            for (String pair : query.split("&")) {
                if (!pair.startsWith("sid=")) {
                    continue;
                }
                String sid = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                JSONObject entry = known.optJSONObject(sid);
                if (entry != null) {
                    sidList.put(new JSONObject(entry.toString()).put("sid", sid));
                }
            }
        }
        return new JSONObject().put("result", "ok").put("info", new JSONObject().put("sidList", sidList));
    }
}
