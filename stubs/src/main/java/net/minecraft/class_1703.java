// Stand-in for Minecraft's ScreenHandler (class_1703): a sync id and slots.
package net.minecraft;

public class class_1703 {
    public final int field_7763;
    public final class_2371<class_1735> field_7761 = new class_2371<>();

    public class_1703(int syncId) { this.field_7763 = syncId; }
}
