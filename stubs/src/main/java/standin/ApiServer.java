// Stand-in for the DonutSMP public API (api.donutsmp.net/v1) as DonutApi uses it:
//   GET /v1/stats/NAME              -> {"status":200,"result":{"money":"…","shards":"…","kills":…,…}}
//   GET /v1/leaderboards/money/PAGE -> {"status":200,"result":[{"username":"…","value":"…"},…]}
// Every request needs "Authorization: Bearer KEY" with one of the accepted keys (401 otherwise).
// Players come from a JSON file, re-read on every request so it can be edited while running:
//   [{"name":"Alice","money":2500000,"shards":120,"kills":10,"deaths":3,"playtime":3600000}, …]
// Every field but "name" is copied into the stats result; money and shards are served as strings.
// Usage: java standin.ApiServer PORT PLAYERS.json KEY [KEY...]   (listens on 127.0.0.1 only)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ApiServer implements AutoCloseable {

    /** Players per leaderboard page. */
    public static final int PAGE_SIZE = 45;

    private final HttpServer server;
    private final Path players;
    private final Set<String> keys;

    private ApiServer(HttpServer server, Path players, Set<String> keys) {
        this.server = server;
        this.players = players;
        this.keys = keys;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); see {@link #port()}. */
    public static ApiServer start(int port, Path players, String... keys) throws IOException {
        if (keys.length == 0) throw new IllegalArgumentException("at least one key is needed");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer api = new ApiServer(http, players, Set.of(keys));
        http.createContext("/", api::handle);
        http.start();
        return api;
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Base address as DonutApi wants it (the value for -Ddonututils.api.base). */
    public String base() {
        return "http://127.0.0.1:" + port() + "/v1/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, "message", "Method not allowed");
            } else if (auth == null || !auth.startsWith("Bearer ") || !keys.contains(auth.substring(7).trim())) {
                reply(ex, 401, "message", "Invalid or missing API key");
            } else if (path.matches("/v1/stats/[^/]+")) {
                stats(ex, path.substring(10));
            } else if (path.matches("/v1/leaderboards/money/[0-9]{1,6}") && Integer.parseInt(path.substring(23)) >= 1) {
                leaderboard(ex, Integer.parseInt(path.substring(23)));
            } else {
                reply(ex, 404, "message", "Not found");
            }
        } catch (Exception e) {
            try {
                reply(ex, 500, "message", "Server error: " + e);
            } catch (IOException ignored) {
                // the client is gone or the headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private void stats(HttpExchange ex, String name) throws IOException {
        for (JsonObject p : loadPlayers()) {
            if (!p.get("name").getAsString().equalsIgnoreCase(name)) continue;
            JsonObject result = new JsonObject();
            for (var e : p.entrySet()) {
                if (e.getKey().equals("name")) continue;
                boolean asString = e.getKey().equals("money") || e.getKey().equals("shards");
                result.add(e.getKey(), asString ? new JsonPrimitive(plain(e.getValue())) : e.getValue());
            }
            reply(ex, 200, "result", result);
            return;
        }
        reply(ex, 404, "message", "This user does not exist");
    }

    private void leaderboard(HttpExchange ex, int page) throws IOException {
        List<JsonObject> sorted = new ArrayList<>(loadPlayers());
        sorted.sort(Comparator.comparing((JsonObject p) -> money(p)).reversed()
                .thenComparing(p -> p.get("name").getAsString().toLowerCase(Locale.ROOT)));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(sorted.size(), page * PAGE_SIZE); i++) {
            JsonObject row = new JsonObject();
            row.addProperty("username", sorted.get(i).get("name").getAsString());
            row.addProperty("value", money(sorted.get(i)).toPlainString());
            result.add(row);
        }
        reply(ex, 200, "result", result);
    }

    private List<JsonObject> loadPlayers() throws IOException {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : JsonParser.parseString(Files.readString(players)).getAsJsonArray()) {
            if (el.isJsonObject() && el.getAsJsonObject().has("name")) out.add(el.getAsJsonObject());
        }
        return out;
    }

    private static BigDecimal money(JsonObject p) {
        JsonElement m = p.get("money");
        return m == null ? BigDecimal.ZERO : new BigDecimal(plain(m));
    }

    /** A number (or numeric string) as plain digits, e.g. 2.5E6 -> "2500000". */
    private static String plain(JsonElement v) {
        return v.isJsonNull() ? "0" : new BigDecimal(v.getAsString().trim()).toPlainString();
    }

    /** Sends {"status":STATUS, FIELD:VALUE} with that HTTP status. */
    private static void reply(HttpExchange ex, int status, String field, Object value) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.add(field, value instanceof JsonElement j ? j : new JsonPrimitive(value.toString()));
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ApiServer PORT PLAYERS.json KEY [KEY...]");
            System.exit(2);
        }
        String[] keys = Arrays.copyOfRange(args, 2, args.length);
        ApiServer api = start(Integer.parseInt(args[0]), Path.of(args[1]), keys);
        System.out.println("ApiServer: " + api.base() + " (players " + args[1] + ", " + keys.length + " key(s))");
    }
}
