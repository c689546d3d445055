/*
 * Holds one shared settings object for the /tpahere auto-chat helper: message delay, phrase list
 * and a notification switch. load reads the JSON file through Gson, repairs values with normalise,
 * then writes the result back. Callers change fields on the object from get, then call save to
 * keep them.
 */
package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistence for the {@code /tpahere}-request auto-chat helper. Stored separately from
 * {@link ChatTpConfig}.
 */
@Environment(EnvType.CLIENT)
public final class ChatTpHereConfig {

    public static final int MIN_PHRASES = 3;
    public static final int MAX_PHRASES = 20;

    public static final double MIN_DELAY_SECONDS = 2.0;
    public static final double DEFAULT_DELAY_SECONDS = 3.0;

    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("donut_utilities_here.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * load and resetToDefaults swap in a new object, so a reference kept from an earlier get stops
     * being the one saved.
     */
    private static ChatTpHereConfig instance = new ChatTpHereConfig();

    /** Seconds between each auto chat message. */
    public double chatDelaySeconds = DEFAULT_DELAY_SECONDS;

    /** The phrases to cycle between — between {@link #MIN_PHRASES} and {@link #MAX_PHRASES}. */
    public List<String> phrases = defaultPhraseList();

    /** Whether ChatTPHere notifications are shown. */
    public boolean hereNotifications = true;

    /**
     * Builds a fresh mutable list on each call, so padding one config's phrases cannot alter
     * another's.
     */
    public static List<String> defaultPhraseList() {
        List<String> list = new ArrayList<>();
        list.add("tp to me");
        list.add("send tpas");
        list.add("yoo guys tpa to me");
        return list;
    }

    public static ChatTpHereConfig get() {
        return instance;
    }

    public static void resetToDefaults() {
        instance = new ChatTpHereConfig();
        save();
    }

    public static void load() {
        try {
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH)) {
                    ChatTpHereConfig loaded = GSON.fromJson(reader, ChatTpHereConfig.class);
                    // An empty file makes Gson return null; the current instance is then kept and
                    // normalised.
                    if (loaded != null) {
                        instance = loaded;
                    }
                }
            }
            instance.normalise();
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to load ChatTPHere config; using defaults.", e);
            instance = new ChatTpHereConfig();
            // The unreadable file is not overwritten, so it can still be mended.
            return;
        }
        // Reached only after a clean read, so the file is rewritten in normalised form.
        save();
    }

    public static void save() {
        try {
            // Failures here are logged rather than thrown.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, writer);
            }
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to save ChatTPHere config.", e);
        }
    }

    private void normalise() {
        if (phrases == null) {
            phrases = defaultPhraseList();
        }
        // Math.max would pass NaN through unchanged, so it is reset first; then values under 2.0
        // are raised, e.g. 0.5 becomes 2.0.
        if (Double.isNaN(chatDelaySeconds)) {
            chatDelaySeconds = DEFAULT_DELAY_SECONDS;
        }
        chatDelaySeconds = Math.max(MIN_DELAY_SECONDS, chatDelaySeconds);
        // Pads with blanks, e.g. one phrase becomes [phrase, "", ""].
        while (phrases.size() < MIN_PHRASES) {
            phrases.add("");
        }
        if (phrases.size() > MAX_PHRASES) {
            // Copies the first 20 so the field owns its list rather than a view of the longer one.
            phrases = new ArrayList<>(phrases.subList(0, MAX_PHRASES));
        }
    }

    /** Non-blank phrases the controller actually cycles through. */
    public List<String> usablePhrases() {
        // Null and blank entries are dropped, so ["a", "", " "] gives ["a"] and the result can be
        // empty.
        List<String> usable = new ArrayList<>();
        for (String p : phrases) {
            if (p != null && !p.isBlank()) {
                usable.add(p);
            }
        }
        return usable;
    }
}
