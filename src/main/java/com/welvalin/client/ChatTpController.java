package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_124;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5251;
import net.minecraft.class_746;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The tpa automation engine. Players seen in public chat are queued; while the
 * feature is active, a randomized 500–700ms cycle sends {@code /tpa <user>} to
 * the next queued player, reads the region and dimension from the response menu,
 * and then confirms the request, deactivates, or caches the player for a cooldown.
 * Taking damage, moving over 20 blocks from the activation point, or being in
 * combat disables the feature.
 */
@Environment(EnvType.CLIENT)
public class ChatTpController {

    // ChatTP only runs on versions before 1.21.6.
    public static final boolean UNAVAILABLE = !ChatTpVersion.isPre_1_21_6();
    public static final String UNAVAILABLE_MESSAGE = "ChatTP is currently unavailable due to DonutSMP region restrictions.";

    // Timing (milliseconds).
    private static final long CYCLE_INTERVAL_MIN_MS = 500;
    private static final long CYCLE_INTERVAL_MAX_MS = 700;
    /**
     * Applied after each /tpa and again after a Yes click.
     */
    private static final long MENU_WAIT_TIMEOUT_MS = 500;
    /**
     * A red reply within this window after confirming still counts; silence past it counts as
     * success.
     */
    private static final long TPA_OFF_WAIT_MS = 500;
    private static final long YES_CLICK_DELAY_MIN_MS = 10;
    private static final long YES_CLICK_DELAY_MAX_MS = 30;
    private static final long CLOSE_DELAY_MIN_MS = 350;
    private static final long CLOSE_DELAY_MAX_MS = 500;
    /**
     * The main buffer keeps a sender 12s; both lower tiers keep one 5s.
     */
    private static final long BUFFER_TTL_MS = 12_000;
    private static final long LOWER_PRIORITY_TTL_MS = 5_000;
    private static final long VERY_LOW_PRIORITY_TTL_MS = 5_000;
    /**
     * Measured from the last failure, not the first.
     */
    private static final long FAILED_ATTEMPTS_TTL_MS = 20 * 60_000;
    /**
     * The third consecutive unanswered attempt caches the player.
     */
    private static final int MAX_TPA_ATTEMPTS = 3;

    // Re-teleport: every Nth normal send, prefer re-teleporting a player seen in
    // an enabled region and dimension; also used whenever all normal queues are
    // empty. A 30s cooldown (started once the confirmed request went through)
    // keeps the same player from being re-requested instantly.
    private static final int RETELEPORT_EVERY = 5;
    private static final long RETELEPORT_COOLDOWN_MS = 30_000;

    /**
     * When full, the oldest valid player is evicted first.
     */
    private static final int MAX_VALID_PLAYERS = 500;

    private static final long NO_MESSAGES_TIMEOUT_MS = 10_000;
    private static final double MAX_MOVE_DISTANCE = 20;
    /**
     * The limit is compared with a squared distance, so no square root is needed.
     */
    private static final double MAX_MOVE_DISTANCE_SQ = MAX_MOVE_DISTANCE * MAX_MOVE_DISTANCE;

    // The first <...> bracket of a chat line holds the sender; the spoken text
    // follows it.
    private static final Pattern CHAT_PATTERN = Pattern.compile("<([^>]*)>");
    // Legacy § formatting codes.
    private static final Pattern SECTION_CODE = Pattern.compile("§.");
    /**
     * Matched as a prefix by cleanUsername, never against the whole string.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    // Message content that mentions duels or free-item drops.
    private static final Pattern DUEL_KEYWORDS = Pattern.compile("1v1|ffa");
    /**
     * The keywords match anywhere in the lowercased text, so "freedom" matches "free" and
     * "basement" matches "base".
     */
    private static final Pattern FREE_ITEM_KEYWORDS = Pattern.compile("loot|free|base");

    // Every region that can appear in the feather's metadata; only the configured
    // ones count as a match.
    private static final String[] ALL_REGIONS = {"NA West", "NA East", "EU Central", "EU West", "Asia", "Oceania"};

    // Red chat text (exact #FF5555), which is how the server renders the errors
    // that trigger caching — non-red instances are ignored.
    private static final int ERROR_COLOR_RGB = 0xFF5555;

    // The trapper warning is recognized by its dialog text; its Yes button by
    // its label.
    private static final String TRAPPER_DIALOG_TEXT = "Are you sure you want to teleport?";
    private static final String YES_BUTTON_LABEL = "Yes";
    private static final int MAX_WIDGET_DEPTH = 8;

    /** What the engine is doing in one phase of a tpa cycle. */
    @Environment(EnvType.CLIENT)
    private enum Phase {
        WAIT_NEXT_CYCLE,    // cooling down before the next send
        WAIT_MENU,          // /tpa sent, waiting for the response screen
        WAIT_TRAPPER_YES,   // trapper warning seen, waiting to click Yes
        WAIT_CLOSE,         // menu read, waiting to close the screen
        WAIT_CONFIRM,       // menu matched, waiting to click confirm
        WAIT_TPA_OFF        // confirm clicked, waiting for a possible error reply
    }

    // ---- Runtime state ---------------------------------------------------

    private boolean active = false;
    private Phase phase = Phase.WAIT_NEXT_CYCLE;

    private long nextCycleAt = 0;
    private long menuDeadline = 0;
    private long closeAt = 0;
    private long confirmAt = 0;
    private long tpaOffDeadline = 0;
    private long yesClickAt = 0;                 // when the trapper warning is clicked
    /**
     * Reset on every new /tpa.
     */
    private boolean trapperYesArmed = false;     // this cycle's warning was handled
    private String currentTarget = null;
    // Whether the current target was picked from the re-teleport list.
    private boolean currentIsReteleport = false;
    // A red server error phrase seen during the current attempt; it caches the
    // player immediately.
    private String pendingErrorPhrase = null;
    // A red "in combat" reply seen during the current attempt; it counts as a
    // failed attempt instead of caching.
    private String pendingSoftReason = null;
    // Region and dimension read from the current menu, recorded in the hard-cache ledger.
    private String currentReadRegion = null;
    private String currentReadDimension = null;

    /**
     * Reset only when a re-teleport target is actually chosen.
     */
    private int normalSendsSinceReteleport = 0;
    private long lastPublicMessageAt = 0;
    private boolean notifiedNoMessages = false;

