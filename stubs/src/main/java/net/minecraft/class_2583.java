// Stand-in for Minecraft's Style (class_2583): colour, bold, italic, strikethrough and font, immutable.
package net.minecraft;

public record class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean strikethrough, class_11719 font) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    public class_5251 method_10973() { return color; }

    public class_2583 method_36139(int rgb) { return new class_2583(new class_5251(rgb), bold, italic, strikethrough, font); }

    public class_2583 method_27704(class_11719 font) { return new class_2583(color, bold, italic, strikethrough, font); }

    public class_2583 withFormatting(class_124 formatting) {
        if (formatting == class_124.field_1067) return new class_2583(color, true, italic, strikethrough, font);
        // Only bold is a flag here; the game also sets italic, strikethrough, underline and
        // others.
        return method_36139(formatting.color);
    }

    /** This style's set values over the parent's. */
    public class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                strikethrough != null ? strikethrough : parent.strikethrough, font != null ? font : parent.font);
    }
}
