package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3902;
import net.minecraft.class_5250;
import net.minecraft.class_640;

/**
 * Recolours incoming chat lines. The mod adds no colour of its own except for
 * player names, which are coloured so they stand out clearly:
 * <ul>
 *   <li>Player names: <b>green</b> for the local player and known teammates,
 *       <b>light blue</b> for everyone else.</li>
 *   <li>Other text: the base colour (gray in the chat box, white in the history
 *       screen), except noted details &mdash; e.g. a payment or delivery amount
 *       &mdash; which are <b>light green</b> for emphasis.</li>
 * </ul>
 * Each handled message line is rebuilt: name tokens get their name colour,
 * plain text the base colour.
 *
 * <p>Public chat (a {@code <Nick> message} line) gets its nickname coloured
 * the same way, but only when {@link ChatTpConfig#cleanChatbox} and
 * {@link ChatTpConfig#displayPublicChat} are on.</p>
 *
 * <p>Death messages are recognised against the templates in
 * {@code death_templates.json}: every token matching a known player name is
 * coloured as a player. On the chat-box path a match also resets the victim's
 * totem count and bounty.</p>
 */
@Environment(EnvType.CLIENT)
public final class ChatRecolor {

    /** GREEN (local player, known teammates), LIGHT_BLUE (everyone else), LIGHT_GREEN (amounts); GRAY / WHITE base text. */
    private static final int GREEN       = 0x55FF55;
    private static final int GRAY        = 0xAAAAAA;
    private static final int WHITE       = 0xFFFFFF;
    private static final int LIGHT_GREEN = 0x00FC88;
    private static final int LIGHT_BLUE  = 0x38C1FC;
    private ChatRecolor() {}                        // utility class

    /** Strips §x colour codes before matching, so coloured names still resolve. */
    private static final Pattern SECTION = Pattern.compile("§.");

    /** A Minecraft nickname token: letters/digits/underscore, optional {@code .} prefix. */
    private static final String NAME = "(\\.?[A-Za-z0-9_]{1,16})";
    /**
     * Same shape as NAME but ungrouped, for find() scans. A run longer than 16 characters is
     * split: a 21-character word yields a 16-character token, then a 5-character one.
     */
    private static final Pattern TOKEN = Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");

    /**
     * Group 3 takes everything after "$" and one optional space to the end of the line. Group 2
     * may be the literal "you", which recolor handles separately.
     */
    private static final Pattern PAY              = Pattern.compile("^" + NAME + " paid " + NAME + " \\$ ?(.+)$");
    /**
     * Group 2 keeps any trailing text after "request" so it can be re-emitted in the base colour.
     */
    private static final Pattern TPA_HERE         = Pattern.compile("^" + NAME + " sent you a teleport here request(.*)$");
    private static final Pattern TPA              = Pattern.compile("^" + NAME + " sent you a teleport request(.*)$");
    /**
     * Amount must start with a digit and may carry commas, dots and one k/m/b suffix, e.g.
     * "1,250.5k". Group 3 is the rest of the line.
     */
    private static final Pattern DELIVERED        = Pattern.compile("^" + NAME + " delivered you ([0-9][0-9,.]*[kKmMbB]?) (.+)$");

    /** A public-chat line: {@code <...nickname...> message}, optional leading whitespace. */
    private static final Pattern PUBLIC_CHAT = Pattern.compile("^\\s*(<[^>]*?)" + NAME + "([^>]*>.*)$", Pattern.DOTALL);

    /** Death-message patterns built from {@code death_templates.json}. */
    private static volatile List<Pattern> deathPatterns = List.of();

