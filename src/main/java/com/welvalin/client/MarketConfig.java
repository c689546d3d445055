package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Config for the Market feature: the price API location and token, and the
 * spike alert that fires when an item's live lowest price rises above a
 * threshold percent of its median price.
 *
 * Stored as JSON in {@code <config>/donut_utilities_market.json}, managed by
 * {@link #load} and {@link #save}, exposed via {@link #get}.
 */
@Environment(EnvType.CLIENT)
public final class MarketConfig {

    /** Default base URL of the price API. */
    public static final String DEFAULT_PRICE_API_BASE_URL = "https://price-api.example";

    /** Allowed spike-threshold range (percent of the median price) and default, 120-500%. */
    public static final int MIN_THRESHOLD_PERCENT = 120;
    /**
     * normalise forces any loaded threshold into this range: 50 becomes 120 and 900 becomes 500.
     */
    public static final int MAX_THRESHOLD_PERCENT = 500;
    public static final int DEFAULT_THRESHOLD_PERCENT = 200;

    /**
     * The path is resolved once, when the class loads; save creates the parent folder if it is
     * missing.
     */
    private static final Path PATH =
            FabricLoader.getInstance().getConfigDir().resolve("donut_utilities_market.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The spike alert triggers when a live listed price of an item rises above this percent of that item's median. */
    public int thresholdPercent = DEFAULT_THRESHOLD_PERCENT;
    /** Whether spike alerts are sent to chat. */
    public boolean notificationsEnabled = false;
    /** The price API base URL, default {@link #DEFAULT_PRICE_API_BASE_URL}. */
    public String priceApiBaseUrl = DEFAULT_PRICE_API_BASE_URL;
    /** The user's price API token, kept in this local file; empty by default. */
    public String priceApiToken = "";

    private static MarketConfig instance = new MarketConfig();

    public static MarketConfig get() {
        return instance;
    }

    /** Resets every market field to its default, then saves. */
    public static void resetToDefaults() {
        instance = new MarketConfig();
        save();
    }

    public static void load() {
        try {
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH)) {
                    // Gson leaves fields that are missing from the file at the values the field
                    // declarations give them.
                    MarketConfig loaded = GSON.fromJson(reader, MarketConfig.class);
                    if (loaded != null) {
                        // An empty file makes Gson return null, so the old instance stays in
                        // place.
                        instance = loaded;
                    }
                }
            }
            // A null or blank URL in an older or hand-edited file is replaced here, so readers
            // never see a null.
            instance.normalise();
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to load Market config; using defaults.", e);
            // Any parse error drops the whole file's settings, including the token, for this session;
            // the unreadable file is not overwritten, so it can still be mended.
            instance = new MarketConfig();
            return;
        }
        // Persist immediately so missing fields of older configs get written out.
        save();
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, writer);
            }
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to save Market config.", e);
        }
    }

    /** Clamps values into range and fills blanks for older configs that lack a field. */
    public void normalise() {
        thresholdPercent = Math.max(MIN_THRESHOLD_PERCENT, Math.min(MAX_THRESHOLD_PERCENT, thresholdPercent));
        if (priceApiBaseUrl == null || priceApiBaseUrl.isBlank()) {
            priceApiBaseUrl = DEFAULT_PRICE_API_BASE_URL;
        }
        if (priceApiToken == null) {
            priceApiToken = "";
        }
    }
}
