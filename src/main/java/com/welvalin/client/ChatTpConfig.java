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
import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * User-configurable settings for WelvaLin. Persisted as
 * {@code donut_utilities.json} in the Fabric config dir.
 */
@Environment(EnvType.CLIENT)
public final class ChatTpConfig {

    /**
     * Teleport-request type the user prefers; each type has a display label and
     * colour. Order is the display order.
     */
    @Environment(EnvType.CLIENT)
    public enum TeleportType {
        /**
         * Gson stores constants by name. Renaming one makes saved configs read back null, which
         * load() then resets to NO_PREFERENCE.
         */
        NO_PREFERENCE("No preference", 0xFFFFFF),
        DUEL_CHALLENGE("Duel Challenge", 0x55FFFF),
        FREE_ITEMS("Free Items", 0x8000FF),
        ;

        private final String label;
        private final int color;

        TeleportType(String label, int color)
        {
            this.label = label;
            this.color = color;
        }

        public int color()
        { 
            return color; 
        }

        public class_2561 getDisplayName() 

        {
            return class_2561.method_43470(label).method_54663(color);
        }
    }

    /**
     * These labels are what enabledRegions and enabledDimensions return; changing one changes what
     * callers receive.
     */
    public static final String NA_WEST    = "NA West";
    public static final String NA_EAST    = "NA East";
    public static final String EU_CENTRAL = "EU Central";
    public static final String EU_WEST    = "EU West";
    public static final String ASIA       = "Asia";
    public static final String OCEANIA    = "Oceania";

    public static final String OVERWORLD  = "Overworld";
    public static final String NETHER     = "Nether";
    public static final String END        = "End";

    private static final Path  PATH = FabricLoader.getInstance().getConfigDir().resolve("donut_utilities.json");
    private static final Gson  GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts as defaults so get() works before load() runs.
     */
    private static ChatTpConfig instance = new ChatTpConfig();

    /** Preferred teleport-request type (see {@link TeleportType}). */
    public TeleportType teleportType = TeleportType.NO_PREFERENCE;

    /** Whether the {@link #teleportType} preference is enforced rather than only preferred. */
    public boolean preferenceEnforced = false;

    /** Prioritise incoming teleport requests. Default on. */
    public boolean prioritizeTpRequests = true;

    /** Auto-teleport (experimental). Default off. */
    public boolean tpAuto = false;

    // The following toggles indicate which regions and dimensions the user wants to be included.

    /** Per-dimension allow flags — Overworld on by default, the rest off. */
    public boolean overworld = true, nether, end;

    /** Per-region allow flags — NA West on by default, the rest off. */
    public boolean naEast = false;

    public boolean naWest = true;    

    public boolean asia = false;

    public boolean oceania = false;

    public boolean euWest = false;

    public boolean euCentral = false;

    /** Teleport-cache cooldown in minutes. <= 0 = unlimited (see {@link #cacheCooldownMs()}).
     *  Default 20. */
    public int cacheCooldownMinutes = 20;

    /** Allow a request to be re-teleported to if its cache entry has expired —
     *  i.e. more than {@link #cacheCooldownMinutes} have passed. Default false. */
    public boolean reteleportValid = false;

    /** Use the hard in-session teleport cache. Default true. */
    public boolean hardCache = true;

    /** Show the logged-in player's own Donut balance in the HUD. Default true. */
    public boolean displayPlayerBalance = true;

    /** Your Donut public API key (optional). Empty = no key. */
    public String donutApiKey = "";

    /**
     * Takes effect only while cleanChatbox is also on. Default off.
     */
    public boolean displayPublicChat = false;
    
    /** Show general notifications. Default on. */
    public boolean generalNotifications = true;

    /** Show ChatTPHere notifications. Default on. */
    public boolean chatTpNotifications = true;

    /**
     * When off, chat-box lines keep their text but death resets still run; history-screen lines
     * are left as-is.
     */
    public boolean cleanChatbox = true;
    
