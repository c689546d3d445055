// Stand-in for Minecraft's Slot (class_1735): an inventory slot with an id and its stack.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    public final int field_7874;
    public class_1799 stack;

    public class_1735(class_1263 inventory, int id) {
        this.field_7871 = inventory;
        this.field_7874 = id;
    }

    public class_1799 method_7677() { return stack; }
}
