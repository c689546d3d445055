// Stand-in for Minecraft's Item (class_1792): an item type by name.
package net.minecraft;

public record class_1792(String name) {
}
