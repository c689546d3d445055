package com.welvalin.client;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Real player names, keyed by UUID: names seen in the tab list and names
 * recovered from death messages. Feeds {@link IgnoredNames}.
 */
@Environment(EnvType.CLIENT)
public final class KnownNames {

    private KnownNames() {}

    /** A player-name-shaped token, optional leading dot. */

    private static final java.util.regex.Pattern REAL_NAME =
            java.util.regex.Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");

    /**
     * ConcurrentHashMap rejects null keys and values, so every put checks both first.
     */
    private static final java.util.Map<java.util.UUID, String> NAMES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Record a profile seen on the tab list. No-op unless it has a normal, non-ignored name. */

    public static void observe(GameProfile profile) {
        if (profile == null) return;
        java.util.UUID id = profile.id();
        String name = profile.name();
        // The ignored placeholder contains a space and fails the pattern, so ignored profiles are
        // never stored from the tab list.
        if (id == null || name == null || !REAL_NAME.matcher(name).matches()) return;
        // A later name for the same UUID replaces the earlier one.
        NAMES.put(id, name);
    }

    /** Directly map a UUID to a name (used when recovering an ignored player's identity from a death). */
    public static void record(java.util.UUID id, String name) {
        if (id == null || name == null || !REAL_NAME.matcher(name).matches()) return;
        NAMES.put(id, name);
    }

    /** The remembered name for a UUID, or null if we've never seen it revealed. */
    public static String lookup(java.util.UUID id) {
        return id == null ? null : NAMES.get(id);
    }

    /** Forgets all names; called on disconnect. */
    public static void clear() {
        NAMES.clear();
    }

    public static java.util.Set<String> allNames() {
        // Returns a copy, so later changes to the map are not reflected in it.
        return new java.util.HashSet<>(NAMES.values());
    }
}
