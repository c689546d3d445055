/*
 * Resolves player heads for UI drawing without blocking the caller. draw asks get for textures;
 * get returns cached textures from READY by upper-cased name, otherwise starts at most one
 * background resolve per name and returns the default skin meanwhile. resolve finds the account
 * UUID, fetches the profile and loads its skin, then puts the result in READY or hands the name to
 * fail. PENDING caps concurrent lookups and FAILED blocks repeats until clear runs.
 */
package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7497;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Player heads for UI surfaces: resolves a username's profile and skin off-thread, caches the
 * loaded textures and draws the default skin until then. At most {@link #MAX_IN_FLIGHT} lookups run
 * at once; names that failed are not retried until {@link #clear()}.
 */
@Environment(EnvType.CLIENT)
public final class PlayerHeads {
    private PlayerHeads() {}

    private static final int MAX_IN_FLIGHT = 4;

    private static final Map<String, class_8685> READY = new ConcurrentHashMap<>();
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Draws {@code username}'s head (or the default skin while unresolved). */
    public static void draw(class_332 context, String username, int x, int y, int size) {
        class_7532.method_52722(context, get(username), x, y, size);
    }

    /**
     * PENDING is left alone, so lookups already running still finish and refill READY after a
     * clear.
     */
    public static void clear() {
        READY.clear();
        FAILED.clear();
    }

    private static class_8685 get(String username) {
        // Upper-casing makes "Steve" and "STEVE" share one cache entry and one lookup.
        String key = username.toUpperCase(Locale.ROOT);
        class_8685 hit = READY.get(key);
        if (hit != null) return hit;
        // With four names pending, a fifth gets the default skin now and tries again on a later
        // draw once a slot frees.
        if (!FAILED.contains(key) && PENDING.size() < MAX_IN_FLIGHT && PENDING.add(key)) resolve(key, username);
        // Built from the username as given rather than the key, so the fallback skin can differ
        // with letter case while READY does not.
        return class_1068.method_4648(offlineUuid(username));
    }

    private static void resolve(String key, String username) {
        class_156.method_27958().execute(() -> {
            try {
                class_310 mc = class_310.method_1551();
                class_7497 services = mc.method_73361();
                // A UUID already known to TeamConfig skips the name lookup; a blank or malformed
                // value falls through to it.
                UUID cached = parseUuid(TeamConfig.uuidOf(key));
                UUID id = cached != null ? cached : services.comp_4624().method_73289(username)
                        .map(GameProfile::id).orElse(null);
                if (id == null) { fail(key, "no such Minecraft account"); return; }
                ProfileResult result = services.comp_837().fetchProfile(id, false);
                GameProfile profile = result == null ? null : result.profile();
                if (profile == null) { fail(key, "profile " + id + " has no skin data"); return; }
                // Skin loading finishes asynchronously, so the PENDING slot stays taken until this
                // future completes one way or the other.
                mc.method_1582().method_52863(profile).thenAccept(textures -> {
                    if (textures.isPresent()) {
                        READY.put(key, textures.get());
                        PENDING.remove(key);
                        WelvaLin.LOGGER.info(
                                "[Donut Utilities] [Heads] Loaded {}'s head ({}).", username, id);
                    } else {
                        fail(key, "no skin for " + id);
                    }
                }).exceptionally(error -> {
                    // A failed skin download frees the in-flight slot like any other failure.
                    fail(key, error.toString());
                    return null;
                });
            } catch (Exception e) {
                fail(key, e.toString());
            }
        });
    }

    /**
     * Freeing the slot before marking the name failed lets another name start a lookup; FAILED
     * keeps this name on the default skin until clear.
     */
    private static void fail(String key, String reason) {
        PENDING.remove(key);
        FAILED.add(key);
        WelvaLin.LOGGER.info(
                "[Donut Utilities] [Heads] No head for {} — {}; using the default skin.", key, reason);
    }

    private static UUID parseUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        try { return UUID.fromString(uuid); } catch (IllegalArgumentException e) { return null; }
    }

    private static UUID offlineUuid(String username) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }
}
