// Stand-in for Minecraft's DialogAction (class_11521).
package net.minecraft;

public interface class_11521 {
}
