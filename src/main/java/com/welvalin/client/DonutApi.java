package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DonutApi {

    private static final String BASE = System.getProperty("donututils.api.base", "https://api.donutsmp.net/v1/");
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    // Self-imposed ceiling on requests per rolling minute.
    private static final int MAX_REQUESTS_PER_MINUTE = 240;
    /**
     * Send times in milliseconds, oldest first, so expiry only ever removes from the front.
     */
    private static final Deque<Long> recentRequests = new ArrayDeque<>(); // guarded by the class lock

    // Async client: callbacks run on the HttpClient executor.
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .executor(Executors.newFixedThreadPool(4, r -> {
                // Daemon threads keep the pool from holding the JVM open at exit.
                Thread t = new Thread(r, "WelvaLin-API");
                t.setDaemon(true);
                return t;
            }))
            .build();

    /**
     * This field is volatile because HTTP executor threads read it and the caller's thread writes
     * it.
     */
    private static volatile String apiKey = "";    // "" = not configured
    private static volatile boolean keyRejected = false; // latest request proved the stored key dead (401/403)

    // Tri-state result of a key check: a definite VALID/INVALID answer, or
    // INCONCLUSIVE when the check couldn't run (no key typed, network error,
    // timeout). Without the third state a blank field or flaky connection
    // would be misjudged the same as a dead key.
    @Environment(EnvType.CLIENT)
    private enum Validity { VALID, INVALID, INCONCLUSIVE }

    private DonutApi() {}

    /** Server-tracked stats for a player. money/shards are already parsed from the API's string encoding. */
    @Environment(EnvType.CLIENT)
    public record Stats(long money, long shards, long kills, long deaths, long playtimeMs) {}

    /** Store a new key and validate it in the background; any in-flight older key is ignored. */
    public static void setKey(String key) {
        String cleaned = key == null ? "" : key.trim();
        // Setting the same key again neither re-validates it nor clears an earlier rejection.
        if (cleaned.equals(apiKey)) return; // unchanged
        apiKey = cleaned;
        // A new key counts as usable until a check or a live request rejects it.
        keyRejected = false;
        if (cleaned.isEmpty()) {
            WelvaLin.LOGGER.info("[Donut Utilities] API key cleared — balances fall back to /bal, market disabled");
            return;
        }
        validate(cleaned, validity -> {
            // A verdict for a key that has since been replaced must not touch keyRejected.
            if (!cleaned.equals(apiKey)) return; // key changed while we were checking
            switch (validity) {
                case VALID -> {
                    keyRejected = false;
                    WelvaLin.LOGGER.info("[Donut Utilities] API key validated OK");
                }
                case INVALID -> {
                    keyRejected = true;
                    WelvaLin.LOGGER.info("[Donut Utilities] API key REJECTED (invalid)");
                }
                // An inconclusive check leaves keyRejected false, so live request statuses decide.
                case INCONCLUSIVE -> WelvaLin.LOGGER
                        .info("[Donut Utilities] API key validation inconclusive (network) — will confirm via live requests");
            }
        });
    }

    public static boolean isConfigured() {
        return !apiKey.isEmpty();
    }

    /** True when server features as a whole should work: a key is stored and not known-dead. */
    public static boolean isUsable() {
        return !apiKey.isEmpty() && !keyRejected;
    }

    /** Called with each request's status; only evidence against the *current* key counts. */
    private static void observeStatus(String keyUsed, int status) {
        // Responses sent with an older key are ignored, so a slow reply cannot flag a newer key.
        if (!keyUsed.equals(apiKey)) return;
        // Any other status, such as 429 or 500, leaves the flag as it was.
        if (status == 401 || status == 403) {
            keyRejected = true;
        } else if (status == 200) {
            keyRejected = false;
        }
    }

    /**
     * Take one self-imposed request slot, or return false if sending now would
     * exceed {@link #MAX_REQUESTS_PER_MINUTE} within the last minute. A slot is
     * recorded only when one is granted, so a denied request uses nothing.
     * Synchronized so concurrent callers can't over-grant.
     */
    public static synchronized boolean tryAcquireRequestSlot() {
        long now = System.currentTimeMillis();
        // The window is rolling. Once 240 slots are used, the next one frees only when the oldest
        // entry is 60 seconds old.
        while (!recentRequests.isEmpty() && now - recentRequests.peekFirst() >= 60_000L) {
            recentRequests.pollFirst();
        }
        // A denial records nothing, so callers may retry freely.
        if (recentRequests.size() >= MAX_REQUESTS_PER_MINUTE) return false;
        recentRequests.addLast(now);
        return true;
    }

    /** Probe a key with a cheap request; the callback receives the verdict. */
    private static void validate(String key, Consumer<Validity> callback) {
        String cleaned = key == null ? "" : key.trim();
        if (cleaned.isEmpty()) {
            callback.accept(Validity.INCONCLUSIVE);
            return;
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + "leaderboards/money/1"))
                .header("Authorization", "Bearer " + cleaned)
                .header("Accept", "application/json")
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();
        // The callback runs on an HTTP executor thread, not the client thread.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            Validity result;
            if (err != null || resp == null) {
                result = Validity.INCONCLUSIVE;               // network/timeout — can't judge the key
            } else if (resp.statusCode() == 200) {
                result = Validity.VALID;
            } else if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                result = Validity.INVALID;                   // the server explicitly rejected the key
            } else {
                result = Validity.INCONCLUSIVE;
            }
            callback.accept(result);
        });
    }

    /**
     * Async: resolves on the HTTP executor. The future completes exceptionally on
     * any non-200 status, network failure, or malformed body; missing fields read as 0.
     */
    public static CompletableFuture<Stats> fetchStats(String player) {
        // The key is captured before sending, so a key change mid-flight does not mix up
        // observeStatus.
        String keyUsed = apiKey; // status is only judged against the key this request was sent with
        HttpRequest req;
        // URI.create throws on a player name that is not a valid URI path. Here that surfaces as a
        // failed future rather than a thrown exception.
        try {
            req = HttpRequest.newBuilder(URI.create(BASE + "stats/" + player))
                    .header("Authorization", "Bearer " + keyUsed)
                    .header("Accept", "application/json")
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            // The status is observed before the status check, so a 401 still marks the key as
            // rejected even though this call then fails.
            observeStatus(keyUsed, resp.statusCode());
            if (resp.statusCode() != 200) throw new RuntimeException("HTTP " + resp.statusCode());
            JsonObject result = resultObject(resp.body());
            if (result == null) throw new RuntimeException("no result object");
            return new Stats(
                    asLong(result, "money"),
                    asLong(result, "shards"),
                    asLong(result, "kills"),
                    asLong(result, "deaths"),
                    asLong(result, "playtime"));
        });
    }

    private static JsonObject resultObject(String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonElement r = root.get("result");
            // A missing or non-object "result" yields null, which fetchStats turns into a failure.
            return r != null && r.isJsonObject() ? r.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Numbers may arrive as strings, possibly comma-grouped — never assume either way.
    // BigDecimal tolerates decimals ("1500.0"), which would make a bare Long.parse throw.
    private static long asLong(JsonObject o, String field) {
        try {
            if (!o.has(field) || o.get(field).isJsonNull()) return 0L;
            // For example, "1,500.0" becomes 1500. longValue drops any fraction, so "12.9" gives
            // 12.
            String s = o.get(field).getAsString().replace(",", "").trim();
            return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
        } catch (Exception e) {
            // Any unparsable value reads as 0 instead of failing the whole Stats result.
            return 0L;
        }
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
