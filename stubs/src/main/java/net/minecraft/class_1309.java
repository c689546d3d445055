// Stand-in for Minecraft's LivingEntity (class_1309): health, dead at 0.
package net.minecraft;

public class class_1309 extends class_1297 {
    public float health = 20.0F;

    public float method_6032() { return health; }

    public boolean method_29504() { return health <= 0.0F; }
}
