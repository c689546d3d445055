// Stand-in for Minecraft's ParticleType (class_2396).
package net.minecraft;

public class class_2396 {
}
