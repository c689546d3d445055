// Stand-in for Minecraft's MinecraftServer: the target of the mod's empty ExampleMixin.
package net.minecraft.server;

public class MinecraftServer {
}
