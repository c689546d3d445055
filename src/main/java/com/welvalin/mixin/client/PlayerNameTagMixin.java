/*
 * Post-processes the class_2561 returned by class_1657.method_5476 for every player, when
 * DonutServerState enables it for the current server. Ignored profiles get IgnoredNames' display
 * name. Others are observed into KnownNames and run through NameDecorator.decorateOverheadName
 * with the original text.
 */
package com.welvalin.mixin.client;

import com.welvalin.client.DonutServerState;
import com.welvalin.client.IgnoredNames;
import com.welvalin.client.KnownNames;
import com.welvalin.client.NameDecorator;
import com.mojang.authlib.GameProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public class PlayerNameTagMixin {

    @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
    private void welvaLin$decorateName(CallbackInfoReturnable<class_2561> cir) {
        if (!DonutServerState.isEnabledForServer()) {
            return;
        }
        // The mixin class is never instantiated on its own. At runtime this is the class_1657
        // being named, so the double cast reaches its members.
        class_1657 self = (class_1657) (Object) this;
        GameProfile profile = self.method_7334();
        // Ignored profiles get their own display name instead.
        if (IgnoredNames.isIgnored(profile)) {
            cir.setReturnValue(IgnoredNames.displayName(profile));
            return;
        }
        // Remember every name we see.
        KnownNames.observe(profile);

        class_2561 original = cir.getReturnValue();
        class_2561 decorated = NameDecorator.decorateOverheadName(
                profile.name(), profile.id(), original);
        // Only a different object returned by the decorator replaces the vanilla result.
        if (decorated != original) {
            cir.setReturnValue(decorated);
        }
    }
}
