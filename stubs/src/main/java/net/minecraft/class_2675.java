// Stand-in for Minecraft's ParticleS2CPacket (class_2675).
package net.minecraft;

public record class_2675(class_2394 method_11551, double method_11544, double method_11547, double method_11546) {
}
