package com.welvalin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private content text of a vanilla tooltip.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7919.class)
public interface TooltipAccessor {

    @Accessor("field_41102")
    class_2561 donutGetContent();
}
