/*
 * Rewrites the text that class_355.method_1918 returns for a class_640 entry, once the original
 * has built it and only when DonutServerState enables this for the current server. Ignored
 * profiles get IgnoredNames' display name outright. Every other profile is recorded in KnownNames
 * and passed, with the original text, to NameDecorator.decorate.
 */
package com.welvalin.mixin.client;

import com.welvalin.client.DonutServerState;
import com.welvalin.client.IgnoredNames;
import com.welvalin.client.KnownNames;
import com.welvalin.client.NameDecorator;
import com.mojang.authlib.GameProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decorates tab-list names, replacing those of ignored profiles.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public class PlayerListNameMixin {

    /**
     * Injected at RETURN so that cir already holds the vanilla text the decorator builds on. The
     * cancellable flag lets setReturnValue swap it.
     */
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void welvaLin$decorateTabName(class_640 entry,
                                                CallbackInfoReturnable<class_2561> cir) {
        if (!DonutServerState.isEnabledForServer()) {
            return;
        }
        GameProfile profile = entry.method_2966();
        if (profile == null) {
            return;
        }
        if (IgnoredNames.isIgnored(profile)) {
            cir.setReturnValue(IgnoredNames.displayName(profile));
            return;
        }
        KnownNames.observe(profile);
        class_2561 original = cir.getReturnValue();
        class_2561 decorated = NameDecorator.decorate(profile.name(), profile.id(), original);
        // This is a reference comparison. The vanilla result is replaced only when the decorator
        // hands back a different object.
        if (decorated != original) {
            cir.setReturnValue(decorated);
        }
    }
}
