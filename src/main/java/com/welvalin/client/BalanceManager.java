package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Keeps track of in-view players' balances. Two modes:
 * <ul>
 *   <li><b>API</b> — when the DonutSMP API is usable: stats are fetched in the background
 *       via {@link DonutApi} by username, re-checked every {@link #REFRESH_INTERVAL_MS} while in
 *       view (the cached balance is kept when they leave view).</li>
 *   <li><b>/bal command</b> — otherwise: balances are sampled with the in-game
 *       {@code /bal <player>} command from a paced queue, retried up to {@link #MAX_ATTEMPTS} times.</li>
 * </ul>
 * The tracker stores the raw amount (for the color bands), the short display string, and —
 * in API mode — the extra stats (kills, deaths, shards, playtime).
 */
@Environment(EnvType.CLIENT)
public final class BalanceManager {

    /**
     * Single shared instance; the tick, chat-message and API-callback paths all use the same state
     * through get().
     */
    private static final BalanceManager INSTANCE = new BalanceManager();

    /**
     * API mode re-fetches an in-view player once this long has passed since the previous request
     * was started, whether or not that request succeeded.
     */
    private static final long REFRESH_INTERVAL_MS = 20_000L;
    /** Due time marking a player whose /bal lookup was given up on. */
    private static final long NEVER = Long.MAX_VALUE;
    /**
     * A newly seen player waits this long before being queued; a sent /bal with no reply within
     * RESPONSE_TIMEOUT_MS becomes due again, up to MAX_ATTEMPTS sends per visit.
     */
    private static final long NEW_PLAYER_DELAY_MS = 1000L;
    private static final long RESPONSE_TIMEOUT_MS = 3000L;
    private static final int MAX_ATTEMPTS = 3;
    /** Pacing between /bal sends, with ± jitter. */
    private static final long SEND_INTERVAL_BASE_MS = 2000L;
    /**
     * Gaps between sends fall uniformly in 1500–2500 ms inclusive; see nextSendDelay.
     */
    private static final long SEND_INTERVAL_JITTER_MS = 500L;

    /**
     * A section sign plus the formatting character after it, stripped so colored replies compare
     * as plain text.
     */
    private static final Pattern SECTION_CODE = Pattern.compile("\u00a7.");
    /**
     * Whole-line /bal reply: group 1 is the name with an optional leading dot, group 2 the amount
     * without the dollar sign; a trailing period is dropped, so "Abc has $2.7M." yields "Abc" and
     * "2.7M".
     */
    private static final Pattern BAL_RESPONSE = Pattern.compile("^(\\.?\\w{1,16}) has \\$ ?(\\S+?)\\.?$");
    /**
     * Only names of 1–16 letters, digits or underscores, optionally dot-prefixed, are ever tracked
     * or put into a command.
     */
    private static final Pattern QUERYABLE_NAME = Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");
    /**
     * Used with find(), so the first number and its optional K/M/B/T suffix are taken wherever
     * they sit; a leading "$" or trailing text is ignored.
     */
    private static final Pattern BALANCE_AMOUNT = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([KMBT])?",
            Pattern.CASE_INSENSITIVE);

    /** The active balance source. */
    @Environment(EnvType.CLIENT)
    private enum Mode { API, BAL }

    public static BalanceManager get() {
        return INSTANCE;
    }

    /** Everything known about one player's stats — money plus the extra API-mode fields. */
    @Environment(EnvType.CLIENT)
    public record Bal(String display, long money, long kills, long shards, long deaths, long playtimeMs,
            boolean hasExtra) {
    }

    /**
     * Concurrent because API callbacks can write here off the tick thread while statsFor reads.
     */
    private final Map<String, Bal> balances = new ConcurrentHashMap<>();
    /** The mode used last tick, so a mid-session switch can flush + restart. */
    private Mode lastMode = null;

    /* API-mode state — players whose fetch is pending, and when each was last fetched. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Tick-thread only; holds the start time of the last request, so a failed lookup also waits a
     * full refresh interval.
     */
    private final Map<String, Long> lastFetchAt = new HashMap<>();
    /** Whether the rate-budget notice has been logged this streak (logs once on/off). */
    private boolean rateLogged = false;

    /* /bal-mode state. */
    private final Set<String> queriedThisVisit = new HashSet<>();
    private final Map<String, Long> nextDueAt = new HashMap<>();
    private final Map<String, Integer> attempts = new HashMap<>();
    /**
     * queued mirrors the contents of queue for membership checks; the two are always changed
     * together.
     */
    private final Deque<String> queue = new ArrayDeque<>();
    private final Set<String> queued = new HashSet<>();
    /** Players whose balance has been cached from a /bal reply this session. */
    private final Set<String> cachedPlayers = new HashSet<>();
    private long nextSendAt = 0L;
    private long lastBalSentAt = 0L;
    private boolean pausedLogged = false;
    private final Random random = new Random();

    /** The most recently cached balance for a player, or null. */
    public Bal statsFor(String username) {
        return balances.get(username);
    }

    /** Whether the shared chat-command budget is free of queued/unanswered /bal work. */
    public boolean chatQueueEmpty() {
        // API mode sends no chat commands, and lastMode is null before the first tick, so neither
        // blocks other command senders.
        if (lastMode != Mode.BAL) return true;
        // A /bal counts as outstanding for RESPONSE_TIMEOUT_MS after sending, even once its reply
        // has arrived.
        return queue.isEmpty() && System.currentTimeMillis() - lastBalSentAt >= RESPONSE_TIMEOUT_MS;
    }

    /**
     * Format a raw balance into the short display string, e.g. 2717593 -> "$2.72M",
     * 134400000 -> "$134M". Balances below $1000 show exact.
     */
    public static String formatMoney(long value) {
        // Negative amounts, including the -1 from parseBalance, have no display form and yield
        // null.
        if (value < 0) return null;
        if (value < 1000) return "$" + value;

        String[] suffixes = {"", "K", "M", "B", "T"};
        double v = value;
        int idx = 0;
        // Stops at T, so larger values keep growing the number, e.g. 5,000,000,000,000,000 ->
        // "$5000T".
        // A value that rounds up to 1000, such as 999.7, also takes the next suffix: 999,700 -> "$1M".
        while (v >= 999.5 && idx < suffixes.length - 1) {
            v /= 1000;
            idx++;
        }
        String num;
        // Precision shrinks as the integer part grows, keeping about three significant digits:
        // 2.717593 -> "2.72", 13.44 -> "13.4", 134.4 -> "134".
        if (v >= 100) num = String.format(Locale.ROOT, "%.0f", v);
        else if (v >= 10) num = String.format(Locale.ROOT, "%.1f", v);
        else num = String.format(Locale.ROOT, "%.2f", v);
        // Zeros are stripped only after a decimal point, so "100" stays intact while "1.50" ->
        // "1.5" and "1.00" -> "1" (1000 -> "$1K").
        if (num.indexOf('.') >= 0) {
            num = num.replaceAll("0+$", "");
            if (num.endsWith(".")) num = num.substring(0, num.length() - 1);
        }
        return "$" + num + suffixes[idx];
    }

    /** Uncompacted thousands-separated form for count stats (kills/deaths/shards), e.g. 1,234. */
    public static String formatCount(long value) {
        // Negative counts show as 0; Locale.ROOT keeps the grouping separator a comma whatever the
        // user's locale.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, value));
    }

    /** Compact playtime: "34m" under an hour, otherwise whole hours "12h", or "2d 3h" past a day. */
    public static String formatPlaytime(long millis) {
        final long HOUR = 3_600_000L;
        // Under one minute the result is a bare "0" with no unit.
        if (millis < 60_000L) return "0";
        if (millis < HOUR) {
            long minutes = Math.round(millis / 60_000.0);
            return minutes >= 60 ? "1h" : minutes + "m"; // 59.5m+ rounds up to 1h
        }
        // Rounded to the nearest whole hour before splitting into days: 90 min -> "2h", 23.5 h ->
        // "1d 0h".
        long totalHours = Math.round((double) millis / HOUR);
        long days = totalHours / 24;
        long hours = totalHours % 24;
        return days > 0 ? days + "d " + hours + "h" : hours + "h";
    }

    /**
     * Parse a raw balance value to a dollar amount, e.g. "134400000" -> 134400000 or
     * "2.7M" -> 2700000. Returns -1 if it can't be parsed.
     */
    public static long parseBalance(String balance) {
        if (balance == null) return -1;
        // Commas are removed first so "1,234,567" parses as one number instead of stopping at "1".
        Matcher m = BALANCE_AMOUNT.matcher(balance.replace(",", ""));
        if (!m.find()) return -1; // no number at all
        double number;
        try {
            number = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
        // The pattern is case-insensitive, so "2.7m" scales the same as "2.7M".
        String suffix = m.group(2) == null ? "" : m.group(2).toUpperCase(Locale.ROOT);
        long multiplier = switch (suffix) {
            case "K" -> 1_000L;
            case "M" -> 1_000_000L;
            case "B" -> 1_000_000_000L;
            case "T" -> 1_000_000_000_000L;
            default -> 1L;
        };
        // Math.round saturates at Long.MAX_VALUE for out-of-range products rather than wrapping.
        return Math.round(number * multiplier);
    }

    /**
     * The color for a raw balance:
     *
     *   red     (< $1M)
     *   orange  ($1M – $20M)
     *   green   ($20M – $1B, or unparsable)
     *   pink    ($1B+)
     */
    private static final int BAL_RED = 0xFF5555;
    private static final int BAL_ORANGE = 0xFFA500;
    private static final int BAL_GREEN = 0x55FF55;
    private static final int BAL_PINK = 0xFFB8F4;

    /**
     * Boundaries: exactly $1M and exactly $20M are orange, exactly $1B is pink; the -1 from
     * parseBalance lands in green.
     */
    public static int balanceColor(long value) {
        if (value < 0) return BAL_GREEN;             // unparsable
        if (value < 1_000_000L) return BAL_RED;            // <$1M
        if (value <= 20_000_000L) return BAL_ORANGE;       // $1M–$20M
        if (value < 1_000_000_000L) return BAL_GREEN;      // $20M–$1B
        return BAL_PINK;                                   // $1B+
    }

    /** The name of the color band a balance sits in, for logging. */
    private static String balanceBand(long value) {
        // Maps back by color, so the four band colors must stay distinct; unparsable values report
        // as "green".
        int color = balanceColor(value);
        if (color == BAL_RED) return "red";
        if (color == BAL_ORANGE) return "orange";
        if (color == BAL_PINK) return "pink";
        return "green";
    }

    /** Called every client tick. No-op when the player-balance option is off. */
    public void tick(class_310 client, boolean chatTpActive, boolean hereActive) {
        if (!ChatTpConfig.get().displayPlayerBalance) return;
        if (client.field_1724 == null || client.method_1562() == null || client.field_1687 == null)
            return;

        // Re-evaluated every tick, so the API becoming usable or unusable mid-session switches
        // sources on the next tick.
        Mode mode = DonutApi.isUsable() ? Mode.API : Mode.BAL;
        if (mode != lastMode) {
            onModeSwitch(mode);
            lastMode = mode;
        }
        if (mode == Mode.API) tickApi(client);
        else tickBalCommand(client, chatTpActive, hereActive);
    }

    private static String pauseReason(boolean chatTpActive, boolean hereActive) {
        if (chatTpActive) return "ChatTP active";
        if (hereActive) return "ChatTPHere active";
        return null;
    }

    /** Reset all cached balance + session state (e.g. on disconnect or server change). */
    public void resetSession() {
        balances.clear();
        // Back to null so the next tick logs the source again and runs onModeSwitch.
        lastMode = null;
        rateLogged = false;
        pausedLogged = false;
        nextSendAt = 0L;
        lastBalSentAt = 0L;
        cachedPlayers.clear();
        inFlight.clear();
        lastFetchAt.clear();
        queue.clear();
        queued.clear();
        queriedThisVisit.clear();
        nextDueAt.clear();
        attempts.clear();
    }

    /**
     * Drops pending and per-visit work for both modes but keeps balances and cachedPlayers, so old
     * values stay shown until replaced.
     */
    private void onModeSwitch(Mode mode) {
        WelvaLin.LOGGER.info("[Donut Utilities] Balance source -> {}",
                mode == Mode.API ? "DonutSMP API" : "/bal command (no valid API key)");
        // Clearing inFlight does not cancel running fetches; their callbacks still write into
        // balances.
        inFlight.clear();
        lastFetchAt.clear();
        queue.clear();
        queued.clear();
        queriedThisVisit.clear();
        nextDueAt.clear();
        attempts.clear();
    }

    /** The queryable usernames of every other player currently in view (Bedrock dot included). */
    private Set<String> presentPlayers(class_310 client) {
        Set<String> present = new HashSet<>();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) continue;
            String name = player.method_7334().name();
            // Names outside QUERYABLE_NAME are skipped, not cleaned up, so those players get no
            // balance.
            if (name != null && QUERYABLE_NAME.matcher(name).matches()) {
                present.add(name);
            }
        }
        return present;
    }

    /* ------------------------------------------------------------------ API mode */

    private void tickApi(class_310 client) {
        long now = System.currentTimeMillis();

        Set<String> present = presentPlayers(client);

        // Keep cached balances for players who leave view; only their fetch timestamps are dropped.
        List<String> departed = new ArrayList<>();
        for (String tracked : lastFetchAt.keySet()) {
            if (!present.contains(tracked)) departed.add(tracked);
        }
        if (!departed.isEmpty()) {
            WelvaLin.LOGGER.info("[Donut Utilities] {} player(s) left view (keeping cached balance): {}",
                    departed.size(), departed);
            // Dropping the fetch time makes a returning player count as new and be fetched on the
            // first tick back.
            lastFetchAt.keySet().removeAll(departed);
        }

        // Fetch every not-in-flight player who is new or due for a refresh, while the rate budget allows.
        boolean rateHit = false;
        for (String name : present) {
            if (inFlight.contains(name)) continue;
            Long last = lastFetchAt.get(name);
            boolean isNew = (last == null);
            if (!isNew && now - last < REFRESH_INTERVAL_MS) continue; // fresh enough — skip until next sweep

            // The sweep stops at the first refused slot; remaining players are tried on a later
            // tick.
            if (!DonutApi.tryAcquireRequestSlot()) { // rate budget spent — try again next tick
                rateHit = true;
                break;
            }
            // Marked and timestamped before the async call so later ticks cannot start a duplicate
            // request.
            inFlight.add(name);
            lastFetchAt.put(name, now);
            WelvaLin.LOGGER.info("[Donut Utilities] Fetching stats for {} ({})", name,
                    isNew ? "new in view" : "20s refresh");
            fetchStats(name, name, true);
        }
        // Log once per on/off streak.
        if (rateHit && !rateLogged) {
            WelvaLin.LOGGER.info("[Donut Utilities] Balance lookups deferred — shared API rate budget reached");
            rateLogged = true;
        } else if (!rateHit && rateLogged) {
            WelvaLin.LOGGER.info("[Donut Utilities] Balance rate budget cleared");
            rateLogged = false;
        }
    }

    /**
     * Fetch + cache one player's stats. If a lookup for a Bedrock (dot-prefixed) name misses,
     * it retries once without the dot; the finished entry is cached under
     * {@code cacheKey} (the in-game name) so presence tracking stays consistent.
     */
    private void fetchStats(String cacheKey, String queryName, boolean allowDotFallback) {
        // The callback may run on another thread, which is why balances and inFlight are
        // concurrent collections.
        DonutApi.fetchStats(queryName).whenComplete((stats, error) -> {
            if (error == null && stats != null) {
                String display = formatMoney(stats.money());
                balances.put(cacheKey, new Bal(display, stats.money(),
                        stats.kills(), stats.shards(), stats.deaths(), stats.playtimeMs(), true));
                WelvaLin.LOGGER.info(
                        "[Donut Utilities] Stats for {} = {} (raw {}, {}); {} kills, {} deaths, {} shards, {} played",
                        cacheKey, display, stats.money(), balanceBand(stats.money()),
                        stats.kills(), stats.deaths(), stats.shards(), formatPlaytime(stats.playtimeMs()));
                inFlight.remove(cacheKey);
                return;
            }
            // Only the first lookup of a dot-prefixed name falls back, and only if another rate
            // slot is free; the length check keeps the retry name non-empty.
            if (allowDotFallback && queryName.equals(cacheKey)
                    && cacheKey.startsWith(".") && cacheKey.length() > 1
                    && DonutApi.tryAcquireRequestSlot()) {
                WelvaLin.LOGGER.info("[Donut Utilities] Retrying stats for {} without Bedrock dot", cacheKey);
                // inFlight stays set across the retry; the retry's own callback clears it under
                // the same cacheKey.
                fetchStats(cacheKey, cacheKey.substring(1), false);
                return;
            }
            // A miss/error leaves no cache entry but retries on the next refresh.
            WelvaLin.LOGGER.info("[Donut Utilities] Stats lookup for {} failed: {}", queryName,
                    error == null ? "no data" : error.getMessage());
            inFlight.remove(cacheKey);
        });
    }

    /* ------------------------------------------------------------------ /bal mode */

    private void tickBalCommand(class_310 client, boolean chatTpActive, boolean hereActive) {
        String pauseReason = pauseReason(chatTpActive, hereActive);
        // While paused nothing is pruned, queued or sent, so due times may already have passed
        // when sending resumes.
        if (pauseReason != null) {
            if (!pausedLogged) {
                WelvaLin.LOGGER.info("[Donut Utilities] Balance updates PAUSED ({})", pauseReason);
                pausedLogged = true;
            }
            return;
        }
        if (pausedLogged) {
            WelvaLin.LOGGER.info("[Donut Utilities] Balance updates RESUMED");
            pausedLogged = false;
        }

        long now = System.currentTimeMillis();
        Set<String> present = presentPlayers(client);

        // Collected before pruning, since retainAll below removes these keys.
        List<String> departed = new ArrayList<>();
        for (String tracked : nextDueAt.keySet()) {
            if (!present.contains(tracked)) departed.add(tracked);
        }
        if (!departed.isEmpty()) {
            WelvaLin.LOGGER.info("[Donut Utilities] {} player(s) left view (keeping cached balance): {}",
                    departed.size(), departed);
        }
        // Prune per-visit state for players who left view; cached balances stay.
        nextDueAt.keySet().retainAll(present);
        attempts.keySet().retainAll(present);
        queriedThisVisit.retainAll(present);
        queue.removeIf(name -> !present.contains(name));
        queued.retainAll(present);

        for (String name : present) {
            if (queriedThisVisit.contains(name)) continue;
            Long due = nextDueAt.get(name);
            if (due == null) {
                // First sight only sets a due time; queuing happens on a later tick once it
                // passes.
                nextDueAt.put(name, now + NEW_PLAYER_DELAY_MS);
                WelvaLin.LOGGER.info("[Donut Utilities] {} entered view — balance lookup in {}ms", name,
                        NEW_PLAYER_DELAY_MS);
                continue;
            }
            if (due != NEVER && now >= due && !queued.contains(name)) {
                // Checked when the timeout after the last send expires, so giving up follows the
                // third unanswered /bal.
                if (attempts.getOrDefault(name, 0) >= MAX_ATTEMPTS) {
                    nextDueAt.put(name, NEVER);
                    WelvaLin.LOGGER.info("[Donut Utilities] Gave up on balance for {} after {} attempts", name,
                            MAX_ATTEMPTS);
                    continue;
                }
                // Players not seen before go to the front of the queue.
                boolean seenBefore = cachedPlayers.contains(name);
                // cachedPlayers survives leaving view, so refreshes of known players wait behind
                // newcomers.
                if (seenBefore) queue.addLast(name);
                else queue.addFirst(name);
                queued.add(name);
                WelvaLin.LOGGER.info("[Donut Utilities] Queued balance lookup for {} ({}, queue {})",
                        name, seenBefore ? "back — seen before" : "front — new player", queue.size());
            }
        }

        if (now >= nextSendAt) {
            String target = pollNextNeeded(present);
            if (target != null) {
                client.method_1562().method_45730("bal " + target);
                SelfCommands.sent(SelfCommands.Kind.BAL, target);
                // Counts sends, not replies; merge starts at 1 for the first send of the visit.
                int attempt = attempts.merge(target, 1, Integer::sum);
                // Re-queue after the response timeout if no reply arrives.
                nextDueAt.put(target, now + RESPONSE_TIMEOUT_MS);
                nextSendAt = now + nextSendDelay();
                lastBalSentAt = now;
                WelvaLin.LOGGER.info("[Donut Utilities] Sent /bal {} (attempt {}/{}, queue {})",
                        target, attempt, MAX_ATTEMPTS, queue.size());
            }
        }
    }

    /** Pop the next queued player still in view and not yet answered this visit. */
    private String pollNextNeeded(Set<String> present) {
        while (!queue.isEmpty()) {
            String name = queue.pollFirst();
            queued.remove(name);
            if (!present.contains(name)) {
                WelvaLin.LOGGER.info("[Donut Utilities] Skipping /bal for {} — left render distance", name);
                continue;
            }
            if (!queriedThisVisit.contains(name)) return name;
            WelvaLin.LOGGER.info("[Donut Utilities] Skipping /bal for {} — already refreshed this visit",
                    name);
        }
        return null;
    }

    private long nextSendDelay() {
        // The upper bound of nextLong is exclusive, hence the +1: delays span 1500–2500 ms
        // inclusive.
        return SEND_INTERVAL_BASE_MS + random.nextLong(-SEND_INTERVAL_JITTER_MS, SEND_INTERVAL_JITTER_MS + 1);
    }

    /* ------------------------------------------------------------------ parsing */

    public void onMessage(class_2561 message) {
        // In API mode /bal replies are ignored.
        if (lastMode == Mode.API) return;

        // The regex must match the whole trimmed line once formatting codes are removed.
        String line = SECTION_CODE.matcher(message.getString()).replaceAll("").trim();

        Matcher bal = BAL_RESPONSE.matcher(line);
        if (bal.matches()) {
            String user = bal.group(1); // may carry the Bedrock dot
            // The server's own text is kept as the display string rather than reformatted by
            // formatMoney.
            String balance = "$" + bal.group(2);
            // Can be -1 if the amount does not parse; the entry is still cached and colors as
            // green.
            long raw = parseBalance(balance);
            balances.put(user, new Bal(balance, raw, 0, 0, 0, 0, false));
            cachedPlayers.add(user);
            // Marks the visit answered so the player is not queued again until they leave view.
            queriedThisVisit.add(user);
            WelvaLin.LOGGER.info("[Donut Utilities] Cached balance for {}: {} (= {}, {})",
                    user, balance, raw, balanceBand(raw));
        } else if (line.contains(" has $") && !line.startsWith("<")) {
            // looked like a /bal reply but didn't match — log it so a format change is diagnosable
            WelvaLin.LOGGER.info("[Donut Utilities] Balance-like line did NOT parse: \"{}\"", line);
        }
    }
}
