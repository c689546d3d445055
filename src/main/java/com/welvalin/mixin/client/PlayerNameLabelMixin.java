/*
 * Draws an extra text line above another player's name label, just before the vanilla label render
 * in method_4213 runs. It resolves the render state's entity id to a class_1657 in the client's
 * current world and asks NameDecorator.aboveLine for text. That text goes to the same queue at the
 * label anchor raised by ABOVE_OFFSET, passing on the state's own flags and values.
 */
package com.welvalin.mixin.client;

import com.welvalin.client.DonutServerState;
import com.welvalin.client.NameDecorator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the {@link NameDecorator#aboveLine} line of a player's name tag
 * {@value #ABOVE_OFFSET} blocks above the name label.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public class PlayerNameLabelMixin {

    /** Vertical gap between the default overhead slot and the aboveline slot. */
    private static final double ABOVE_OFFSET = 0.3;

    @Inject(method = "method_4213", at = @At("HEAD"))
    private void welvaLin$renderAboveLine(class_10055 state, class_4587 matrices,
                                                class_11659 queue, class_12075 camera,
                                                CallbackInfo ci) {
        if (!DonutServerState.isEnabledForServer()) {
            return;
        }
        // Both fields must be set. field_53338 supplies the anchor position, and a null in either
        // one ends the method with nothing drawn.
        if (state.field_53337 == null || state.field_53338 == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        // The render state carries only the id field_53528, so the entity is looked up in
        // field_1687. A missing entity or any non-player is skipped.
        class_1297 entity = client.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657 player)) {
            return;
        }

        class_2561 above = NameDecorator.aboveLine(
                player.method_7334().name(), player.method_5667());
        // A null result means there is no line for this player, so nothing extra is queued.
        if (above == null) {
            return;
        }

        // Same anchor as the name label, raised by ABOVE_OFFSET.
        class_243 pos = state.field_53338.method_1031(0.0, ABOVE_OFFSET, 0.0);
        queue.method_73482(matrices, pos, 0, above,
                !state.field_53334, state.field_61820, state.field_53332, camera);
    }
}
