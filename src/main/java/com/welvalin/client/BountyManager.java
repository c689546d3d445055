package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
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
 * Tracks bounty amounts for in-view players, mirroring {@link BalanceManager}: as players
 * come into view the bounty is checked once with {@code /bounty <player>} (skipped while the
 * balance chat queue is busy or while ChatTP is active). A dead player's cache entry is
 * cleared via {@link #clearBounty}.
 */
@Environment(EnvType.CLIENT)
public final class BountyManager {

    private static final BountyManager INSTANCE = new BountyManager();

    public static BountyManager get() {
        return INSTANCE;
    }

    /** A new player gets their first bounty check after this delay (ms). */
    private static final long NEW_PLAYER_DELAY_MS = 1000L;

    /** Pacing between /bounty sends, with ± jitter. */
    private static final long SEND_INTERVAL_BASE_MS = 2500L;
    /**
     * Gaps between sends fall uniformly in 2000–3000 ms inclusive.
     */
    private static final long SEND_INTERVAL_JITTER_MS = 500L;

    /**
     * Same filter as BalanceManager, so both track names in the same form, dot included.
     */
    private static final Pattern QUERYABLE_NAME = Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");

    /** username -> current bounty amount (dollars). */
    private final Map<String, Long> bounties = new ConcurrentHashMap<>();
    /** Players already sent a /bounty this session, so re-entering view doesn't re-check them. */
    private final Set<String> checked = new HashSet<>();
    /** When each in-view player becomes due for a check (first sight + delay). */
    private final Map<String, Long> firstSeenAt = new HashMap<>();

    /** In-view players waiting for a bounty check, in order. */
    private final Deque<String> queue = new ArrayDeque<>();
    /**
     * Mirrors the contents of queue for membership checks; always changed together with it.
     */
    private final Set<String> queued = new HashSet<>();

    /** Earliest time the next /bounty may be sent. */
    private long nextSendAt = 0L;

    /** Whether bounty checking is currently paused — logs once per on/off streak. */
    private boolean pausedLogged = false;

    private final Random random = new Random();

    /** The most recently cached bounty for a player, or null if unknown. */
    public Long bountyFor(String username) {
        return bounties.get(username);
    }

    /** Clear a dead player's bounty. */
    public void clearBounty(String username) {
        if (username == null) return;
        // Afterwards bountyFor returns null, not 0; the player stays in checked, so no new /bounty
        // is sent this session.
        if (bounties.remove(username) != null) {
            WelvaLin.LOGGER.info("[Donut Utilities] Cleared bounty for {} (died — bounty is now 0)", username);
        }
    }

    /** Reset session-scoped bounty state (e.g. on disconnect). */
    public void resetSession() {
        bounties.clear();
        checked.clear();
        firstSeenAt.clear();
        queue.clear();
        queued.clear();
    }

    /** Called every client tick. No-op when the bounty option is off. */
    public void tick(class_310 client, boolean chatTpActive, boolean hereActive) {
        if (!ChatTpConfig.get().checkBounties) return;
        if (client.field_1724 == null || client.method_1562() == null || client.field_1687 == null) return;

        // Returns before any pruning, so state is left as it was while paused.
        String pauseReason = chatTpActive ? "ChatTP active" : hereActive ? "ChatTPHere active" : null;
        if (pauseReason != null) {
            if (!pausedLogged) {
                WelvaLin.LOGGER.info("[Donut Utilities] Bounty checks PAUSED ({})", pauseReason);
                pausedLogged = true;
            }
            return;
        }
        if (pausedLogged) {
            WelvaLin.LOGGER.info("[Donut Utilities] Bounty checks RESUMED");
            pausedLogged = false;
        }

        // Share the chat-command budget with the balance queue: don't send a
        // bounty check while balance /bal entries are queued or still awaiting a reply.
        if (!BalanceManager.get().chatQueueEmpty()) return;

        // Reached only when no /bal work is pending, so pruning, enqueuing and first-sight delays
        // all wait on the balance queue.
        long now = System.currentTimeMillis();
        Set<String> present = presentPlayers(client);
        // prune state for players who left view; bounty values are deliberately retained.
        firstSeenAt.keySet().retainAll(present);
        queue.removeIf(name -> !present.contains(name));
        queued.retainAll(present);
        // enqueue players who are due: first sight starts the delay, then each target is
        // queued once.
        for (String name : present) {
            // checked is never pruned, so each player gets at most one /bounty per session,
            // answered or not.
            if (checked.contains(name) || queued.contains(name)) continue;
            Long seen = firstSeenAt.get(name);
            if (seen == null) {
                firstSeenAt.put(name, now + NEW_PLAYER_DELAY_MS);
                continue;
            }
            if (now >= seen) {
                queue.addLast(name);
                queued.add(name);
            }
        }
        // send the next bounty check if the gap has elapsed and someone is still due.
        if (now >= nextSendAt) {
            String target = pollNextNeeded(present);
            if (target != null) {
                client.method_1562().method_45730("bounty " + target);
                SelfCommands.sent(SelfCommands.Kind.BOUNTY, target);
                // Marked on send, not on reply: an unanswered check is never retried.
                checked.add(target);
                nextSendAt = now + nextSendDelay();
                WelvaLin.LOGGER.info("[Donut Utilities] Sent /bounty {} (queue {})", target, queue.size());
            }
        }
    }

    /** Pop the next queue entry still in view that hasn't been checked yet. */
    private String pollNextNeeded(Set<String> present) {
        while (!queue.isEmpty()) {
            String name = queue.pollFirst();
            queued.remove(name);
            // Entries that left view or were already checked are dropped, not requeued.
            if (present.contains(name) && !checked.contains(name)) return name;
        }
        return null;
    }

    private long nextSendDelay() {
        // The upper bound of nextLong is exclusive, hence the +1.
        return SEND_INTERVAL_BASE_MS + random.nextLong(-SEND_INTERVAL_JITTER_MS, SEND_INTERVAL_JITTER_MS + 1);
    }

    /** Queryable usernames (Bedrock dot included) of every other player currently in view. */
    private Set<String> presentPlayers(class_310 client) {
        Set<String> present = new HashSet<>();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) continue;
            String name = player.method_7334().name();
            if (name != null && QUERYABLE_NAME.matcher(name).matches()) {
                present.add(name);
            }
        }
        return present;
    }

    /** Parse a /bounty reply and cache a positive bounty amount. */
    public void onMessage(class_2561 message) {
        // Replies are ignored while the option is off, even for a check sent before it was turned
        // off.
        if (!ChatTpConfig.get().checkBounties) return;
        String line = DonutMessages.strip(message.getString());

        Matcher bounty = DonutMessages.BOUNTY_REPLY.matcher(line);
        if (bounty.matches()) {
            String user = bounty.group(1);
            // Zero, negative or unparsable amounts leave any cached value in place rather than
            // overwriting it.
            long raw = BalanceManager.parseBalance(bounty.group(2));
            if (raw > 0) {
                bounties.put(user, raw);
                WelvaLin.LOGGER.info("[Donut Utilities] Cached bounty for {}: {} (= {})",
                        user, bounty.group(2), raw);
            }
        }
    }
}
