package com.welvalin.mixin.client;

import com.welvalin.client.DonutServerState;
import com.welvalin.client.MessageFilter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5894;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen message handling: route 2 of the screen filter (see
 * {@code mixin/client/ScreenMessageMixin} for route 1).
 *
 * <p>This hooks the packet layer of the client network handler — the raw title,
 * subtitle and action-bar packets the server sent — and drops the ones
 * {@link MessageFilter} hides. Gated by {@link DonutServerState#isEnabledForServer()},
 * so other servers are left untouched.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ScreenMessagePacketMixin {

    /**
     * Cancelling at HEAD drops the packet before vanilla handles it, so route 1 never sees a
     * hidden title.
     */
    @Inject(
            method = "method_34083",
            at = @At("HEAD"), cancellable = true)
    private void welvaLin$filterTitle(class_5904 packet, CallbackInfo ci) {
        if (welvaLin$hides("packet:title", packet.comp_2281())) {
            // Clear any title already on screen while suppressing this one.
            welvaLin$clearTitle();
            ci.cancel();
        }
    }

    @Inject(
            method = "method_34082",
            at = @At("HEAD"), cancellable = true)
    private void welvaLin$filterSubtitle(class_5903 packet, CallbackInfo ci) {
        if (welvaLin$hides("packet:subtitle", packet.comp_2280())) {
            // As with titles, a hidden subtitle also clears the title currently on screen.
            welvaLin$clearTitle();
            ci.cancel();
        }
    }

    @Inject(
            method = "method_34076",
            at = @At("HEAD"), cancellable = true)
    private void welvaLin$filterOverlay(class_5894 packet, CallbackInfo ci) {
        if (welvaLin$hides("packet:actionbar", packet.comp_2279())) {
            // An action-bar packet is just dropped; nothing already shown is cleared.
            ci.cancel();
        }
    }

    /**
     * Returns whether {@code text} should be hidden. Always {@code false} off
     * Donut servers, so any message passes through unaffected there.
     */
    private static boolean welvaLin$hides(String route, class_2561 text) {
        // Unlike route 1, there is no null check and no try/catch: text goes to MessageFilter as
        // is, and any exception reaches the packet handler.
        if (!DonutServerState.isEnabledForServer()) {
            return false;
        }
        return MessageFilter.isHiddenOnScreen(route, text);
    }

    /** Clears vanilla's title on the client thread. */
    private static void welvaLin$clearTitle() {
        class_310 client = class_310.method_1551();
        // The clear is queued with execute, so it runs after this handler returns rather than
        // inline.
        client.execute(() -> client.field_1705.method_34003());
    }
}
