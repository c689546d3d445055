// Stand-in for Minecraft's Session (class_320): the player's name.
package net.minecraft;

public record class_320(String method_1676) {
}
