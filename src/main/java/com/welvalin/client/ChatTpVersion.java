package com.welvalin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The running Minecraft version, read from the loader. ChatTP needs a game before 1.21.6.
 */
@Environment(EnvType.CLIENT)
public final class ChatTpVersion {

    private ChatTpVersion() {
    }

    /** The "minecraft" mod's version, or "unknown" when the loader has none. */
    public static String detectedVersion() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /** True when the running version comes before 1.21.6, compared part by part as numbers. */
    public static boolean isPre_1_21_6() {
        // Dots and dashes both split, so "1.21.5-rc1" gives 1, 21, 5 and the suffix is never read.
        String[] parts = detectedVersion().split("[.-]");
        int[] limit = {1, 21, 6};
        for (int i = 0; i < limit.length; i++) {
            int part;
            try {
                // A missing part counts as 0, so "1.21" reads as 1.21.0 and is before 1.21.6.
                part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            } catch (NumberFormatException e) {
                // A non-numeric part, as in "unknown", counts as not before.
                return false;
            }
            // The first differing part decides: 1.21.5 stops at 5 < 6, 1.20.9 at 20 < 21.
            if (part != limit[i]) return part < limit[i];
        }
        // Exactly 1.21.6 is not before it.
        return false;
    }
}
