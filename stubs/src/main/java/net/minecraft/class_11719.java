// Stand-in for Minecraft's StyleSpriteSource (class_11719): the font a Style draws with.
package net.minecraft;

public interface class_11719 {
    /** Stand-in for StyleSpriteSource.Font: a font by id. */
    record class_11721(class_2960 id) implements class_11719 {}
}
