/*
 * Counts totem pops per player UUID for the current session, never counting the local player's own
 * pops. Pops arrive either by entity id or by the position nearest to a pop, and both paths go
 * through onPop, which drops repeats that come too close together. A count is cleared when that
 * player dies, when resetSession runs, or when tick has seen the player missing from the player
 * list for long enough. tick must be called regularly, because absence is timed only from what it
 * observes.
 */
package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class TotemCounter {

    private static final TotemCounter INSTANCE = new TotemCounter();

    /**
     * A tracked player missing from the player list for 20 s loses their count.
     */
    private static final long ABSENCE_RESET_MS = 20_000L;

    /**
     * Pops for one UUID within 300 ms of the last counted pop count once.
     */
    private static final long DEDUPE_MS = 300L;

    /**
     * Squared form of a 3-unit radius, so it can be compared with squared distances without a
     * square root.
     */
    private static final double NEAREST_MAX_SQ = 3.0 * 3.0;

    private final Map<UUID, Integer> counts = new ConcurrentHashMap<>();

    /**
     * Holds the time each tracked UUID was first seen missing. Unlike the other two maps, this one
     * is a plain HashMap.
     */
    private final Map<UUID, Long> awaySince = new HashMap<>();

    private final Map<UUID, Long> lastPopAt = new ConcurrentHashMap<>();

    public static TotemCounter get() {

        return INSTANCE;
    }

    public int count(UUID uuid) {

        Integer c = uuid == null ? null : counts.get(uuid);
        return c == null ? 0 : c;
    }

    public void onPop(UUID uuid, String nameForLog) {

        if (uuid == null) {

            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastPopAt.get(uuid);

        if (last != null && now - last < DEDUPE_MS) {

            return;
        }

        // The stamp changes only on counted pops, so the window runs from the last counted one:
        // pops at 1000, 1200 and 1350 ms count at 1000 and 1350.
        lastPopAt.put(uuid, now);
        // merge starts an unseen UUID at 1 and adds 1 otherwise.
        int c = counts.merge(uuid, 1, Integer::sum);

        WelvaLin.LOGGER.info("[Donut Utilities] Totem pop: {} (uuid {}) \u2014 now {} this session",
            nameForLog, uuid, c);
    }

    public void onPopByEntityId(int entityId) {

        class_310 client = class_310.method_1551();

        if (client.field_1687 == null) {

            return;
        }

        class_1297 entity = client.field_1687.method_8469(entityId);

        if (entity instanceof class_742 player && player != client.field_1724) {

            onPop(player.method_5667(), player.method_7334().name());
        }
    }

    public void onPopNearestTo(double x, double y, double z) {

        class_310 client = class_310.method_1551();

        if (client.field_1687 == null) {

            return;
        }

        class_742 nearest = null;
        // Starting at the limit means nobody farther than 3 units is picked; with <=, a tie goes
        // to the later player in the list.
        double nearestSq = NEAREST_MAX_SQ;

        for (class_742 player : client.field_1687.method_18456()) {

            double distSq = player.method_5649(x, y, z);

            if (distSq <= nearestSq) {

                nearestSq = distSq;
                nearest = player;
            }
        }

        // If the local player is nearest, nobody is credited, even when another player is also in
        // range.
        if (nearest == null || nearest == client.field_1724) {

            return;
        }

        onPop(nearest.method_5667(), nearest.method_7334().name());
    }

    public void onDeath(String username) {

        if (username == null || counts.isEmpty()) {

            return;
        }

        class_310 client = class_310.method_1551();

        if (client.field_1687 == null) {

            return;
        }

        for (class_742 player : client.field_1687.method_18456()) {

            // Matching is by profile name, and the other state is dropped only when a count
            // existed.
            if (username.equals(player.method_7334().name()) && counts.remove(player.method_5667()) != null) {

                awaySince.remove(player.method_5667());
                lastPopAt.remove(player.method_5667());

                WelvaLin.LOGGER.info("[Donut Utilities] Totem count reset for {} (died)", username);
            }
        }
    }

    public void resetSession() {

        counts.clear();
        awaySince.clear();
        lastPopAt.clear();
    }

    public void tick(class_310 client) {

        if (counts.isEmpty() || client.field_1687 == null) {

            return;
        }

        Set<UUID> present = new HashSet<>();

        for (class_742 player : client.field_1687.method_18456()) {

            if (player != client.field_1724) {

                present.add(player.method_5667());
            }
        }

        long now = System.currentTimeMillis();
        List<UUID> reset = new ArrayList<>();

        for (UUID tracked : counts.keySet()) {

            if (present.contains(tracked)) {

                awaySince.remove(tracked);
                continue;
            }

            // The first absent tick stores its time and later ticks measure from it: first missing
            // at 5000 ms, reset on the first tick at 25000 ms or later.
            long since = awaySince.computeIfAbsent(tracked, k -> now);

            if (now - since >= ABSENCE_RESET_MS) {

                reset.add(tracked);
            }
        }

        for (UUID uuid : reset) {

            counts.remove(uuid);
            awaySince.remove(uuid);
            lastPopAt.remove(uuid);

            WelvaLin.LOGGER.info("[Donut Utilities] Totem count reset for uuid {} (out of view {}s)",
                uuid, ABSENCE_RESET_MS / 1000);
        }
    }
}