    // Safety tracking: taking damage or moving too far from the activation
    // point disables the feature.
    private class_243 activationPos = null;
    /**
     * Baseline for the damage check; any lower reading disables ChatTP.
     */
    private float lastHealth = 0;

    // After a combat disable, the local player's own combat message is hidden
    // for a couple of seconds.
    private static final long SELF_COMBAT_HIDE_MS = 2_000;
    private volatile long selfCombatHideUntil = 0;

    // Queues keyed by username (insertion-ordered, oldest first).
    private final LinkedHashMap<String, Long> challengeBuffer = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> lowerPriorityQueue = new LinkedHashMap<>();
    // Holds senders whose message doesn't mention a teleport while
    // prioritize-tp-requests is on; read only after the other queues run out.
    private final LinkedHashMap<String, Long> veryLowPriorityQueue = new LinkedHashMap<>();
    // The cache: players skipped until their cooldown lapses.
    private final Map<String, Long> cached = new HashMap<>();
    // Consecutive failed attempts; reaching the limit moves the player to the
    // cache (records decay after 20 minutes).
    private final Map<String, Attempt> failedAttempts = new HashMap<>();

    // Observed region/dimension for players whose menu showed both, in insertion
    // order (oldest first). Feeds the re-teleport pick.
    private final LinkedHashMap<String, RegionDim> validPlayers = new LinkedHashMap<>();
    // validPlayers entries held out of selection until their re-teleport cooldown lapses.
    private final LinkedHashMap<String, Cooldown> reteleportCooldown = new LinkedHashMap<>();

    // Players pre-loaded into the cache from the hard-cache store for this session.
    private final Set<String> hardCached = new HashSet<>();

    private final Random random = new Random();

    /** A player's observed region and dimension. */
    @Environment(EnvType.CLIENT)
    private record RegionDim(String region, String dimension) {}

    /** An in-progress re-teleport cooldown for a player. */
    @Environment(EnvType.CLIENT)
    private record Cooldown(RegionDim regionDim, long readyAt) {}

    /** A player's consecutive-failure record (count plus time of last failure). */
    @Environment(EnvType.CLIENT)
    private record Attempt(int count, long lastFailure) {}

    // ---- Queries ---------------------------------------------------------

    public boolean isActive() {
        return active;
    }

    /** True while a sent /tpa is waiting for its menu or its confirmation reply. */
    public boolean isAwaitingServerReply() {
        return active && (phase == Phase.WAIT_MENU || phase == Phase.WAIT_TPA_OFF);
    }

    public List<String> queueSnapshot() {
        // Returns a copy, so callers never iterate or change the live map.
        return new ArrayList<>(challengeBuffer.keySet());
    }

    public List<String> lowerPriorityQueueSnapshot() {
        return new ArrayList<>(lowerPriorityQueue.keySet());
    }

    public List<String> veryLowPriorityQueueSnapshot() {
        return new ArrayList<>(veryLowPriorityQueue.keySet());
    }

    public List<String> cachedSnapshot() {
        return new ArrayList<>(cached.keySet());
    }

