// Stand-in for Minecraft's Slot (class_1735): an inventory slot with an id and its stack (an empty
// stack of air until filled, never null, as in the game).
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    public final int field_7874;
    public class_1799 stack = new class_1799(class_1802.byName("air"), 0, class_2561.method_43473(),
            new class_9290(java.util.List.of()));

    public class_1735(class_1263 inventory, int id) {
        this.field_7871 = inventory;
        this.field_7874 = id;
    }

    public class_1799 method_7677() { return stack; }
}
