// Stand-in for Minecraft's Items (class_1802): the items the mod looks for, and any other by name.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1802 {
    private static final Map<String, class_1792> BY_NAME = new ConcurrentHashMap<>();
    public static final class_1792 field_8153 = byName("feather");
    public static final class_1792 field_8270 = byName("grass_block");
    public static final class_1792 field_8328 = byName("netherrack");
    public static final class_1792 field_20399 = byName("end_stone");
    public static final class_1792 field_8581 = byName("lime_stained_glass_pane");

    public static class_1792 byName(String name) { return BY_NAME.computeIfAbsent(name, class_1792::new); }
}
