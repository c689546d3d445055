package com.welvalin.mixin.client;

import com.welvalin.client.ChatTpConfig;
import com.welvalin.client.DonutServerState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces the name-tag label of other players to show while a feature that decorates
 * player tags is enabled, unless the player is invisible to the viewer.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public class PlayerNameTagVisibilityMixin {

    /**
     * Returning true overrides vanilla. Every early return leaves vanilla's decision in place, so
     * this hook can force labels on but never hides them.
     */
    @Inject(method = "method_74935", at = @At("HEAD"), cancellable = true)
    private void welvaLin$forceLabelThroughWalls(class_11890 entity, double distanceSq,
                                                       CallbackInfoReturnable<Boolean> cir) {
        if (!DonutServerState.isEnabledForServer()) {
            return;
        }
        // Only when a feature is enabled that actually decorates player tags.
        ChatTpConfig cfg = ChatTpConfig.get();
        // With all three flags off nothing extra is drawn, so vanilla rules apply.
        if (!cfg.displayPlayerBalance && !cfg.checkBounties && !cfg.totemCounter) {
            return;
        }

        if (entity.method_21751()) {
            return;
        }

        class_746 clientPlayer = class_310.method_1551().field_1724;
        // Own player and the camera entity keep vanilla handling.
        if (entity == clientPlayer || entity == class_310.method_1551().method_1560()) {
            return;
        }

        // Without a client player there is no viewer, so method_5767 is used instead.
        boolean invisible = clientPlayer != null
                ? entity.method_5756(clientPlayer)
                : entity.method_5767();

        if (!invisible) {
            cir.setReturnValue(true);
        }
    }
}
