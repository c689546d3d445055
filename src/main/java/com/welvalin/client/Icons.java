package com.welvalin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class Icons {
    private Icons() {}

    /** Font id of the icon glyphs. */
    public static final class_2960 ICON_FONT = class_2960.method_60655("donut_utilities", "icons");

    /** Totem glyph in the icon font. */
    public static final char TOTEM_CHAR = (char) 0xE000;

    /** The totem icon, in white. */
    public static class_2561 totem() {
        // The character sits in Unicode's private-use range, so it needs ICON_FONT to draw as the
        // totem. The white color overrides any inherited color.
        return class_2561.method_43470(String.valueOf(TOTEM_CHAR))
                .method_27694(s -> s.method_27704(new class_11719.class_11721(ICON_FONT))
                        .method_36139(0xFFFFFF));
    }

    /** Totem icon followed by "-N" in orange. */
    public static class_2561 totemCount(int count) {
        // Example: a count of 3 gives the icon followed by "-3".
        class_5250 out = class_2561.method_43473().method_10852(totem());
        out.method_10852(class_2561.method_43470("-" + count).method_54663(0xFFAA00));
        return out;
    }
}
