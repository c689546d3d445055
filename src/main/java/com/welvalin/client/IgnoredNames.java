package com.welvalin.client;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Shows "[IGNORED]" players with their real name when it is known.
 *
 * The real name of an ignored player is recovered from a death message: if
 * exactly one ignored player in the tab list has no known name yet, the name
 * revealed by the death message is recorded for them in {@link KnownNames}.
 * We never invent a name — if we have none, only the "[IGNORED]" tag is shown.
 */
@Environment(EnvType.CLIENT)
public final class IgnoredNames {

    private IgnoredNames() {}

    private static final int RED = 0xFF5555;
    private static final int WHITE = 0xFFFFFF;

    /** DonutSMP's placeholder name in tab list for users who are ignored. */

    private static final String PLACEHOLDER_MARK = "ignored user";

    /** A player-name-shaped token, optional leading dot. */
    private static final java.util.regex.Pattern REAL_NAME =
            java.util.regex.Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");

    /** True if this profile name is the ignored placeholder. */

    public static boolean isIgnored(GameProfile profile) {
        // Case-insensitive substring test. A null profile or null name counts as not ignored.
        if (profile == null) return false;
        String name = profile.name();
        return name != null && name.toLowerCase(java.util.Locale.ROOT).contains(PLACEHOLDER_MARK);
    }

    /**
     * The tab-list display name for an ignored player. Always "[IGNORED]"
     * in red, with the real name from {@link KnownNames} appended in white when known.
     */
    public static class_2561 displayName(GameProfile profile) {
        // The profile must not be null, because recover reads its id.
        String real = recover(profile);
        class_5250 tag = class_2561.method_43470("[IGNORED]").method_54663(RED);
        if (real == null || real.isBlank()) return tag;
        return tag.method_10852(class_2561.method_43470(" " + real).method_54663(WHITE));
    }

    /**
     * Records a name revealed by a death message for the only ignored player
     * in the tab list whose name is still unknown.
     * @return true if the name was cached
     */
    public static boolean recoverFromDeath(String realName) {
        // The whole string must match. "Steve" and ".Steve" pass, but "Steve!" and any
        // 17-character name do not.
        if (realName == null || !REAL_NAME.matcher(realName).matches()) return false;
        class_310 client = class_310.method_1551();
        class_634 handler = client.method_1562();
        // Without a connection there is no tab list to search.
        if (handler == null) return false;

        GameProfile onlyCandidate = null;
        int candidates = 0;
        // Counts ignored tab-list players with no known name. The name is assigned only when there
        // is exactly one. Example: with two such players nothing is recorded, since the name could
        // belong to either.
        for (class_640 e : handler.method_2880()) {
            GameProfile p = e.method_2966();
            if (p == null || !isIgnored(p)) continue;
            if (KnownNames.lookup(p.id()) != null) continue;   // already named
            onlyCandidate = p;
            candidates++;
        }
        if (candidates != 1) {
            com.welvalin.WelvaLin.LOGGER.info(
                    "[Donut Utilities] Death revealed '{}' but {} — not caching for an ignored player.",
                    realName, candidates == 0
                            ? "no ignored player has an unknown name"
                            : candidates + " ignored players are ambiguous");
            return false;
        }
        // KnownNames.record checks the same pattern again, and this name has already passed it.
        KnownNames.record(onlyCandidate.id(), realName);
        com.welvalin.WelvaLin.LOGGER.info(
                "[Donut Utilities] Recovered ignored player's name from a death message: uuid {} -> '{}'",
                onlyCandidate.id(), realName);
        return true;
    }

    private static String recover(GameProfile profile) {
        return KnownNames.lookup(profile.id());
    }
}
