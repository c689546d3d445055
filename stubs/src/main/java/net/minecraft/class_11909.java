// Stand-in for Minecraft's Click (class_11909): a mouse click.
package net.minecraft;

public record class_11909(double x, double y, class_11910 buttonInfo) {
}
