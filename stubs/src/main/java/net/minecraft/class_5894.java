// Stand-in for Minecraft's OverlayMessageS2CPacket (class_5894).
package net.minecraft;

public record class_5894(class_2561 comp_2279) {
}
