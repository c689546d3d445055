// Stand-in for Minecraft's Entity (class_1297): id, UUID, position and the sneaking and invisible flags.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;

    public final int id = nextId++;
    public UUID uuid = UUID.randomUUID();
    public double x, y, z;
    public boolean sneaking, invisible;

    public int getId() { return id; }

    public UUID method_5667() { return uuid; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public boolean method_21751() { return sneaking; }

    public boolean method_5767() { return invisible; }

    /**
     * Ignores the viewer, unlike the game, where spectators and teammates allowed to see invisible
     * friends still see the entity.
     */
    public boolean method_5756(class_1657 viewer) { return invisible; }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) { return method_5649(pos.x(), pos.y(), pos.z()); }
}
