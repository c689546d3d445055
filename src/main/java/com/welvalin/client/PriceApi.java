package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Client for the price service. Fetches {@code GET /v1/prices} from the configured base URL (or
 * the default one) and keeps the latest per-item price summaries in memory. When the service is
 * unreachable the last fetched prices are kept.
 */
@Environment(EnvType.CLIENT)
public final class PriceApi {

	private PriceApi() {}

	/** Default service URL (override via {@link MarketConfig#priceApiBaseUrl}). */
	private static final String DEFAULT_BASE_URL = "https://price-service.example";

	/** Re-poll the service at most once per minute. */
	private static final long CACHE_TTL_MS = 60_000L;

	/** Short timeouts keep a dead service from hanging the request. */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(CONNECT_TIMEOUT)
			.executor(Executors.newFixedThreadPool(2, r -> {
				Thread t = new Thread(r, "WelvaLin-Prices");
				t.setDaemon(true);
				return t;
			}))
			.build();

	/**
	 * One per-item summary row as served by {@code GET /v1/prices}. Missing price fields are
	 * {@code null}.
	 *
	 * @param key stable item key
	 * @param name item name, or {@code ""}
	 * @param enchants enchantment string, or {@code ""}
	 * @param currentMinPrice cheapest current listing, or null
	 * @param median median price, or null
	 * @param samples sample count, 0 when absent
	 */
	@Environment(EnvType.CLIENT)
	public record Entry(String key, String name, String enchants,
						Long currentMinPrice, Long median, int samples) {
		/** Human label: name plus its bracketed enchants when present. */
		public String displayName() {
			return enchants == null || enchants.isEmpty() ? name : name + " [" + enchants + "]";
		}
	}

	/** Item key → its price summary; replaced wholesale per fetch. */
	private static volatile Map<String, Entry> cache = Map.of();
	/** Service's last-refresh stamp from the latest response, or null. */
	private static volatile String updatedAt = null;
	private static volatile long lastAttemptAt = 0L;
	private static volatile boolean inFlight = false;

	private static boolean unreachableLogged = false;

	/** Current index snapshot — never null, empty until the first successful refresh. */
	public static Map<String, Entry> snapshot() {
		return cache;
	}

	/** The service's last-refresh stamp for the current snapshot, or null before the first fetch. */
	public static String updatedAt() {
		return updatedAt;
	}

	/**
	 * Start a background refresh if the last attempt is older than {@link #CACHE_TTL_MS}. Cheap and
	 * safe to call every frame — the timestamp is bumped before the request, so a dead service isn't
	 * hammered, and {@code inFlight} keeps only one request running at a time. New data appears on
	 * {@link #snapshot()} once the response lands.
	 */
	public static void refreshIfStale(class_310 client) {
		// Gate on being in a world.
		if (client.field_1724 == null) return;
		long now = System.currentTimeMillis();
		// inFlight and the stamp are plain volatiles, not an atomic check-and-set, so the check
		// assumes a single calling thread such as the client tick.
		if (inFlight || now - lastAttemptAt < CACHE_TTL_MS) return;
		// The stamp is bumped before sending, so failures also wait the full minute before the
		// next try.
		lastAttemptAt = now;

		MarketConfig cfg = MarketConfig.get();
		String base = cfg.priceApiBaseUrl == null || cfg.priceApiBaseUrl.isBlank()
				? DEFAULT_BASE_URL : cfg.priceApiBaseUrl.trim();
		String token = cfg.priceApiToken == null ? "" : cfg.priceApiToken.trim();

		HttpRequest request;
		try {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + "/v1/prices"))
					.header("Accept", "application/json")
					.timeout(REQUEST_TIMEOUT)
					.GET();
			// The Authorization header is sent only when a token is configured.
			if (!token.isEmpty()) b.header("Authorization", "Bearer " + token);
			request = b.build();
		} catch (Exception e) {
			// Only reachable with a bad configured URL — nothing to do until it is fixed.
			WelvaLin.LOGGER.warn("[Donut Utilities] Bad price service URL '{}': {}", base, e.toString());
			// inFlight is never set on this path; the bumped stamp alone delays the retry by one
			// TTL.
			return;
		}
		// inFlight is set only after the request is built, so a bad URL cannot leave it stuck
		// true.
		inFlight = true;

		HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
			try {
				if (error != null || response == null || response.statusCode() != 200) {
					// The unreachable message is logged once per outage; the flag resets after the
					// next successful parse.
					if (!unreachableLogged) {
						String why = error != null ? error.toString()
								: "HTTP " + (response == null ? "?" : response.statusCode());
						WelvaLin.LOGGER.info("[Donut Utilities] Price service unreachable ({}) — keeping last prices", why);
						unreachableLogged = true;
					}
					return;
				}
				parse(response.body());
				if (unreachableLogged) {
					WelvaLin.LOGGER.info("[Donut Utilities] Price service reachable again");
					unreachableLogged = false;
				}
			} catch (Exception e) {
				// A malformed body leaves cache/updatedAt untouched, so the last good prices stay.
				WelvaLin.LOGGER.warn("[Donut Utilities] Failed to parse price service response: {}", e.toString());
			} finally {
				// Cleared in finally so that any outcome, including a parse failure, allows the
				// next refresh.
				inFlight = false;
			}
		});
	}

	/** Parse the {@code {updatedAt, items:[…]}} body and swap in the new index + stamp. */
	private static void parse(String body) {
		JsonObject root = JsonParser.parseString(body).getAsJsonObject();

		String upd = root.has("updatedAt") && !root.get("updatedAt").isJsonNull()
				? root.get("updatedAt").getAsString() : null;

		Map<String, Entry> map = new HashMap<>();
		JsonElement itemsEl = root.get("items");
		if (itemsEl != null && itemsEl.isJsonArray()) {
			JsonArray items = itemsEl.getAsJsonArray();
			for (JsonElement el : items) {
				if (!el.isJsonObject()) continue;
				JsonObject o = el.getAsJsonObject();
				String key = str(o, "key");
				// Rows without a key are skipped, since the key is the map key.
				if (key == null || key.isEmpty()) continue;
				// A duplicate key in the response keeps the last row.
				map.put(key, new Entry(
						key,
						orEmpty(str(o, "name")),
						orEmpty(str(o, "enchants")),
						asLongOrNull(o, "currentMinPrice"),
						asLongOrNull(o, "median"),
						asInt(o, "samples")));
			}
		}

		// Readers see either the old or the new immutable map. An empty items array clears the
		// prices.
		cache = Map.copyOf(map); // single immutable swap — never a half-populated index
		// The stamp is written after the map, so for a moment a reader can see the new prices with
		// the old stamp.
		updatedAt = upd;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static Long asLongOrNull(JsonObject o, String key) {
		// A non-numeric value throws here, and that aborts the whole parse, leaving the previous
		// snapshot in place.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : null;
	}

	private static int asInt(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
	}
}
