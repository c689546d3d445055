// Stand-in for Minecraft's PlaySoundFromEntityS2CPacket (class_2765).
package net.minecraft;

public record class_2765(class_6880<class_3414> method_11882, int method_11883) {
}
