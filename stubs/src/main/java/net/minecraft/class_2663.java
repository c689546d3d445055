// Stand-in for Minecraft's EntityStatusS2CPacket (class_2663): an entity id and a status byte.
package net.minecraft;

public record class_2663(int entityId, byte status) {
    public class_1297 method_11469(class_1937 world) { return world == null ? null : world.method_8469(entityId); }

    public byte method_11470() { return status; }
}
