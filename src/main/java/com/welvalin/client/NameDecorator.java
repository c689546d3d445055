package com.welvalin.client;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3902;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Builds the decorated Text of a chat name / nametag: optional badges before the name and the
 * balance (plus Statistics Expander items) after it.
 *
 * Layout:
 *   LEAD        -> [TEAM] (teammates) or the totem pop count
 *   BOUNTY      -> "<amount> BOUNTY" in dark red before the name
 *   NAME        -> as the server rendered it
 *   BALANCE     -> " | <balance>" right after the name
 *   STATISTICS  -> " | ⚔ n | ✦ n | ☠ n | ⏱ h" each preceded by the gray " | "
 */
@Environment(EnvType.CLIENT)
public final class NameDecorator {
    private NameDecorator() {}

    /** Gray divider between badges, the name and each suffix item. */
    private static final String SEPARATOR = " | ";
    /** Strips Minecraft section-sign ({@code §x}) color codes — used to locate the player's name. */
    private static final Pattern SECTION = Pattern.compile("\u00A7.");

    // Unicode glyphs back the Statistics Expander suffix items (kills, shards, deaths, playtime).
    private static final String KILLS_SYMBOL = "\u2694 ";    // ⚔
    private static final String SHARDS_SYMBOL = "\u2726 ";   // ✦
    private static final String DEATHS_SYMBOL = "\u2620 ";   // ☠
    private static final String TIME_SYMBOL = "\u23F1 ";     // ⏱

    // Colors for the suffix items.
    private static final int KILLS_DARK_RED = 0xAA0000;
    private static final int SHARDS_PURPLE = 0xA503FC;
    private static final int DEATHS_ORANGE = 0xFC7703;
    private static final int TIME_YELLOW = 0xFFFF55;

    /** Solid dark red for the bounty badge. */
    private static final int BOUNTY_DARK_RED = 0xAA0000;

    /** Team label color. */
    private static final int TEAM_GREEN = 0x55FF55;

    /** Last balance badge rendered for each player, reused when a later lookup has no stats
     * snapshot. */
    private static final Map<String, class_2561> LAST_SUFFIX = new ConcurrentHashMap<>();

    /**
     * The chat line's text, decorated. Returns the original untouched unless Donut Utilities is
     * enabled for the current server. {@code username} may be null (auxiliary/system packets) ->
     * passes through.
     */
    public static class_2561 decorate(String username, UUID uuid, class_2561 original) {
        // Null name or text (auxiliary or system packets) and servers where the mod is off all
        // pass the original through unchanged.
        if (username == null || original == null || !DonutServerState.isEnabledForServer()) return original;
        // Lead marker: [TEAM] for teammates, else the totem pop count.
        class_2561 lead = TeamConfig.isTeammate(username)
                ? prefix(teamBadge())
                : prefix(totemGlyph(username, uuid));
        class_2561 bounty = prefix(bountyBadge(username));
        class_2561 suffix = balanceSuffix(username);
        if (lead == null && bounty == null && suffix == null) return original;      // common case: no allocation

        // Append order is the layout: lead, bounty, the server's own text, then the balance
        // suffix.
        class_5250 out = class_2561.method_43473();
        if (lead != null) out.method_10852(lead);
        if (bounty != null) out.method_10852(bounty);
        out.method_10852(original);
        if (suffix != null) out.method_10852(suffix);
        return out;
    }

    /**
     * The overhead nametag text, decorated: the tab-list rank prefix (when the name lacks it), a
     * leading [TEAM] for teammates and the balance suffix. Returns the original untouched unless
     * Donut Utilities is enabled for the current server.
     */
    public static class_2561 decorateOverheadName(String username, UUID uuid, class_2561 original) {
        if (username == null || original == null || !DonutServerState.isEnabledForServer()) return original;
        class_2561 rank = rankPrefix(uuid, username, original);
        // The rank goes directly before the name, so a teammate reads "[TEAM] | <rank><name> |
        // <balance>".
        class_2561 base = rank == null ? original
                : class_2561.method_43473().method_10852(rank).method_10852(original);
        class_2561 team = TeamConfig.isTeammate(username) ? prefix(teamBadge()) : null;
        class_2561 suffix = balanceSuffix(username);
        // Even with no team badge or suffix, this can be a new composite when a rank was
        // prepended.
        if (team == null && suffix == null) return base;

        class_5250 out = class_2561.method_43473();
        if (team != null) out.method_10852(team);
        out.method_10852(base);
        if (suffix != null) out.method_10852(suffix);
        return out;
    }

