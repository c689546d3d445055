// Stand-in for Minecraft's ItemStack (class_1799): item, count, name and lore.
package net.minecraft;

public class class_1799 {
    public final class_1792 item;
    public final int count;
    private final class_2561 name;
    private final class_9290 lore;

    public class_1799(class_1792 item, int count, class_2561 name, class_9290 lore) {
        this.item = item;
        this.count = count;
        this.name = name;
        this.lore = lore;
    }

    public boolean method_31574(class_1792 item) { return this.item == item; }

    public class_2561 method_7964() { return name; }

    /**
     * Gives null for every component but lore, unlike the game's component map.
     */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return type == class_9334.field_49632 ? (T) lore : null; }
}
