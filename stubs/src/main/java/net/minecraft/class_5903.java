// Stand-in for Minecraft's SubtitleS2CPacket (class_5903).
package net.minecraft;

public record class_5903(class_2561 comp_2280) {
}
