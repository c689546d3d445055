// Stand-in for Minecraft's MessageType (class_2556).
package net.minecraft;

public final class class_2556 {
    /** Stand-in for MessageType.Parameters. */
    public static class class_7602 {
    }
}
