// Stand-in for the market price service that PriceApi polls (priceApiBaseUrl in the market config):
//   GET /v1/prices -> {"updatedAt":"<ISO-8601 now>","items":[{"key","name","enchants",
//                      "currentMinPrice","median","samples"}, …]}
// Computed per item key from a listings JSON file, re-read on every request:
//   [{"key":"diamond_sword","name":"Diamond Sword","enchants":"Sharpness V","price":1000,"sold":true}, …]
// median = median of the sold prices (mean of the middle two, rounded down, for an even count; null if
// none sold), currentMinPrice = cheapest listing still for sale (null if none), samples = number sold.
// When a token is given, "Authorization: Bearer TOKEN" is required (401 otherwise).
// Usage: java standin.PriceServer PORT LISTINGS.json [TOKEN]   (listens on 127.0.0.1 only)
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PriceServer implements AutoCloseable {

    private final HttpServer server;
    private final Path listings;
    private final String token; // null = no check

    private PriceServer(HttpServer server, Path listings, String token) {
        this.server = server;
        this.listings = listings;
        this.token = token == null || token.isBlank() ? null : token.trim();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); token null or blank = open. */
    public static PriceServer start(int port, Path listings, String token) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PriceServer prices = new PriceServer(http, listings, token);
        http.createContext("/", prices::handle);
        http.start();
        return prices;
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Base address as the market config's priceApiBaseUrl wants it. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, error("Method not allowed"));
            } else if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, error("Invalid or missing token"));
            } else if (ex.getRequestURI().getPath().replaceAll("/+$", "").equals("/v1/prices")) {
                send(ex, 200, prices());
            } else {
                send(ex, 404, error("Not found"));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, error("Server error: " + e));
            } catch (IOException ignored) {
                // the client is gone or the headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject prices() throws IOException {
        // Group the listings by item key, keeping the file's order of first appearance.
        Map<String, List<JsonObject>> byKey = new LinkedHashMap<>();
        for (JsonElement el : JsonParser.parseString(Files.readString(listings)).getAsJsonArray()) {
            JsonObject l = el.getAsJsonObject();
            byKey.computeIfAbsent(l.get("key").getAsString(), k -> new ArrayList<>()).add(l);
        }
        JsonArray items = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> e : byKey.entrySet()) {
            List<Long> sold = new ArrayList<>();
            Long cheapest = null;
            for (JsonObject l : e.getValue()) {
                long price = l.get("price").getAsLong();
                if (l.has("sold") && l.get("sold").getAsBoolean()) {
                    sold.add(price);
                } else if (cheapest == null || price < cheapest) {
                    cheapest = price;
                }
            }
            Collections.sort(sold);
            int n = sold.size();
            Long median = n == 0 ? null : n % 2 == 1 ? sold.get(n / 2) : (sold.get(n / 2 - 1) + sold.get(n / 2)) / 2;
            JsonObject first = e.getValue().get(0);
            JsonObject item = new JsonObject();
            item.addProperty("key", e.getKey());
            item.addProperty("name", text(first, "name"));
            item.addProperty("enchants", text(first, "enchants"));
            item.addProperty("currentMinPrice", cheapest);
            item.addProperty("median", median);
            item.addProperty("samples", n);
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("updatedAt", Instant.now().toString());
        body.add("items", items);
        return body;
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        // serializeNulls so a missing price is sent as an explicit null.
        byte[] bytes = new GsonBuilder().serializeNulls().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: PriceServer PORT LISTINGS.json [TOKEN]");
            System.exit(2);
        }
        PriceServer prices = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length == 3 ? args[2] : null);
        System.out.println("PriceServer: " + prices.base() + "/v1/prices (listings " + args[1] + ", "
                + (prices.token == null ? "no token" : "token required") + ")");
    }
}
