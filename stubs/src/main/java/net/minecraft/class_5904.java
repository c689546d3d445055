// Stand-in for Minecraft's TitleS2CPacket (class_5904).
package net.minecraft;

public record class_5904(class_2561 comp_2281) {
}
