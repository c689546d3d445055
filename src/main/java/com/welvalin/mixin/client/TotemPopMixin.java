/*
 * Feeds TotemCounter from four packet handlers of class_634, each gated on DonutServerState and
 * the totemCounter setting. An entity status of 35 is counted directly against the resolved
 * player, skipping the local player. Totem sounds tied to an entity id, positional totem sounds,
 * and particle packets of type class_2398.field_11220 are forwarded to TotemCounter as an entity
 * id or as coordinates. Those three handlers hook at HEAD and defer the counter call through
 * execute.
 */
package com.welvalin.mixin.client;

import com.welvalin.client.ChatTpConfig;
import com.welvalin.client.DonutServerState;
import com.welvalin.client.TotemCounter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_2663;
import net.minecraft.class_2675;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_634;
import net.minecraft.class_6880;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class TotemPopMixin {

    /**
     * Injected where the handler invokes method_3051, so only packets that reach that call are
     * counted. Here the count happens inline rather than through execute.
     */
    @Inject(method = "method_11148", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_702;method_3051(Lnet/minecraft/class_1297;Lnet/minecraft/class_2394;I)V"))
    private void welvaLin$countStatusPop(class_2663 packet, CallbackInfo ci) {
        if (!DonutServerState.isEnabledForServer()
                || !ChatTpConfig.get().totemCounter
                || packet.method_11470() != 35) { // totem of undying
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        // method_11469 resolves the packet's entity in the current world. A non-class_742 result
        // or the client's own player (field_1724) is not counted.
        class_1297 entity = packet.method_11469(client.field_1687);
        if (entity instanceof class_742 player && player != client.field_1724) {
            TotemCounter.get().onPop(player.method_5667(), player.method_7334().name());
        }
    }

    @Inject(method = "method_11125", at = @At("HEAD"))
    private void welvaLin$countEntitySoundPop(class_2765 packet, CallbackInfo ci) {
        if (DonutServerState.isEnabledForServer()
                && ChatTpConfig.get().totemCounter
                && isTotemSound(packet.method_11882())) {
            // Counted on the client thread.
            int entityId = packet.method_11883();
            class_310.method_1551().execute(
                    () -> TotemCounter.get().onPopByEntityId(entityId));
        }
    }

    @Inject(method = "method_11146", at = @At("HEAD"))
    private void welvaLin$countSoundPop(class_2767 packet, CallbackInfo ci) {
        if (DonutServerState.isEnabledForServer()
                && ChatTpConfig.get().totemCounter
                && isTotemSound(packet.method_11894())) {
            // The coordinates are read now and captured by value in the lambda. TotemCounter picks
            // the player nearest to them later.
            double x = packet.method_11890();
            double y = packet.method_11889();
            double z = packet.method_11893();
            // Look up the nearest player on the client thread.
            class_310.method_1551().execute(() -> TotemCounter.get().onPopNearestTo(x, y, z));
        }
    }

    @Inject(method = "method_11077", at = @At("HEAD"))
    private void welvaLin$countParticlePop(class_2675 packet, CallbackInfo ci) {
        if (DonutServerState.isEnabledForServer()
                && ChatTpConfig.get().totemCounter
                && packet.method_11551().method_10295() == class_2398.field_11220) {
            double x = packet.method_11544();
            double y = packet.method_11547();
            double z = packet.method_11546();
            class_310.method_1551().execute(() -> TotemCounter.get().onPopNearestTo(x, y, z));
        }
    }

    /**
     * A null holder counts as not the totem sound. Otherwise method_40226 compares the holder
     * against comp_3319 of class_3417.field_14931.
     */
    private static boolean isTotemSound(class_6880<class_3414> sound) {
        return sound != null && sound.method_40226(class_3417.field_14931.comp_3319());
    }
}
