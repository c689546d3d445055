/*
 * Builds colored chat lines that begin with a gray-bracketed orange "Donutils" tag and posts them
 * to the local player's chat, gated by config toggles. Each public notifier composes its message
 * from prefix(), name(), gray() and colored(), then hands it to one of four senders. sendChatTp
 * and sendHere each check their own toggle and then fall through to send, which checks the general
 * toggle before calling sendAlways. sendAlways drops the message under Streamer Mode or when no
 * player exists. Three notifiers keep static timestamps so repeated calls within a cooldown window
 * are dropped, and isOwnMessage lets other code recognize these lines by their plain-text prefix.
 */
package com.welvalin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * "[Donutils] ..." notification lines in chat. {@link #isOwnMessage} identifies them.
 */
@Environment(EnvType.CLIENT)
public final class DonutNotify {

    /**
     * Only static members exist, so the constructor is private and no instances are made.
     */
    private DonutNotify() {}

    private static final String NAME = "Donutils";
    /**
     * Must equal the plain text that prefix() flattens to ("[" + NAME + "] "); changing NAME or
     * the brackets there without updating this breaks isOwnMessage.
     */
    private static final String CHAT_PREFIX = "[Donutils] ";

    /** True if {@code stripped} is one of the "[Donutils] ..."-prefixed notifications. */
    public static boolean isOwnMessage(String stripped) {
        // Expects formatting-free text; the match is case-sensitive and anchored at the start, so
        // a line that merely contains the tag later does not count.
        return stripped.startsWith(CHAT_PREFIX);
    }

    /**
     * These are 24-bit RGB values with no alpha byte, as colored() passes them straight into the
     * text style.
     */
    public static final int ORANGE = 0xFFA500;
    public static final int GRAY = 0xAAAAAA;
    public static final int RED = 0xFF5555;
    public static final int GREEN = 0x55FF55;
    public static final int WHITE = 0xFFFFFF;
    public static final int USERNAME_BLUE = 0x38C1FC;
    /** Dark red for bounty notifications. */
    public static final int BOUNTY_DARK_RED = 0xAA0000;

    public static void cachedForRegion(String user, String region) {
        // Produces "[Donutils] <user> cached for region <region>", with the user in blue and the
        // region in white.
        sendChatTp(prefix().method_10852(name(user)).method_10852(gray(" cached for region ")).method_10852(colored(region, WHITE)));
    }

    public static void cachedForDimension(String user, String dimension) {
        sendChatTp(prefix().method_10852(name(user)).method_10852(gray(" cached for dimension ")).method_10852(colored(dimension, WHITE)));
    }

    public static void cachedForError(String user, String errorPhrase) {
        sendChatTp(prefix().method_10852(name(user)).method_10852(gray(" cached for error ")).method_10852(colored(errorPhrase, RED)));
    }

    public static void loggedAttempt(String user, String reason, int count, int max) {
        // With count 2 and max 5, the line ends in a gray " (2/5)".
        sendChatTp(prefix().method_10852(name(user)).method_10852(gray(" logged for "))
                .method_10852(colored(reason, WHITE)).method_10852(gray(" (" + count + "/" + max + ")")));
    }

    public static void addedToCache(String user) {
        sendChatTp(prefix().method_10852(name(user)).method_10852(gray(" added to cache")));
    }

    public static void sentMessage(String message) {
        // Routed through sendHere, so the Here toggle silences it rather than the ChatTP toggle.
        sendHere(prefix().method_10852(gray("Sent message ")).method_10852(colored(message, WHITE)));
    }

    /** Announces which of the enabled balance/bounty checks are paused; silent when none apply. */
    public static void statChecksPaused() {
        boolean bounty = ChatTpConfig.get().checkBounties;
        // Balance is reported only when its display is enabled and DonutApi is not usable.
        boolean balance = ChatTpConfig.get().displayPlayerBalance && !DonutApi.isUsable();
        if (!bounty && !balance) return;
        // With both flags true this reads "balance & bounty checks"; with only bounty true,
        // "bounty checks".
        String what = balance && bounty ? "balance & bounty checks" : balance ? "balance checks" : "bounty checks";
        send(prefix().method_10852(gray("Paused ")).method_10852(colored(what, WHITE))
                .method_10852(gray(" while active (to avoid chat spam).")));
    }

    public static void disabledInCombat() {
        // Combat and damage notices go through sendChatTp, so turning off ChatTP notifications
        // hides them.
        sendChatTp(prefix().method_10852(colored("ChatTP disabled — you cannot do this while in combat.", RED)));
    }

    public static void disabledOnDamage() {
        sendChatTp(prefix().method_10852(colored("ChatTP disabled — you took damage.", RED)));
    }

    public static void rtpSent() {
        send(prefix().method_10852(gray("RTP request sent")));
    }

    public static void settingsSaved() {
        send(prefix().method_10852(gray("Settings saved")));
    }

    /** Team-populate notifications. {@code what} names the chosen list. */
    public static void teamPopulateStarted(String what) {
        send(prefix().method_10852(gray("Reading your friend list — adding all ")).method_10852(colored(what, WHITE)).method_10852(gray("…")));
    }

    public static void teamPopulated(int added, int already, int skipped, String what, boolean full) {
        // The appends below extend this same message in place, so no reassignment is needed for
        // the optional parts.
        class_5250 message = prefix().method_10852(gray("Team: added "))
                .method_10852(colored(Integer.toString(added), GREEN)).method_10852(gray(" of your " + what));
        // With added 3, already 0, skipped 2 and full false, the message reads "Team: added 3 of
        // your <what>, skipped 2 (name hidden by DonutSMP)".
        if (already > 0) message.method_10852(gray(", already on the team ")).method_10852(colored(Integer.toString(already), WHITE));
        if (skipped > 0) message.method_10852(gray(", skipped ")).method_10852(colored(skipped + " (name hidden by DonutSMP)", RED));
        if (full) message.method_10852(gray(", roster full at ")).method_10852(colored(Integer.toString(TeamConfig.MAX_MEMBERS), RED));
        send(message);
    }

    public static void teamPopulateFailed(String reason) {
        send(prefix().method_10852(gray("Could not add your friends — ")).method_10852(colored(reason, RED)));
    }

    /** Public chat lines were not seen — public chat may be off, or we're lagging. */
    public static void noPublicMessages() {
        sendChatTp(prefix()
                .method_10852(colored("Public messages not found; you may be lagging, or have public chat turned off.",
                        RED)));
    }

    public static void publicChatHidden() {
        send(prefix().method_10852(gray("Public chat hidden.")));
    }

    /** ChatTP is locked out by region restrictions. Rate-limited and shown regardless of notification toggles. */
    public static void chatTpUnavailable() {
        long now = System.currentTimeMillis();
        // The first call always passes because the stored time starts at 0; a call inside the
        // window is dropped and does not restart it.
        if (now - lastUnavailableNoticeAt < UNAVAILABLE_NOTICE_COOLDOWN_MS) return;
        // The timestamp is stored before sendAlways runs, so a notice dropped by Streamer Mode
        // still starts the 5-second window.
        lastUnavailableNoticeAt = now;
        sendAlways(prefix().method_10852(colored(ChatTpController.UNAVAILABLE_MESSAGE, RED)));
    }

    /**
     * Holds the time, in epoch milliseconds, of the last shown API-key notice; it is compared
     * against the 15-second window.
     */
    private static long lastExpandNoticeAt = 0;
    private static final long EXPAND_NOTICE_COOLDOWN_MS = 15_000L;

    private static long lastUnavailableNoticeAt = 0;
    private static final long UNAVAILABLE_NOTICE_COOLDOWN_MS = 5_000L;

    /** Expanded stats need a DonutSMP API key. Rate-limited so close-together calls don't spam. */
    public static void expandNeedsApiKey() {
        long now = System.currentTimeMillis();
        if (now - lastExpandNoticeAt < EXPAND_NOTICE_COOLDOWN_MS) return;
        lastExpandNoticeAt = now;
        send(prefix().method_10852(gray("Expanded stats (kills / shards / deaths / playtime) need a DonutSMP "))
                .method_10852(colored("API key", WHITE)).method_10852(gray(" — set one in settings.")));
    }

    // Mod errors are shown as one short line, rate-limited so a burst shows a single line instead of spamming.
    private static long lastErrorAt = 0;
    /**
     * A single window covers all errors, so a different error arriving within 10 seconds of a
     * shown one is dropped.
     */
    private static final long ERROR_NOTIFY_COOLDOWN_MS = 10_000L;
    private static final int ERROR_MAX_LEN = 96;

    public static void error(String err) {
        long now = System.currentTimeMillis();
        if (now - lastErrorAt < ERROR_NOTIFY_COOLDOWN_MS) return;
        lastErrorAt = now;
        // A null or whitespace-only error is shown as "unknown".
        String text = (err == null || err.isBlank()) ? "unknown" : err;
        // A 120-character error keeps its first 96 characters plus "…".
        if (text.length() > ERROR_MAX_LEN) text = text.substring(0, ERROR_MAX_LEN) + "…";
        send(prefix().method_10852(gray("Mod encountered error: ")).method_10852(colored(text, RED)));
    }

    /** General notifications — silenced when "General notifications" is off. */
    private static void send(class_5250 message) {
        // Every toggle-gated path ends here, so turning off general notifications silences send,
        // sendChatTp and sendHere alike.
        if (!ChatTpConfig.get().generalNotifications) return;
        sendAlways(message);
    }

    /** ChatTP-attempt notifications — need both the ChatTP and the general notification toggles on. */
    private static void sendChatTp(class_5250 message) {
        if (!ChatTpConfig.get().chatTpNotifications) return;
        send(message);
    }

    /** ChatTP-here notifications — need both the Here and the general notification toggles on. */
    private static void sendHere(class_5250 message) {
        if (!ChatTpHereConfig.get().hereNotifications) return;
        send(message);
    }

    /** Not tied to notification toggles. No-op without a player; skipped under Streamer Mode. */
    private static void sendAlways(class_5250 message) {
        // Streamer Mode is checked first, so even the rate-limited unavailable notice is hidden
        // there.
        if (ChatTpConfig.get().streamerMode) return;
        class_310 client = class_310.method_1551();
        // Both the client and its player must exist; before a world loads, the message is silently
        // lost rather than queued.
        if (client == null || client.field_1724 == null) return;
        client.field_1724.method_7353(message, false);
    }

    private static class_5250 prefix() {
        // Starts from an empty component and appends three styled pieces, so only the name is
        // orange while the brackets stay gray.
        return class_2561.method_43473()
                .method_10852(gray("["))
                .method_10852(colored(NAME, ORANGE))
                .method_10852(gray("] "));
    }

    private static class_5250 name(String user) {
        return colored(user, USERNAME_BLUE);
    }

    private static class_5250 gray(String s) {
        return colored(s, GRAY);
    }

    private static class_5250 colored(String s, int rgb) {
        // Builds a literal component styled with the given RGB color; every piece of every
        // notification goes through here.
        return class_2561.method_43470(s).method_54663(rgb);
    }
}
