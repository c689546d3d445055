// Stand-in for Minecraft's SkinTextures (class_8685): a texture name.
package net.minecraft;

public record class_8685(String texture) {
}
