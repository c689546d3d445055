/*
 * Exposes the private field field_60761 of class_11473 as a class_11419 through a client-only
 * Mixin accessor interface.
 */
package com.welvalin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11419;
import net.minecraft.class_11473;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_11473.class)
public interface DialogScreenAccessor {
    @Accessor("field_60761")
    class_11419 donutGetDialog();
}
