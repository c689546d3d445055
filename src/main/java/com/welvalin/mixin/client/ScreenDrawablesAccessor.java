package com.welvalin.mixin.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4068;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private drawables list of a screen, so drawables can be added and
 * removed directly.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public interface ScreenDrawablesAccessor {

    /**
     * The field name must match the target field exactly, or the mixin fails to apply at load.
     */
    @Accessor("field_33816")
    List<class_4068> donutGetDrawables();
}
