// Stand-in for Minecraft's Formatting (class_124): the colours and the bold flag the mod uses.
package net.minecraft;

public enum class_124 {
    field_1060(0x55FF55), field_1061(0xFF5555), field_1080(0xAAAAAA), field_1067(null);

    public final Integer color;

    class_124(Integer color) { this.color = color; }
}