    /** Loads the death templates; each distinct detector regex is kept once. */
    public static void load() {
        try (InputStream in = WelvaLin.class.getResourceAsStream("/assets/donut_utilities/death_templates.json")) {
            if (in == null) {
                WelvaLin.LOGGER.warn("[Donut Utilities] death_templates.json missing — death recolour disabled");
                return;
            }
            // A JSON null here makes the loop throw; the catch below then leaves the previous
            // patterns in place.
            String[] templates = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), String[].class);
            Set<String> seen = new HashSet<>();
            List<Pattern> compiled = new ArrayList<>();
            for (String template : templates) {
                String regex = buildDetector(template);
                // Templates that differ only in placeholder numbers produce the same regex. For
                // example, "%1$s fell" and "%2$s fell" both become one detector.
                if (seen.add(regex)) compiled.add(Pattern.compile(regex));
            }
            // Assigned only after every template compiled, so a bad template leaves the earlier
            // list untouched.
            deathPatterns = compiled;
            WelvaLin.LOGGER.info("[Donut Utilities] Loaded {} death-message templates for recolouring", compiled.size());
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to load death templates — recolour disabled", e);
        }
    }

    /** Turns a {@code %N$s}-style template into a regex detector. */
    private static String buildDetector(String template) {
        // Limit -1 keeps trailing empty parts. "%1$s was slain by %2$s" splits into ["", " was
        // slain by ", ""], so the final placeholder still gets its own wildcard.
        String[] parts = template.split("%\\d+\\$s", -1);
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < parts.length; i++) {
            // Quoted so template text containing regex metacharacters matches literally.
            sb.append(Pattern.quote(parts[i]));
            // Each placeholder must match at least one character, and does so lazily.
            if (i < parts.length - 1) sb.append("(?:.+?)");
        }
        return sb.append("$").toString();
    }

    /**
     * Recolours a chat-box line. Public chat gets only its nickname coloured,
     * and only while {@link ChatTpConfig#cleanChatbox} is on. Other lines get
     * their player-name tokens coloured on a gray base.
     * @return the recoloured text, or {@code null} to leave the line as-is.
     */
    public static class_2561 recolor(class_2561 original) {
        boolean clean = ChatTpConfig.get().cleanChatbox;
        if (clean) {
            // Tried first because the general path below returns null for any line starting with
            // "<".
            class_2561 publicChat = recolorPublicChat(original);
            if (publicChat != null) return publicChat;
        }
        // Side effects always run on the chat-box path. The visual rebuild depends on
        // cleanChatbox, so with it off only the death reset happens.
        return recolor(original, GRAY, true, clean);
    }

    /**
     * Recolours the nickname token of a public-chat line ({@code <Nick>},
     * {@code <Nick| Title>}, …): green for the local player or a known
     * teammate, light blue for everyone else.
     * The line is rebuilt <b>per styled segment</b>, so any brackets,
     * {@code |}, spacing and the message keep their exact original style and
     * colour &mdash; only the nickname letters are recoloured. Returns
     * {@code null} (line left as-is) when the setting is off or it isn't a
     * public-chat line.
     */
    private static class_2561 recolorPublicChat(class_2561 original) {
        if (original == null || !ChatTpConfig.get().displayPublicChat) return null;

        String raw = original.getString();

        // Style-stripped length + a map back to raw-string indices.
        int[] map = new int[raw.length()];
        // The stripped text is never longer than raw, so raw.length() entries always suffice.
        // Example: "§aSteve" gives "Steve" with map [2,3,4,5,6].
        String stripped = stripSectionCodes(raw, map);

        Matcher m = PUBLIC_CHAT.matcher(stripped);
        if (!m.matches()) return null;

        // Nickname span in raw-string indices (map has stripped.length() entries).
        int nameStart = map[m.start(2)];
        // Uses the last name character + 1 rather than map[m.end(2)]. end(2) can equal
        // stripped.length(), which has no recorded entry.
        int nameEnd   = map[m.end(2) - 1] + 1;

        // Segments are copied per styled run, so styles/colours survive exactly;
        // only the nickname is replaced with a freshly-coloured (plain) word.
        return class_2561.method_43473()
                .method_10852(styledSubstring(original, 0, nameStart))
                .method_10852(coloredName(m.group(2)))
                .method_10852(styledSubstring(original, nameEnd, raw.length()));
    }

    /** Builds {@code raw} with §x colour codes removed, recording for each kept char its
     *  index in {@code raw} (callers size {@code map} to {@code raw.length()}). */
    private static String stripSectionCodes(String raw, int[] map) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            // A lone § as the very last character is kept as an ordinary character.
            if (raw.charAt(i) == '§' && i + 1 < raw.length()) { i++; continue; } // drop § + code character
            map[out.length()] = i;
            out.append(raw.charAt(i));
        }
        return out.toString();
    }

    /**
     * Copies the {@code [from, to)} character range of a (possibly multi-styled)
     * text into a new tree, walking each styled segment so the original
     * style of every character is preserved verbatim — no colouring is forced onto
     * the surrounding brackets / message.
     */
    private static class_2561 styledSubstring(class_2561 text, int from, int to) {
        // An empty or inverted range yields an empty result without walking the text.
        if (from >= to) return class_2561.method_43473();
        class_5250 out = class_2561.method_43473();
        // A one-element array, because the lambda cannot reassign a captured local.
        int[] pos = {0};                // mutable index across the traversal
        text.method_27658((style, run) -> {
            int runStart = pos[0];
            int runEnd = runStart + run.length();
            pos[0] = runEnd;
            int segStart = Math.max(runStart, from);
            int segEnd   = Math.min(runEnd, to);
            if (segStart < segEnd)
                out.method_10852(class_2561.method_43470(run.substring(segStart - runStart, segEnd - runStart)).method_10862(style));
            // A present Optional stops the walk once the run reaching `to` has been copied. Later
            // runs are never visited.
            return runEnd >= to ? Optional.of(class_3902.field_17274) : Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /**
     * Recolours a chat-<b>history-screen</b> line: plain text white with only
     * player-name tokens coloured. Death messages get their player names
     * coloured too, but no totem/bounty side-effects are triggered.
     * Returns {@code null} (line left as-is) when {@link ChatTpConfig#cleanChatbox}
     * is off.
     */
    public static class_2561 recolorScreen(class_2561 original) {
        if (!ChatTpConfig.get().cleanChatbox) return null;
        // White base and no side effects, so replaying history never resets totems or bounties
        // twice.
        return recolor(original, WHITE, false, true);
    }

    /**
     * @param recolorVisually colour the line (pay / delivery / tp / death / name
     *                        tokens). {@code false} leaves the text untouched
     *                        but still runs the death handler (used for the
     *                        chat-box path while {@link ChatTpConfig#cleanChatbox} is off).
     * @param applySideEffects run the death handler's totem/bounty reset &amp; recovery
     *                        (chat-box only &mdash; never for history-screen replays).
     */
    private static class_2561 recolor(class_2561 original, int base, boolean applySideEffects, boolean recolorVisually) {
        if (original == null) return null;
        // Matching runs on code-free, trimmed text. Styles of the original are not carried into
        // the rebuilt line.
        String line = SECTION.matcher(original.getString()).replaceAll("").trim();
        if (line.isEmpty() || line.startsWith("<")) return null;       // chat lines: leave untouched

        // The death text is still built here but discarded; only the reset side effects matter.
        if (!recolorVisually) {
            // Visual recolouring off — still recognise + reset on death, but leave
            // the text as-is.
            recolorDeath(line, base, applySideEffects);
            return null;
        }

        Matcher m;
        if ((m = PAY.matcher(line)).matches()) {
            // Only the "you" form highlights the amount. Between two other players, both names are
            // coloured and the amount stays in the base colour.
            if (m.group(2).equalsIgnoreCase("you"))
                return class_2561.method_43473().method_10852(coloredName(m.group(1)))
                        .method_10852(plain(" paid you $ ", base))
                        .method_10852(class_2561.method_43470(m.group(3)).method_54663(LIGHT_GREEN));
            return class_2561.method_43473().method_10852(coloredName(m.group(1))).method_10852(plain(" paid ", base))
                    .method_10852(coloredName(m.group(2))).method_10852(plain(" $ " + m.group(3), base));
        }

        if ((m = TPA_HERE.matcher(line)).matches())
            return class_2561.method_43473().method_10852(coloredName(m.group(1))).method_10852(plain(" sent you a teleport here request" + m.group(2), base));
        if ((m = TPA.matcher(line)).matches())
            return class_2561.method_43473().method_10852(coloredName(m.group(1))).method_10852(plain(" sent you a teleport request" + m.group(2), base));

        if ((m = DELIVERED.matcher(line)).matches())
            return class_2561.method_43473().method_10852(coloredName(m.group(1))).method_10852(plain(" delivered you ", base))
                    .method_10852(class_2561.method_43470(m.group(2)).method_54663(LIGHT_GREEN))
                    .method_10852(plain(" " + m.group(3), base));

        // Anything else is only coloured when it is a recognised player death.
        return recolorDeath(line, base, applySideEffects);
    }

    /** Recolours a recognised death message; on a recognised death, also resets the victim's totem count/bounty (chat-box path only). */
    private static class_2561 recolorDeath(String line, int base, boolean applySideEffects) {
        boolean isDeath = false;
        // The first matching template is enough; the order of the list does not change the result.
        for (Pattern p : deathPatterns) if (p.matcher(line).matches()) { isDeath = true; break; }
        if (!isDeath) return null;

        // A fresh mutable set on every call, so adding a recovered name below affects only this
        // line.
        Set<String> online = knownPlayers();
        // A player not yet known may still be the first token of the death line;
        // let IgnoredNames recover them. Chat-box path only.
        if (applySideEffects) {
            String firstToken = firstToken(line);
            // The token counts as a player for this line only when IgnoredNames.recoverFromDeath
            // returns true.
            if (firstToken != null && !isPlayer(firstToken, online) && IgnoredNames.recoverFromDeath(firstToken))
                online.add(firstToken);
        }

        class_5250 out = class_2561.method_43473();
        Matcher m = TOKEN.matcher(line);
        int last = 0;
        boolean coloredAny = false;
        String victim = null;
        while (m.find()) {
            if (m.start() > last) out.method_10852(plain(line.substring(last, m.start()), base));
            String token = m.group();
            if (isPlayer(token, online)) {
                out.method_10852(coloredName(token));
                coloredAny = true;
                if (victim == null) victim = token;   // first player token = death victim
            } else {
                out.method_10852(plain(token, base));
            }
            last = m.end();
        }
        if (last < line.length()) out.method_10852(plain(line.substring(last), base));
        // A template match with no player token is left as-is, so no reset fires.
        if (!coloredAny) return null;                 // templates are specific; be safe

        // Recognised death → reset the victim's totem count and bounty. Chat-box path only.
        if (applySideEffects && victim != null) {
            resetOnDeath(victim);
            String bare = bare(victim);
            // ".Steve" resets both ".Steve" and "Steve".
            if (!bare.equals(victim)) resetOnDeath(bare);     // dot-stripped variant
        }
        return out;
    }

    /** Reports the victim's death to the totem counter and clears their bounty. */
    private static void resetOnDeath(String username)
    {
        TotemCounter.get().onDeath(username);
        BountyManager.get().clearBounty(username);
    }

    /** The first name-like token in the line, or {@code null} if there is none. */
    private static String firstToken(String line) {
        Matcher m = TOKEN.matcher(line);
        return m.find() ? m.group() : null;
    }

    /** A token is a player if it is the local player, a known teammate, or appears
     *  in the known name set. Dot-stripped comparisons cover {@code .Name} forms. */
    private static boolean isPlayer(String token, Set<String> online) {
        String bare = bare(token);
        // isSelf sees only the dot-stripped form; teammate and known-name checks try both forms.
        return isSelf(bare)
                || TeamConfig.isTeammate(token) || TeamConfig.isTeammate(bare)
                || online.contains(token) || online.contains(bare);
    }

    /** Green for the local player / known teammates, light blue for everyone else. */
    private static class_2561 coloredName(String token) {
        String bare = bare(token);
        // Colour ignores the known-name set: any name that is not self or a teammate is light
        // blue, even if it is not a player.
        int color = (isSelf(bare) || TeamConfig.isTeammate(token) || TeamConfig.isTeammate(bare)) ? GREEN : LIGHT_BLUE;
        return class_2561.method_43470(token).method_54663(color);
    }

    /** True when the name is the signed-in player (case-insensitive). */
    private static boolean isSelf(String bare) {
        class_310 mc = class_310.method_1551();
        String self = mc.method_1548() != null ? mc.method_1548().method_1676() : null;
        // Returns false while no session name is available.
        return self != null && self.equalsIgnoreCase(bare);
    }

    /**
     * Known player names used to tell players from other name-like tokens:
     * the names from {@link KnownNames} plus everyone in the current tab list.
     */
    private static Set<String> knownPlayers() {
        Set<String> names = new HashSet<>(KnownNames.allNames());
        class_310 mc = class_310.method_1551();
        // Without a connection, only the KnownNames entries are used.
        if (mc.method_1562() != null) {
            for (class_640 e : mc.method_1562().method_2880()) {
                GameProfile p = e.method_2966();
                if (p != null && p.name() != null) names.add(p.name());
            }
        }
        return names;
    }

    private static String bare(String token) {
        // Strips exactly one leading dot.
        return token.startsWith(".") ? token.substring(1) : token;
    }

    private static class_2561 plain(String s, int base) {
        return class_2561.method_43470(s).method_54663(base);
    }
}
