// Stand-in for Minecraft's DataComponentTypes (class_9334): the lore component.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9290> field_49632 = new class_9331<>("lore");
}