    /** The styled part of the player's tab-list name that precedes {@code username} (the rank), or
     * null when there is none or {@code original} already starts with it. The name is matched by its
     * last occurrence in the color-stripped tab text. */
    private static class_2561 rankPrefix(UUID sender, String username, class_2561 original) {
        if (sender == null || !DonutServerState.isEnabledForServer()) return null;
        class_310 client = class_310.method_1551();
        class_634 net = client.method_1562();
        if (net == null) return null;
        class_640 entry = net.method_2871(sender);
        if (entry == null) return null;
        class_2561 tab = entry.method_2971();
        if (tab == null) return null;
        // Colors are stripped so the index and the prefix length count visible characters only.
        // For example, "[ADMIN] Steve" with username "Steve" gives at = 8 and prefix "[ADMIN] ".
        String fullPlain = strip(tab.getString());
        int at = fullPlain.lastIndexOf(username);
        if (at <= 0) return null;                 // not found, or nothing precedes the name
        String prefixPlain = fullPlain.substring(0, at);
        // A prefix of only spaces is not treated as a rank.
        if (prefixPlain.isBlank()) return null;
        // The name already carries the prefix — don't double it.
        if (strip(original.getString()).startsWith(prefixPlain)) return null;
        return styledPrefix(tab, prefixPlain.length());
    }

