package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-player history of recorded caches, each as a (region, dimension) pair,
 * stored as JSON in the Fabric config dir.
 */
@Environment(EnvType.CLIENT)
public final class HardCacheStore {

    /**
     * A player needs at least this many recorded caches before qualifyingPlayers can list them;
     * with fewer, the player is skipped whatever the locations.
     */
    public static final int MIN_CACHES = 4;

    /** One cache observation: region name + dimension. */
    @Environment(EnvType.CLIENT)
    public record Observation(String region, String dimension) {}

    /**
     * The path is resolved once, when the class loads, so the Fabric config dir must already be
     * known at that point.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("donut_utilities_hardcache.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic key and value types for Gson; without it the lists would
     * come back as generic maps instead of Observation records.
     */
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, List<Observation>>>() {}.getType();

    /**
     * A LinkedHashMap keeps players in first-recorded order, and qualifyingPlayers returns them in
     * that order.
     */
    private static LinkedHashMap<String, List<Observation>> entries = new LinkedHashMap<>();

    private HardCacheStore() {
    }

    public static synchronized void load() {
        try {
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH)) {
                    // An empty file makes Gson return null, so the guard below keeps the current
                    // map instead of storing null.
                    LinkedHashMap<String, List<Observation>> parsed = GSON.fromJson(reader, MAP_TYPE);
                    if (parsed != null) {
                        entries = parsed;
                    }
                }
            }
        } catch (Exception e) {
            // A broken file leaves the store empty but still usable, and the next save writes over
            // that file.
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to load hard cache; starting empty.", e);
            entries = new LinkedHashMap<>();
        }
        WelvaLin.LOGGER.info("[Donut Utilities] Hard cache loaded: {} player(s).", entries.size());
    }

    /**
     * This is not synchronized itself, so it must only be called while the class lock is held, as
     * record does.
     */
    private static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(entries, MAP_TYPE, writer);
            }
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to save hard cache.", e);
        }
    }

    /** Records one cache observation for the user and saves the store. */
    public static synchronized void record(String user, String region, String dimension) {
        // Null or blank users are dropped, so no history is ever filed under an empty key.
        if (user == null || user.isBlank()) {
            return;
        }
        List<Observation> history = entries.computeIfAbsent(user, k -> new ArrayList<>());
        // Repeated observations are kept as separate entries, so the same place recorded twice
        // counts as two caches.
        history.add(new Observation(region, dimension));
        // The whole file is rewritten on every record; if that write fails, the entry stays in
        // memory only.
        save();
        WelvaLin.LOGGER.info("[Donut Utilities] Hard cache recorded {} in ({}, {}) — {} cache(s) total.",
                user, region, dimension, history.size());
    }

    /**
     * Players with at least {@link #MIN_CACHES} recorded caches, none of which lies
     * in an enabled region and enabled dimension. Order follows the store (insertion order).
     */
    public static synchronized List<String> qualifyingPlayers(List<String> enabledRegions,
                                                              List<String> enabledDimensions) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<Observation>> e : entries.entrySet()) {
            List<Observation> history = e.getValue();
            // A null list can arrive from a JSON null value in the file, so it is skipped like a
            // short history.
            if (history == null || history.size() < MIN_CACHES) {
                continue;
            }
            // does the player have a cache in any enabled region/dimension?
            boolean anyMatch = false;
            for (Observation o : history) {
                // A match needs the region and the dimension of the same observation; region A in
                // one and a dimension in another does not count.
                if (enabledRegions.contains(o.region()) && enabledDimensions.contains(o.dimension())) {
                    anyMatch = true;
                    break;
                }
            }
            // exclude players with a cache inside the enabled context
            if (!anyMatch) {
                out.add(e.getKey());
            }
        }
        return out;
    }
}
