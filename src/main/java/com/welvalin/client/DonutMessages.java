package com.welvalin.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DonutMessages {

    private DonutMessages() {}

    /**
     * This matches a section sign plus the one character after it, so each formatting code is
     * removed whole.
     */
    private static final Pattern SECTION_CODE = Pattern.compile("§.");

    // Chat replies to compare against when reading what a player-targeted command
    // did. All lowercase, because containsPhrase() lowercases the line first.
    public static final String NOT_ONLINE = "not online";
    public static final String IGNORED    = "ignored you";
    public static final String TPA_OFF    = "disabled tpa";
    // Lowercase: containsPhrase() compares against an already lowercased line, so the
    // lookup string must be lowercase or the match silently never fires.
    public static final String IN_COMBAT  = "in combat";
    public static final String CANNOT     = "cannot";
    public static final String NO_BOUNTY  = "not have a bounty";

    // Teleport-cache lookups fail with any of these replies; the value is the short
    // reason returned for it. Order sets the precedence in cacheErrorPhrase().
    private static final Map<String, String> CACHE_ERROR_PHRASES = new LinkedHashMap<>();
    static {
        // Insertion order is the precedence order, so a line containing more than one phrase
        // reports the first match here.
        CACHE_ERROR_PHRASES.put(NOT_ONLINE, "not online");
        CACHE_ERROR_PHRASES.put(IGNORED,    "ignored user");
        CACHE_ERROR_PHRASES.put(TPA_OFF,    "teleport requests off");
    }

    /** /bal reply: "X has $<amount>", with an optional space after "$" and an optional
     *  trailing period (the lazy \S+? leaves the period out of the amount). */
    public static final Pattern BAL_REPLY =
            Pattern.compile("^(\\.?\\w{1,16}) has \\$ ?\\S+?\\.?$");
    /** /bounty success: "X has a $<amount> Bounty", optionally ending in a period. */
    public static final Pattern BOUNTY_REPLY =
            Pattern.compile("^(\\.?\\w{1,16}) has a \\$ ?(\\S+?) Bounty\\.?$");

    public static String strip(String line) {
        // Trimming happens after stripping codes, so whitespace left behind by removed codes is
        // dropped too.
        return SECTION_CODE.matcher(line).replaceAll("").trim();
    }

    /** Null-safe check that the lowercased line contains phrase (phrase must be lowercase). */
    public static boolean containsPhrase(String stripped, String phrase) {
        // A null line never matches, so callers need no separate null check.
        return stripped != null && stripped.toLowerCase(Locale.ROOT).contains(phrase);
    }

    /** The short reason for a failed teleport-cache lookup, or null if the
     *  line isn't one of the known cache-lookup errors. */
    public static String cacheErrorPhrase(String stripped) {
        if (stripped == null) return null;
        String lower = stripped.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : CACHE_ERROR_PHRASES.entrySet()) {
            if (lower.contains(e.getKey())) return e.getValue();
        }
        return null;
    }

    public static boolean isCacheError(String stripped) {
        return cacheErrorPhrase(stripped) != null;
    }

    /** Any line mentioning combat. */
    public static boolean isInCombat(String stripped) {
        return containsPhrase(stripped, IN_COMBAT);
    }

    /** A combat line that also says "cannot" — the server denying us because of
     *  our own combat. Lines about other players' combat lack "cannot". */
    public static boolean isSelfInCombat(String stripped) {
        // Both phrases are required. A combat line without "cannot" does not count as our own
        // combat.
        return containsPhrase(stripped, IN_COMBAT) && containsPhrase(stripped, CANNOT);
    }

    public static boolean isBalReply(String stripped) {
        // matches() needs the whole line to fit, and a null argument is not allowed here.
        return BAL_REPLY.matcher(stripped).matches();
    }

    /** The no-bounty reply or a /bounty success line. */
    public static boolean isBountyLine(String stripped) {
        // The no-bounty reply is recognized anywhere in the line, while a success line must match
        // in full.
        return containsPhrase(stripped, NO_BOUNTY) || BOUNTY_REPLY.matcher(stripped).matches();
    }

    /** Username from a /bal success line, or null if not that line. */
    public static String balTarget(String stripped) {
        return group1(BAL_REPLY, stripped);
    }

    /** Target from a /bounty success line, or null (e.g. for the no-bounty reply). */
    public static String bountyTarget(String stripped) {
        return group1(BOUNTY_REPLY, stripped);
    }

    private static String group1(Pattern p, String stripped) {
        Matcher m = p.matcher(stripped);
        // matches() anchors to the whole line, so a partial match returns null.
        return m.matches() ? m.group(1) : null;
    }
}