    /** Rebuilds the first {@code length} chars of the plain text with their original styles — whole
     * spans while they fit, the straddled span cut mid-way, nothing after the boundary. */
    private static class_2561 styledPrefix(class_2561 text, int length) {
        class_5250 out = class_2561.method_43473();
        // A one-element array lets the lambda update the count it captures.
        int[] remaining = {length};
        text.method_27658((style, run) -> {
            // Returning a value ends the walk. An empty Optional moves on to the next styled run.
            if (remaining[0] <= 0) return Optional.of(class_3902.field_17274);
            // Runs are stripped too, so their lengths match the stripped offset from rankPrefix.
            String runPlain = strip(run);
            if (runPlain.isEmpty()) return Optional.empty();    // an empty span can't hold the boundary
            // Whole run, or its head when the boundary falls inside it.
            String take = runPlain.length() <= remaining[0] ? runPlain : runPlain.substring(0, remaining[0]);
            // For example, length 8 over runs "[ADMIN]" and " Steve" takes "[ADMIN]" (1 left),
            // then " ", then stops.
            remaining[0] -= take.length();
            out.method_10852(class_2561.method_43470(take).method_10862(style));
            return remaining[0] <= 0 ? Optional.of(class_3902.field_17274)
                    : Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /** The string with its §x codes stripped. */
    private static String strip(String s) {
        return SECTION.matcher(s).replaceAll("");
    }

    /** The line above {@code username}'s head: the totem pop count, then the bounty badge, joined by
     * one {@link #SEPARATOR} when both appear. Null when neither shows. */
    public static class_2561 aboveLine(String username, UUID uuid) {
        // Teammates get no totem count here either, because totemGlyph returns null for them.
        if (username == null || !DonutServerState.isEnabledForServer()) return null;
        class_2561 tc = totemGlyph(username, uuid);
        class_2561 bounty = bountyBadge(username);
        if (tc == null && bounty == null) return null;
        class_5250 out = class_2561.method_43473();
        if (tc != null) out.method_10852(tc);
        if (tc != null && bounty != null) out.method_10852(separator());
        if (bounty != null) out.method_10852(bounty);
        return out;
    }

    /** The totem pop count for {@code username}; null when the Totem Counter is off, they're a
     * teammate, or they haven't popped. */
    private static class_2561 totemGlyph(String username, UUID sender) {
        // Teammates never get a pop count. decorate shows [TEAM] in that slot instead.
        if (!ChatTpConfig.get().totemCounter || TeamConfig.isTeammate(username)) return null;
        int count = TotemCounter.get().count(sender);
        return count > 0 ? Icons.totemCount(count) : null;
    }

    /** The "<amount> BOUNTY" badge, or null when bounties are off or the player has none. */
    private static class_2561 bountyBadge(String username) {
        if (!ChatTpConfig.get().checkBounties) return null;
        Long bounty = BountyManager.get().bountyFor(username);
        // A missing, zero or negative bounty shows no badge.
        if (bounty != null && bounty > 0) {
            String formatted = BalanceManager.formatMoney(bounty);
            // If the amount cannot be formatted, the whole badge is dropped rather than shown
            // without a number.
            if (formatted == null) return null;
            return class_2561.method_43470(formatted + " BOUNTY").method_54663(BOUNTY_DARK_RED);
        }
        return null;
    }

    /** The pre-colored {@code [TEAM]} badge. */
    private static class_2561 teamBadge() {
        return class_2561.method_43470("[TEAM]").method_54663(TEAM_GREEN);
    }

    /** The badge followed by a {@link #separator()}; null when {@code badge} is null. */
    private static class_2561 prefix(class_2561 badge) {
        if (badge == null) return null;
        class_5250 p = class_2561.method_43473();
        p.method_10852(badge);
        p.method_10852(separator());
        return p;
    }

    /** The gray {@value #SEPARATOR}. */
    private static class_2561 separator() {
        return class_2561.method_43470(SEPARATOR).method_27692(class_124.field_1080);
    }

    /**
     * The Balance Badge suffix; {@code null} when off. Without a stats snapshot the last suffix built
     * for this player is reused (null if none).
     */
    private static class_2561 balanceSuffix(String username) {
        // When the badge is off, the cache is neither read nor cleared, so old suffixes return
        // when it is turned back on.
        if (!ChatTpConfig.get().displayPlayerBalance) return null;
        BalanceManager.Bal st = BalanceManager.get().statsFor(username);
        // Without a usable snapshot, the last suffix is reused, keyed by the exact username
        // string. Case variants are separate entries.
        if (st == null || st.display() == null || st.display().isEmpty()) {
            return LAST_SUFFIX.get(username);
        }
        class_2561 suffix = buildBalanceSuffix(st);
        // buildBalanceSuffix never returns null, which the concurrent map requires for a value.
        LAST_SUFFIX.put(username, suffix);
        return suffix;
    }

    private static class_2561 buildBalanceSuffix(BalanceManager.Bal st) {
        // " | <balance>" then, when expanded, " | ⚔ kills | ✦ shards | ☠ deaths | ⏱ playtime".
        class_5250 suffix = class_2561.method_43473();

        suffix.method_10852(separator());
        suffix.method_10852(class_2561.method_43470(st.display())
                .method_54663(BalanceManager.balanceColor(st.money())));

        // Statistics Expander items, only when extra stats are available.
        if (StatsExpander.expandAll() && st.hasExtra()) {
            suffix.method_10852(separator());
            suffix.method_10852(class_2561.method_43470(KILLS_SYMBOL + BalanceManager.formatCount(st.kills()))
                    .method_54663(KILLS_DARK_RED));
            suffix.method_10852(separator());
            suffix.method_10852(class_2561.method_43470(SHARDS_SYMBOL + BalanceManager.formatCount(st.shards()))
                    .method_54663(SHARDS_PURPLE));
            suffix.method_10852(separator());
            suffix.method_10852(class_2561.method_43470(DEATHS_SYMBOL + BalanceManager.formatCount(st.deaths()))
                    .method_54663(DEATHS_ORANGE));
            suffix.method_10852(separator());
            suffix.method_10852(class_2561.method_43470(TIME_SYMBOL + BalanceManager.formatPlaytime(st.playtimeMs()))
                    .method_54663(TIME_YELLOW));
        }
        return suffix;
    }
}