    /** Run bounty checks. Default off. */
    public boolean checkBounties = false;

    /** Show Donut API error messages. Default off. */
    public boolean displayDonutErrors = false;

    /** Enable the totem counter. Default off. */
    public boolean totemCounter = false;

    /** Streamer mode — hides sensitive HUD info so it isn't shown on stream. Default
     *  off. */
    public boolean streamerMode = false;

    public static ChatTpConfig get() 
    {
        return instance; 
    }

    public static void load()
    {
        try {
            if (Files.exists(PATH)) 
            {
                try (Reader reader = Files.newBufferedReader(PATH)) 
                {
                    // Gson builds the object through the no-arg constructor, so fields missing
                    // from the file keep their defaults. An explicit JSON null still overwrites
                    // them, hence the checks below.
                    ChatTpConfig loaded = GSON.fromJson(reader, ChatTpConfig.class);
                    // An empty file parses to null and leaves the current instance in place.
                    if (loaded != null) instance = loaded;
                }
            }
            if (instance.teleportType == null) instance.teleportType = TeleportType.NO_PREFERENCE;
            if (instance.donutApiKey == null) instance.donutApiKey = "";
        } 
        catch (Exception e) 
        {
            // Fall back to defaults.
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to load config; using defaults.", e);
            instance = new ChatTpConfig();
            // The unreadable file is not overwritten, so it can still be mended.
            DonutApi.setKey(instance.donutApiKey);
            return;
        }
        DonutApi.setKey(instance.donutApiKey);
        save();                                   // persist defaults on first run / fill missing fields
    }

    /** Persist settings to disk. */
    public static void save()
    {
        try 
        {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) 
            {
                GSON.toJson(instance, writer);
            }
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] Failed to save config.", e);
        }
        // Runs even when the write failed, so the runtime key always matches memory.
        DonutApi.setKey(instance.donutApiKey);      // reflect edits into runtime state
    }

    /** Enabled region labels in canonical order (UI display). */
    public List<String> enabledRegions() 
    {
        List<String> list = new ArrayList<>();
        if (naWest)    list.add(NA_WEST);
        if (naEast)    list.add(NA_EAST);
        if (euCentral) list.add(EU_CENTRAL);
        if (euWest)    list.add(EU_WEST);
        if (asia)      list.add(ASIA);
        if (oceania)   list.add(OCEANIA);
        return list;
    }

    /** Enabled dimension labels in canonical order (UI display). */
    public List<String> enabledDimensions() 
    {
        List<String> list = new ArrayList<>();
        if (overworld) list.add(OVERWORLD);
        if (nether)    list.add(NETHER);
        if (end)       list.add(END);
        return list;
    }

    /** Cache cooldown in ms, or {@link Long#MAX_VALUE} for unlimited
     *  (when {@link #cacheCooldownMinutes} <= 0). */
    public long cacheCooldownMs()
    {
        // The long multiply avoids int overflow on large minute values. For example, 20 gives
        // 1,200,000 ms.
        return cacheCooldownMinutes <= 0 ? Long.MAX_VALUE : cacheCooldownMinutes * 60_000L;
    }

    /**
     * Reset every module's settings back to its defaults and persist.
     */
    public static void resetAllSettings()
    {
        // Replaced before save() so the file receives the defaults. The other modules are reset
        // afterwards.
        instance = new ChatTpConfig();
        save();   // writes donut_utilities.json (the whole instance); also refreshes the live API key
        ChatTpHereConfig.resetToDefaults();
        TeamConfig.resetToDefaults();
        MarketConfig.resetToDefaults();
        WelvaLin.LOGGER.info("[Donut Utilities] All settings reset to defaults");
    }

    /** Factory for the settings UI. */
    public static class_437 createScreen(class_437 parent, ChatTpController controller) 
    {
        return new ChatTpSettingsScreen(parent, controller);
    }
}
