// Stand-in for Minecraft's ParticleManager (class_702): emitters draw nothing here.
package net.minecraft;

public class class_702 {
    public void method_3051(class_1297 entity, class_2394 effect, int maxAge) {
    }
}