    /**
     * Valid players in an enabled region and dimension that are in no queue
     * and not cached — the candidates for a re-teleport.
     */
    public List<String> reteleportColumnSnapshot() {
        // Same filter and order as pickReteleportTarget, but before elapsed cooldowns are promoted
        // to the front.
        List<String> enabledRegions = ChatTpConfig.get().enabledRegions();
        List<String> enabledDims = ChatTpConfig.get().enabledDimensions();
        List<String> out = new ArrayList<>();
        for (var e : validPlayers.entrySet()) {
            RegionDim rd = e.getValue();
            if (enabledRegions.contains(rd.region()) && enabledDims.contains(rd.dimension())
                    && !queuedOrCached(e.getKey())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** True if the user is held by any queue or the cache. */
    private boolean queuedOrCached(String user) {
        // Unlike inAnyQueue, this also counts the cache.
        return challengeBuffer.containsKey(user) || lowerPriorityQueue.containsKey(user)
                || veryLowPriorityQueue.containsKey(user) || cached.containsKey(user);
    }

    // ---- Manual cache ----------------------------------------------------

    /**
     * Adds a player to the cooldown cache by hand. The player leaves every queue
     * and enters the cache with a fresh cooldown. Returns whether the name was a
     * valid, non-self username.
     */
    public boolean addToCacheManually(String rawUser) {
        // A null name is rejected without logging.
        if (rawUser == null) return false;
        String user = cleanUsername(rawUser);
        if (user == null || isSelf(user)) {
            WelvaLin.LOGGER.info("[Donut Utilities] Ignored manual cache request for invalid name \"{}\".", rawUser);
            return false;
        }
        // Read before the put so the log can tell a refresh from a new entry.
        boolean wasCached = cached.containsKey(user);
        // Removing from the queues keeps a player from being both queued and cached.
        dropFromQueues(user);
        // Fresh timestamp = fresh cooldown.
        cached.put(user, System.currentTimeMillis());
        DonutNotify.addedToCache(user);
        WelvaLin.LOGGER.info("[Donut Utilities] Manually cached {}{}.", user, wasCached ? " (cooldown refreshed)" : "");
        return true;
    }

    // ---- Lifecycle -------------------------------------------------------

    /** Toggles the engine on the key or command press. */
    public void toggle(class_310 client) {
        // Activation sets nextCycleAt to now, so the first /tpa goes out on the next tick with no
        // jitter. Deactivating through this path leaves any open screen and the per-attempt fields
        // untouched.
        active = !active;
        if (active) {
            phase = Phase.WAIT_NEXT_CYCLE;
            nextCycleAt = System.currentTimeMillis();
            // Start the no-public-chat clock, with a fresh warning, and record the position being
            // guarded.
            lastPublicMessageAt = System.currentTimeMillis();
            notifiedNoMessages = false;
            // With no player, the previous activation point and health baseline are kept.
            if (client.field_1724 != null) {
                activationPos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(),
                        client.field_1724.method_23321());
                // The baseline is taken now, so damage taken before activation never counts.
                lastHealth = client.field_1724.method_6032();
            }
            DonutNotify.statChecksPaused();
        }
        showStatus(client, active);
        WelvaLin.LOGGER.info("[Donut Utilities] {}", active ? "Activated" : "Deactivated");
    }

    /** Disables ChatTP because the local player died. */
    public void deactivateOnDeath(class_310 client) {
        if (!active) return;
        active = false;
        phase = Phase.WAIT_NEXT_CYCLE;
        closeScreen(client);
        showStatus(client, false);
        WelvaLin.LOGGER.info("[Donut Utilities] ChatTP disabled — player died.");
    }

    /** Quietly disables ChatTP when the player opens the settings menu. */
    public void disableForSettings(class_310 client) {
        // Unlike the death and safety paths, this does not close the current screen.
        if (!active) return;
        active = false;
        phase = Phase.WAIT_NEXT_CYCLE;
        showStatus(client, false);
        WelvaLin.LOGGER.info("[Donut Utilities] Deactivated (settings menu opened)");
    }

    /** Clears all queues — run when the connection changes. */
    public void resetSession() {
        // active and phase are not touched here; onDisconnect handles in-flight state.
        challengeBuffer.clear();
        lowerPriorityQueue.clear();
        veryLowPriorityQueue.clear();
        cached.clear();
        failedAttempts.clear();
        validPlayers.clear();
        reteleportCooldown.clear();
        hardCached.clear();
        normalSendsSinceReteleport = 0;
        notifiedNoMessages = false;

        // Restarting the clock keeps a reconnect from raising the no-chat warning at once.
        lastPublicMessageAt = System.currentTimeMillis();
        applyHardCache();
    }

    /**
     * Pre-loads cached players from the hard-cache store for the enabled regions
     * and dimensions. No-op when the hard-cache toggle is off.
     */
    public void applyHardCache() {
        // Remove whatever a previous load pre-seeded first.
        for (String user : hardCached) cached.remove(user);
        hardCached.clear();
        // Because the removal runs first, turning the toggle off also releases players an earlier
        // load cached.
        if (!ChatTpConfig.get().hardCache) {
            return;
        }

        List<String> qualifying = HardCacheStore.qualifyingPlayers(
                ChatTpConfig.get().enabledRegions(), ChatTpConfig.get().enabledDimensions());
        long now = System.currentTimeMillis();
        for (String user : qualifying) {
            if (isSelf(user)) continue;
            dropFromQueues(user);
            cached.put(user, now); // full cooldown from now
            hardCached.add(user);
        }
        if (!hardCached.isEmpty()) {
            WelvaLin.LOGGER.info("[Donut Utilities] Hard cache pre-shelved {} player(s): {}",
                    hardCached.size(), hardCached);
        }
    }

    /** Cleans up in-flight state when the connection drops. */
    public void onDisconnect() {
        // Queues and the cache are left to resetSession; this clears only per-attempt and safety
        // state.
        active = false;
        phase = Phase.WAIT_NEXT_CYCLE;
        currentTarget = null;
        currentIsReteleport = false;
        currentReadRegion = null;
        currentReadDimension = null;
        pendingErrorPhrase = null;
        pendingSoftReason = null;
        trapperYesArmed = false;
        nextCycleAt = 0;
        menuDeadline = 0;
        closeAt = 0;
        confirmAt = 0;
        tpaOffDeadline = 0;
        yesClickAt = 0;
        activationPos = null;
        lastHealth = 0;
        selfCombatHideUntil = 0;

    }

    // ---- Event handling --------------------------------------------------

    /** Parses incoming chat and queues pings from other players. */
    public void onMessage(class_2561 message) {
        // Pruning here lets a sender whose cache entry lapsed queue again on this very message.
        long now = System.currentTimeMillis();
        pruneExpired(now);

        // A red server line saying the local player is in combat disables ChatTP.
        String line = message.getString();
        // A line with no <name> bracket is treated as a server line. The combat check runs in
        // every phase, not only while a reply is awaited.
        if (active && parseSender(line) == null && DonutMessages.isSelfInCombat(DonutMessages.strip(line))
                && containsErrorColor(message)) {
            WelvaLin.LOGGER.info("[Donut Utilities] Local player in combat — disabling ChatTP.");
            disableForCombat(class_310.method_1551());
            return;
        }

        // Server reply lines feed the active cycle. A red "in combat" reply is
        // logged as a failed attempt; any other red error phrase caches the player.
        if (active && (phase == Phase.WAIT_MENU || phase == Phase.WAIT_TPA_OFF)
                && parseSender(line) == null) { // a server line, not player chat
            if (DonutMessages.isInCombat(DonutMessages.strip(line)) && containsErrorColor(message)) {
                pendingSoftReason = "combat";
                WelvaLin.LOGGER.info(
                        "[Donut Utilities] {} is in combat — will log a failed attempt.", currentTarget);
                return;
            }
            // The combat check comes first, so a red combat line never becomes a caching error
            // phrase.
            String phrase = redErrorPhrase(line, message);
            if (phrase != null) {
                pendingErrorPhrase = phrase;
                WelvaLin.LOGGER.info(
                        "[Donut Utilities] Server error while handling {}: \"{}\"", currentTarget, phrase);
                return;
            }
        }

        String sender = parseSender(line);
        if (sender == null) return;

        // Only player chat resets the silence clock. This is set before the self and cache checks,
        // so those senders count too.
        lastPublicMessageAt = now;

        if (isSelf(sender) || cached.containsKey(sender)) return;

        ChatTpConfig config = ChatTpConfig.get();

        // When prioritize-tp-requests is on, messages without a teleport mention go
        // to the very-low buffer. Queued entries are never demoted.
        if (config.prioritizeTpRequests && !mentionsTeleport(line)) {
            if (!inAnyQueue(sender)) veryLowPriorityQueue.put(sender, now);
            return;
        }

        // Queue by the preference filter: matching content goes to the main buffer;
        // a mismatch goes to the lower queue unless the preference is enforced.
        // Already-queued entries keep their place.
        if (isPreferred(line, config.teleportType)) {
            // Timestamps are set only on first queueing and never refreshed, so the TTL runs from
            // the first queued message.
            if (!challengeBuffer.containsKey(sender)) {
                challengeBuffer.put(sender, now);
                // A player matching the preference is promoted off the lower tiers.
                lowerPriorityQueue.remove(sender);
                veryLowPriorityQueue.remove(sender);
            }
        } else if (!config.preferenceEnforced
                && !challengeBuffer.containsKey(sender) && !lowerPriorityQueue.containsKey(sender)) {
            // Reached only when the preference isn't enforced; with it enforced, a mismatching
            // sender is queued nowhere.
            lowerPriorityQueue.put(sender, now);
            veryLowPriorityQueue.remove(sender);
        }
    }

    /** True if the spoken message mentions a teleport request ("tp" or "teleport"). */
    private static boolean mentionsTeleport(String line) {
        String content = spokenContent(line);
        if (content == null) return false;
        String cleaned = SECTION_CODE.matcher(content).replaceAll("").toLowerCase(Locale.ROOT);
        // These are plain substring tests, so "tp" inside words such as "output" also counts.
        return cleaned.contains("tp") || cleaned.contains("teleport");
    }

    /** Loose duel/free-item match over the content part of the message. */
    private static boolean isPreferred(String line, ChatTpConfig.TeleportType type) {
        if (type == ChatTpConfig.TeleportType.NO_PREFERENCE) return true;
        String content = spokenContent(line);
        if (content == null) return false;

        String cleaned = SECTION_CODE.matcher(content).replaceAll("").toLowerCase(Locale.ROOT);
        // Every type other than FREE_ITEMS uses the duel keywords.
        Pattern keywords = type == ChatTpConfig.TeleportType.FREE_ITEMS ? FREE_ITEM_KEYWORDS : DUEL_KEYWORDS;
        return keywords.matcher(cleaned).find();
    }

    private static boolean isSelf(String user) {
        return user.equalsIgnoreCase(class_310.method_1551().method_1548().method_1676());
    }

    // DonutSMP error text is only cache-worthy when the server prints it red
    // (#FF5555 exactly). Non-red instances are ignored.
    private static String redErrorPhrase(String plainLine, class_2561 message) {
        String stripped = DonutMessages.strip(plainLine);
        String phrase = DonutMessages.cacheErrorPhrase(stripped);
        if (phrase == null) return null;

        if (containsErrorColor(message)) return phrase;
        // Detected but not red: informational only, never a cache decision.
        WelvaLin.LOGGER.info(
                "[Donut Utilities] Error text \"{}\" seen but not in red (#FF5555) — ignoring.", stripped);
        return null;
    }

    /** True if any styled segment of the message carries the exact error red. */
    private static boolean containsErrorColor(class_2561 message) {
        // A null color means no explicit color, which is not red. Recursion into siblings means
        // one red segment marks the whole message.
        class_5251 color = message.method_10866().method_10973();
        if (color != null && color.method_27716() == ERROR_COLOR_RGB) return true;
        for (class_2561 sibling : message.method_10855()) {
            if (containsErrorColor(sibling)) return true;
        }
        return false;
    }

    // ---- Timer loop ------------------------------------------------------

    /**
     * Drives the cycle every client tick. Each phase waits on a wall-clock
     * deadline instead of counting ticks.
     */
    public void tick(class_310 client) {
        if (!active) return;
        // Safety checks are also skipped while no world or connection is present.
        if (client.field_1724 == null || client.method_1562() == null) return; // not in a world or connected

        // Safety runs first, so a disable stops any phase work this tick.
        if (checkSafety(client)) return;

        long now = System.currentTimeMillis();
        // Warn once when public chat has been silent for 10 seconds; does not disable ChatTP.
        if (!notifiedNoMessages && now - lastPublicMessageAt >= NO_MESSAGES_TIMEOUT_MS) {
            DonutNotify.noPublicMessages();
            notifiedNoMessages = true;
            WelvaLin.LOGGER.info("[Donut Utilities] No public chat for {}s — warned the player.",
                    NO_MESSAGES_TIMEOUT_MS / 1000);
        }

        switch (phase) {
            case WAIT_NEXT_CYCLE -> {
                if (now < nextCycleAt) return;

                // Drop expired entries and promote elapsed re-teleport cooldowns
                // before choosing the next target.
                pruneExpired(now);
                promoteReteleportCooldowns(now);

                String user = null;
                boolean reteleport = false;

                // Re-teleport: every Nth send, or whenever all normal queues are empty.
                boolean normalQueuesEmpty = challengeBuffer.isEmpty()
                        && lowerPriorityQueue.isEmpty()
                        && veryLowPriorityQueue.isEmpty();
                // After five normal sends the counter reads 5, so the sixth pick tries a
                // re-teleport first. If no candidate exists, the counter keeps rising and every
                // later cycle tries again.
                if (ChatTpConfig.get().reteleportValid
                        && (normalSendsSinceReteleport >= RETELEPORT_EVERY || normalQueuesEmpty)) {
                    user = pickReteleportTarget();
                    if (user != null) {
                        reteleport = true;
                        normalSendsSinceReteleport = 0;
                    }
                }

                if (user == null) {
                    user = firstOrNull(challengeBuffer);
                    if (user == null) {
                        user = firstOrNull(lowerPriorityQueue);
                    }
                    // Final tier: the prioritize-tp-requests buffer, oldest first.
                    if (user == null) {
                        user = firstOrNull(veryLowPriorityQueue);
                    }
                }
                // With nothing to send, no /tpa goes out and the next cycle is jittered as usual.
                if (user == null) {
                    scheduleNextCycle(now);
                    return;
                }

                currentTarget = user;
                currentIsReteleport = reteleport;
                // Re-teleports do not count toward the every-Nth rule.
                if (!reteleport) normalSendsSinceReteleport++; // advance only on a normal send.

                // Targets come only from cleanUsername, through the queues or validPlayers, so
                // only [A-Za-z0-9_] reaches this command.
                client.method_1562().method_45730("tpa " + user);
                WelvaLin.LOGGER.info("[Donut Utilities] Sent /tpa {}{}", user, reteleport ? " (reteleport)" : "");

                phase = Phase.WAIT_MENU;
                pendingErrorPhrase = null; // reset per-attempt error state
                pendingSoftReason = null;
                currentReadRegion = null;
                currentReadDimension = null;
                trapperYesArmed = false;
                menuDeadline = now + menuWaitMs();
            }

            case WAIT_MENU -> {
                // A readable menu wins over the warning and the deadline, and it is checked first
                // on every tick.
                String feather = readFeatherMetadata(client);
                if (feather != null) {
                    handleFeather(client, now, feather);
                    return;
                }
                // Nothing to read: the trapper warning screen may be in the
                // way. Click Yes after its delay, then keep waiting for the menu.
                if (driveTrapperDialog(client, now)) return;
                // The deadline is not checked while the warning handling owns the tick, so a
                // pending Yes click cannot time the attempt out.
                if (now < menuDeadline) return;
                handleNoMenu(client, now);
            }

            // The return value is ignored here; the handler moves the phase back to WAIT_MENU
            // itself.
            case WAIT_TRAPPER_YES -> driveTrapperDialog(client, now);

            case WAIT_CLOSE -> {
                if (now < closeAt) return;
                closeScreen(client);
                scheduleNextCycle(now);
            }

            case WAIT_CONFIRM -> {
                if (now < confirmAt) return;
                // confirmTeleport closes the screen when it finds the item.
                if (confirmTeleport(client)) {
                    WelvaLin.LOGGER.info("[Donut Utilities] Clicked confirm for {} — watching for tpa-off.", currentTarget);
                    // Reset the error state: only a phrase arriving after the
                    // click counts as a rejection.
                    pendingErrorPhrase = null;
                    pendingSoftReason = null;
                    phase = Phase.WAIT_TPA_OFF;
                    tpaOffDeadline = now + TPA_OFF_WAIT_MS;
                } else if (currentIsReteleport) {
                    WelvaLin.LOGGER.info("[Donut Utilities] No confirm pane for reteleport {} — skipping.", currentTarget);
                    scheduleNextCycle(now);
                } else {
                    // The menu had no confirm item: turn off.
                    WelvaLin.LOGGER.info("[Donut Utilities] No confirm button for {} — deactivating.", currentTarget);
                    // A normal target without a confirm item stops ChatTP and leaves the screen
                    // open.
                    active = false;
                    phase = Phase.WAIT_NEXT_CYCLE;
                    showStatus(client, false);
                }
            }

            case WAIT_TPA_OFF -> {
                // A red error after the click: the server rejected the request —
                // cache immediately.
                if (pendingErrorPhrase != null) {
                    WelvaLin.LOGGER.info(
                            "[Donut Utilities] {} rejected the request ({}) — caching.", currentTarget, pendingErrorPhrase);
                    cacheAndNotify(now, CacheReason.ERROR, pendingErrorPhrase);
                    scheduleNextCycle(now);
                } else if (pendingSoftReason != null) {
                    // A red "in combat" reply after the click logs a failed attempt.
                    handleNoMenu(client, now);
                } else if (now >= tpaOffDeadline) {
                    // A confirmed normal target was already dropped from the queues when its menu
                    // matched and is not cached, so its next chat message can queue it again.
                    if (currentIsReteleport) {
                        // Reteleport confirmed: a 30s cooldown before this
                        // player is eligible again.
                        startReteleportCooldown(currentTarget, now);
                        WelvaLin.LOGGER.info(
                                "[Donut Utilities] Reteleport request sent to {} — holding {}s before requeue.",
                                currentTarget, RETELEPORT_COOLDOWN_MS / 1000);
                    } else {
                        WelvaLin.LOGGER.info("[Donut Utilities] Confirmed teleport request to {} — continuing.", currentTarget);
                    }
                    scheduleNextCycle(now);
                }
            }
        }
    }

    // ---- Buffer / queue maintenance ---------------------------------------

    /** Drops entries older than their tier TTL, and records past the decay window. */
    private void pruneExpired(long now) {
        // Pruning uses a strict >, so an entry exactly 12,000ms old survives one more check.
        challengeBuffer.values().removeIf(ts -> now - ts > BUFFER_TTL_MS);
        lowerPriorityQueue.values().removeIf(ts -> now - ts > LOWER_PRIORITY_TTL_MS);
        veryLowPriorityQueue.values().removeIf(ts -> now - ts > VERY_LOW_PRIORITY_TTL_MS);
        long cacheTtl = ChatTpConfig.get().cacheCooldownMs();
        // The cache TTL is read from config on every prune, so changing it also applies to players
        // already cached.
        cached.values().removeIf(ts -> now - ts > cacheTtl);
        // Decay runs from the last failure: 20 × 60,000 = 1,200,000ms, and each new failure
        // restarts it.
        failedAttempts.values().removeIf(a -> now - a.lastFailure() > FAILED_ATTEMPTS_TTL_MS);
    }

    private static String firstOrNull(LinkedHashMap<String, Long> queue) {
        Iterator<String> it = queue.keySet().iterator();
        // LinkedHashMap key order is insertion order, so this is the oldest entry.
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Picks the re-teleport target: the first valid player in an enabled region
     * and an enabled dimension that is in no queue and not cached.
     */
    private String pickReteleportTarget() {
        // Players under cooldown need no check here, since startReteleportCooldown removed them
        // from validPlayers.
        List<String> enabledRegions = ChatTpConfig.get().enabledRegions();
        List<String> enabledDims = ChatTpConfig.get().enabledDimensions();
        for (var e : validPlayers.entrySet()) {
            RegionDim rd = e.getValue();
            if (enabledRegions.contains(rd.region()) && enabledDims.contains(rd.dimension())
                    && !queuedOrCached(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Records a player as valid, evicting the oldest entries at capacity. */
    private void recordValidPlayer(String user, String region, String dimension) {
        // Removing first moves a re-recorded player to the newest position, because put on an
        // existing key keeps its old place. The loop then evicts the oldest: adding a 501st player
        // drops the first one.
        validPlayers.remove(user);
        validPlayers.put(user, new RegionDim(region, dimension));
        while (validPlayers.size() > MAX_VALID_PLAYERS) {
            validPlayers.remove(validPlayers.keySet().iterator().next());
        }
    }

    /** Starts a 30s re-teleport cooldown, holding the player out of selection. */
    private void startReteleportCooldown(String user, long now) {
        // With no valid entry, no cooldown is started and the player is simply not a candidate
        // until a later menu records it again.
        RegionDim rd = validPlayers.remove(user);
        if (rd != null) {
            reteleportCooldown.remove(user);
            reteleportCooldown.put(user, new Cooldown(rd, now + RETELEPORT_COOLDOWN_MS));
        }
    }

    /**
     * Moves elapsed cooldowns back into the valid map. Promoted players are
     * placed at the front; the rest keep their relative order.
     */
    private void promoteReteleportCooldowns(long now) {
        // Promoted players go first, in the order their cooldowns were started, and the rest
        // follow in their old order. For example, with valid A, B and elapsed cooldowns for X then
        // Y, the result is X, Y, A, B. If a promoted player was re-recorded during its cooldown,
        // putIfAbsent keeps the cooldown's region and dimension.
        if (reteleportCooldown.isEmpty()) return;
        var rebuilt = new LinkedHashMap<String, RegionDim>();
        var it = reteleportCooldown.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (now >= e.getValue().readyAt()) {
                rebuilt.put(e.getKey(), e.getValue().regionDim());
                it.remove();
            }
        }
        if (rebuilt.isEmpty()) return;
        for (String user : rebuilt.keySet()) {
            WelvaLin.LOGGER.info("[Donut Utilities] Reteleport cooldown elapsed for {} — requeued at front.", user);
        }
        // The rest follows the promoted block in its original order.
        for (var e : validPlayers.entrySet()) rebuilt.putIfAbsent(e.getKey(), e.getValue());
        validPlayers.clear();
        validPlayers.putAll(rebuilt);
    }

    /** True if the user is waiting in any teleport queue. */
    private boolean inAnyQueue(String user) {
        return challengeBuffer.containsKey(user) || lowerPriorityQueue.containsKey(user)
                || veryLowPriorityQueue.containsKey(user);
    }

    /** Removes the user from every queue. */
    private void dropFromQueues(String user) {
        // Null is tolerated because currentTarget may be null.
        if (user != null) {
            challengeBuffer.remove(user);
            lowerPriorityQueue.remove(user);
            veryLowPriorityQueue.remove(user);
        }
    }

    // ---- Safety disables -------------------------------------------------

    /** Disables ChatTP on damage or on moving too far; returns whether it did. */
    private boolean checkSafety(class_310 client) {
        class_746 player = client.field_1724;
        // Any drop in health disables, even half a point; a rise just raises the baseline.
        float health = player.method_6032();
        if (health < lastHealth) {
            disableForSafety(client,
                    String.format(Locale.ROOT, "took damage (%.1f -> %.1f)", lastHealth, health));
            // Only the damage path sends this notification; the movement path only logs.
            DonutNotify.disabledOnDamage();
            return true;
        }
        lastHealth = health;
        // Compared with the squared limit: 20 blocks gives 400.
        if (activationPos != null && player.method_5707(activationPos) > MAX_MOVE_DISTANCE_SQ) {
            disableForSafety(client, "moved over 20 blocks from activation point");
            return true;
        }
        return false;
    }

    /** Disables ChatTP because the local player is in combat. */
    private void disableForCombat(class_310 client) {
        active = false;
        phase = Phase.WAIT_NEXT_CYCLE;
        selfCombatHideUntil = System.currentTimeMillis() + SELF_COMBAT_HIDE_MS;
        closeScreen(client);
        showStatus(client, false);
        DonutNotify.disabledInCombat();
    }

    /** True shortly after combat disabled ChatTP. */
    public boolean shouldHideSelfCombat() {
        // Checked without regard to active.
        return System.currentTimeMillis() < selfCombatHideUntil;
    }

    private void disableForSafety(class_310 client, String reason) {
        WelvaLin.LOGGER.info("[Donut Utilities] Safety disable — {}.", reason);
        active = false;
        phase = Phase.WAIT_NEXT_CYCLE;
        closeScreen(client);
        showStatus(client, false);
    }

    // ---- Screen handling -------------------------------------------------

    /** Reads the feather metadata and decides whether to confirm, disable or cache. */
    private void handleFeather(class_310 client, long now, String metadata) {
        failedAttempts.remove(currentTarget); // reachable again: forgive old strikes.

        String dimension = readDimension(client);
        // Every known region is read, not just enabled ones, so the hard-cache ledger and the
        // valid list keep a region even when it isn't enabled.
        String region = anyKnownRegion(metadata);
        // Record this player's region and dimension as a re-teleport candidate whenever
        // both are known.
        currentReadRegion = region;
        currentReadDimension = dimension;
        if (region != null && dimension != null) {
            recordValidPlayer(currentTarget, region, dimension);
        }

        // Dimension not enabled: cache and continue.
        if (dimension != null && !ChatTpConfig.get().enabledDimensions().contains(dimension)) {
            WelvaLin.LOGGER.info("[Donut Utilities] {} is in {} (dimension not enabled) — caching.", currentTarget, dimension);
            cacheAndNotify(now, CacheReason.DIMENSION, dimension);
            phase = Phase.WAIT_CLOSE;
            closeAt = now + nextCloseDelay();
            return;
        }

        // Match against the configured regions, not the full static list.
        String matched = matchedRegion(metadata);

        if (matched != null) {
            // A matched player leaves the queues but is not cached.
            dropFromQueues(currentTarget);
            // With auto-confirm off, ChatTP deactivates and leaves the menu open.
            if (!currentIsReteleport && !ChatTpConfig.get().tpAuto) {
                // Auto-confirm off: a fresh request is not confirmed — disable
                // without clicking. A reteleport is still confirmed below.
                WelvaLin.LOGGER.info("[Donut Utilities] Found '{}' for {} — deactivating. Feather: {}", matched, currentTarget, metadata.replace('\n', ' '));
                active = false;
                phase = Phase.WAIT_NEXT_CYCLE;
                showStatus(client, false);
            } else {
                WelvaLin.LOGGER.info("[Donut Utilities] Found '{}' for {}{} — confirming after delay.", matched, currentTarget, currentIsReteleport ? " (reteleport)" : "");
                phase = Phase.WAIT_CONFIRM;
                // The confirm click uses the same 350–500ms range as closing.
                confirmAt = now + nextCloseDelay();
            }
        } else {
            // A known but disabled region is reported by name; a missing one as "unknown region".
            String value = region != null ? region : "unknown region";
            if (region == null) {
                // Diagnostic: log the exact metadata so missed names can be mapped to a region.
                WelvaLin.LOGGER.info("[Donut Utilities] {} — unknown region; menu read exactly: {}", currentTarget, metadata);
            }
            cacheAndNotify(now, CacheReason.REGION, value);
            phase = Phase.WAIT_CLOSE;
            closeAt = now + nextCloseDelay();
        }
    }

    /** Why a request was cached; selects the user notification. */
    @Environment(EnvType.CLIENT)
    private enum CacheReason { REGION, DIMENSION, ERROR }

    /** Adds the current target to the cache, drops it from queues, notifies. */
    private void cacheAndNotify(long now, CacheReason reason, String value) {
        // With no target, nothing is cached or recorded.
        if (currentTarget == null) return;
        dropFromQueues(currentTarget);
        cached.put(currentTarget, now);
        // Record this menu read in the hard-cache ledger.
        HardCacheStore.record(currentTarget, currentReadRegion, currentReadDimension);
        // A player who errored is no longer a re-teleport candidate.
        if (reason == CacheReason.ERROR) validPlayers.remove(currentTarget);
        if (reason == CacheReason.ERROR) {
            DonutNotify.cachedForError(currentTarget, value);
        } else if (reason == CacheReason.DIMENSION) {
            DonutNotify.cachedForDimension(currentTarget, value);
        } else {
            DonutNotify.cachedForRegion(currentTarget, value);
        }
    }

    private long menuWaitMs() {
        return MENU_WAIT_TIMEOUT_MS;
    }

    private long nextCloseDelay() {
        // The bound of nextLong is exclusive, hence +1: 350 to 500ms inclusive.
        return random.nextLong(CLOSE_DELAY_MIN_MS, CLOSE_DELAY_MAX_MS + 1);
    }

    /** Called on screen render so the trapper warning is handled between ticks too. */
    public void onScreenRendered(class_310 client) {
        if (!active || client.field_1724 == null) return;
        if (phase == Phase.WAIT_MENU || phase == Phase.WAIT_TRAPPER_YES) {
            driveTrapperDialog(client, System.currentTimeMillis());
        }
    }

    /**
     * Handles the trapper warning dialog.
     * WAIT_MENU: detect the dialog and schedule the click after the Yes delay.
     * WAIT_TRAPPER_YES: once the delay elapsed, click Yes and return to
     * WAIT_MENU to wait for the menu that follows. Returns true while the
     * warning handling owns the tick.
     */
    private boolean driveTrapperDialog(class_310 client, long now) {
        if (phase == Phase.WAIT_MENU) {
            // trapperYesArmed stops a second warning in the same attempt from being clicked; it is
            // cleared only when the next /tpa is sent.
            if (!trapperYesArmed && findYesButton(client.field_1755) != null) {
                phase = Phase.WAIT_TRAPPER_YES;
                // 10 to 30ms inclusive.
                yesClickAt = now + random.nextLong(YES_CLICK_DELAY_MIN_MS, YES_CLICK_DELAY_MAX_MS + 1);
                WelvaLin.LOGGER.info("[Donut Utilities] Trapper warning for {} — clicking Yes in {}ms.",
                        currentTarget, yesClickAt - now);
                return true;
            }
            return false; // no dialog: caller keeps waiting for the menu
        }
        // WAIT_TRAPPER_YES: wait out the click delay, then click.
        if (now < yesClickAt) return true;
        class_339 yes = findYesButton(client.field_1755);
        // The phase and armed flag are set before the null check, so a dialog that vanished is not
        // looked for again in this attempt.
        phase = Phase.WAIT_MENU;
        trapperYesArmed = true;
        if (yes == null) {
            // The dialog closed during the delay: nothing left to click.
            WelvaLin.LOGGER.info("[Donut Utilities] Trapper warning for {} vanished before the click.", currentTarget);
            return false;
        }
        boolean pressed = clickYes(yes);
        // The menu wait restarts from the click, giving the menu a full 500ms after Yes.
        menuDeadline = now + menuWaitMs();
        WelvaLin.LOGGER.info("[Donut Utilities] Clicked Yes on the trapper warning for {} ({}) — waiting for the menu.",
                currentTarget, pressed ? "accepted" : "press rejected");
        return true;
    }

    /**
     * Finds the trapper warning's Yes button: a non-container screen with a
     * widget containing the warning text, and an active, visible button
     * labelled Yes.
     */
    private static class_339 findYesButton(class_437 screen) {
        // Container screens are ruled out, so the tpa menu itself is never taken for the warning.
        if (screen == null || screen instanceof class_465) return null;

        List<class_339> widgets = new ArrayList<>();
        collectWidgets(screen.method_25396(), widgets, 0);

        boolean isTrapperWarning = false;
        for (class_339 w : widgets) {
            if (DonutMessages.strip(w.method_25369().getString()).contains(TRAPPER_DIALOG_TEXT)) {
                isTrapperWarning = true;
                break;
            }
        }
        if (!isTrapperWarning) return null;

        for (class_339 w : widgets) {
            if (w instanceof class_4264 && w.field_22763 && w.field_22764
                    && DonutMessages.strip(w.method_25369().getString()).equalsIgnoreCase(YES_BUTTON_LABEL)) {
                return w;
            }
        }
        return null;
    }

    /** Depth-limited widget collection through nested layouts. */
    private static void collectWidgets(List<? extends class_364> elements, List<class_339> out, int depth) {
        // Levels 0 through 8 are visited, nine in all.
        if (depth > MAX_WIDGET_DEPTH) return;
        for (class_364 element : elements) {
            // An element can be both a widget and a parent, so both checks run.
            if (element instanceof class_339 b) out.add(b);
            if (element instanceof class_4069 parent) {
                collectWidgets(parent.method_25396(), out, depth + 1);
            }
        }
    }

    /** Clicks a button at its own centre. */
    private static boolean clickYes(class_339 yes) {
        // The click lands at the centre: x 100 with width 40 gives 120.
        double x = yes.method_46426() + yes.method_25368() / 2.0;
        double y = yes.method_46427() + yes.method_25364() / 2.0;
        // The result says whether the widget accepted the press; it is only logged.
        return yes.method_25402(new class_11909(x, y, new class_11910(0, 0)), false);
    }

    /**
     * Finds and left-clicks the confirm item in the open menu, then closes the
     * screen. Returns false when no container screen or confirm item is present.
     */
    private boolean confirmTeleport(class_310 client) {
        if (!(client.field_1755 instanceof class_465<?> screen)) return false;
        class_1703 handler = screen.method_17577();

        // Slots of the player's own inventory are skipped so carried items are never clicked.
        for (class_1735 slot : handler.field_7761) {
            if (client.field_1724 != null && slot.field_7871 == client.field_1724.method_31548()) continue;
            class_1799 stack = slot.method_7677();
            if (!stack.method_31574(class_1802.field_8581)) continue;

            if (client.field_1761 != null && client.field_1724 != null) {
                // The slot click needs both the interaction manager and the player, but the screen
                // is closed and true returned either way.
                client.field_1761.method_2906(handler.field_7763, slot.field_7874, 0, class_1713.field_7790, client.field_1724);
            }
            closeScreen(client);
            return true;
        }
        return false;
    }

    /**
     * The first enabled region whose name appears in the feather's metadata, or
     * null. A region that isn't enabled is not matched, so the player is cached.
     */
    private static String matchedRegion(String metadata) {
        for (String region : ChatTpConfig.get().enabledRegions()) {
            // The first enabled name found wins, in the configured list's order.
            if (metadata.contains(region)) return region;
        }
        return null;
    }

    /** Any known region present in the feather's metadata, or null. */
    private static String anyKnownRegion(String metadata) {
        for (String region : ALL_REGIONS) {
            if (metadata.contains(region)) return region;
        }
        return null;
    }

    /** Handles the case where no recognizable menu opened after /tpa. */
    private void handleNoMenu(class_310 client, long now) {
        // The target leaves the queues either way; unless cached, a later chat message can queue
        // it again.
        dropFromQueues(currentTarget);

        if (currentTarget != null) {
            if (pendingErrorPhrase != null) {
                // A red server error: cache immediately, no retry.
                WelvaLin.LOGGER.info(
                        "[Donut Utilities] Server rejected /tpa {} ({}) — caching immediately.",
                        currentTarget, pendingErrorPhrase);
                cacheAndNotify(now, CacheReason.ERROR, pendingErrorPhrase);
                failedAttempts.remove(currentTarget);
            } else {
                Attempt prev = failedAttempts.get(currentTarget);
                // Failures count 1, 2, 3, and the third caches the player. A menu read in between
                // clears the count.
                int failures = (prev == null ? 0 : prev.count()) + 1;
                failedAttempts.put(currentTarget, new Attempt(failures, now));
                String reason = (pendingSoftReason != null)
                        ? pendingSoftReason : "unknown response";

                if (failures >= MAX_TPA_ATTEMPTS) {
                    WelvaLin.LOGGER.info(
                            "[Donut Utilities] {} failed {} attempts (last: {}) — shelving.",
                            currentTarget, failures, reason);
                    // Caching as ERROR also removes the player from the re-teleport list.
                    cacheAndNotify(now, CacheReason.ERROR, "too many failed attempts");
                    failedAttempts.remove(currentTarget);
                } else {
                    DonutNotify.loggedAttempt(currentTarget, reason, failures, MAX_TPA_ATTEMPTS);
                    WelvaLin.LOGGER.info(
                            "[Donut Utilities] Logged {} for {} — attempt {}/{}.",
                            currentTarget, reason, failures, MAX_TPA_ATTEMPTS);
                }
            }
        }

        // Close whatever screen may still be open.
        closeScreen(client);
        scheduleNextCycle(now);
    }

    /**
     * Returns the feather's name and lore lines joined by newlines, or null if
     * no container screen with a feather is open. Player inventory slots are skipped.
     */
    private String readFeatherMetadata(class_310 client) {
        if (!(client.field_1755 instanceof class_465<?> screen)) return null;

        for (class_1735 slot : screen.method_17577().field_7761) {
            if (client.field_1724 != null && slot.field_7871 == client.field_1724.method_31548()) continue;
            class_1799 stack = slot.method_7677();
            if (!stack.method_31574(class_1802.field_8153)) continue;

            // The name comes first, then one lore line per row, joined by '\n'.
            StringBuilder lore = new StringBuilder(stack.method_7964().getString());
            class_9290 itemLore = stack.method_58694(class_9334.field_49632);
            if (itemLore != null) {
                for (class_2561 line : itemLore.comp_2400()) {
                    lore.append('\n').append(line.getString());
                }
            }
            return lore.toString();
        }
        return null;
    }

    /**
     * Reads the target's dimension from the item shown in the menu. Returns
     * Overworld/Nether/End, or null if none of the items is present.
     */
    private static String readDimension(class_310 client) {
        if (!(client.field_1755 instanceof class_465<?> screen)) return null;

        // The first marker item in slot order decides the dimension.
        for (class_1735 slot : screen.method_17577().field_7761) {
            if (client.field_1724 != null && slot.field_7871 == client.field_1724.method_31548()) continue;
            class_1799 stack = slot.method_7677();
            if (stack.method_31574(class_1802.field_8270)) return "Overworld";
            if (stack.method_31574(class_1802.field_8328)) return "Nether";
            if (stack.method_31574(class_1802.field_20399)) return "End";
        }
        return null;
    }

    private void closeScreen(class_310 client) {
        if (client.field_1755 != null) client.field_1755.method_25419();
    }

    private void scheduleNextCycle(long now) {
        phase = Phase.WAIT_NEXT_CYCLE;
        // The +1 makes 700 reachable: 500 to 700ms inclusive.
        nextCycleAt = now + random.nextLong(CYCLE_INTERVAL_MIN_MS, CYCLE_INTERVAL_MAX_MS + 1);
    }

    private void showStatus(class_310 client, boolean isActive) {
        // Streamer mode suppresses the status line entirely.
        if (client.field_1724 == null || ChatTpConfig.get().streamerMode) return;
        class_2561 text = class_2561.method_43470("ChatTP ")
                .method_10852(class_2561.method_43470(isActive ? "Active" : "Inactive")
                        .method_27692(isActive ? class_124.field_1060 : class_124.field_1061));
        client.field_1724.method_7353(text, true);
    }

    // ---- Message parsing -------------------------------------------------

    /**
     * Extracts the sender from a public chat line: the cleaned name in the first
     * "<...>" bracket, or null when the line has no bracket or no valid name.
     */
    static String parseSender(String line) {
        Matcher matcher = CHAT_PATTERN.matcher(line);
        // No bracket means no sender.
        if (!matcher.find()) return null;
        // Only the line's first bracket is the sender.
        return cleanUsername(matcher.group(1));
    }

    /** Everything after the first "<...>" bracket, or null when there is none. */
    static String spokenContent(String line) {
        Matcher matcher = CHAT_PATTERN.matcher(line);
        if (!matcher.find()) return null;
        // The text keeps whatever follows '>', including the leading space.
        return line.substring(matcher.end());
    }

    /**
     * Strips legacy formatting and leading non-name characters from a bracket's
     * content, then returns the leading username-shaped prefix, or null when there
     * is none.
     */
    static String cleanUsername(String bracketContent) {
        String inner = SECTION_CODE.matcher(bracketContent).replaceAll("");
        // "§c★Steve" becomes "★Steve" after the code strip, then "Steve" here.
        inner = inner.replaceFirst("^[^A-Za-z0-9_]+", ""); // drop leading icons
        Matcher name = USERNAME.matcher(inner);
        // lookingAt anchors only the start, so "Steve!" yields "Steve" and a 17-character name
        // yields its first 16. An empty remainder gives null.
        return name.lookingAt() ? name.group() : null;
    }
}
