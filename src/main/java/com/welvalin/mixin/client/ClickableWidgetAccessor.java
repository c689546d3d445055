/*
 * Client code reads the field by casting a widget instance to this interface.
 */
package com.welvalin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_339;
import net.minecraft.class_9110;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a clickable widget's private tooltip state.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_339.class)
public interface ClickableWidgetAccessor {

    /**
     * Mixin generates this getter; the field name must exist in the target class at runtime.
     */
    @Accessor("field_41095")
    class_9110 donutGetTooltipState();
}
