/*
 * Targets the server class but declares no members, so changes nothing.
 */
package com.welvalin.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MinecraftServer.class)
public class ExampleMixin {

}
