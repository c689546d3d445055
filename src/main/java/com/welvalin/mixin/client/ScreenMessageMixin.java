package com.welvalin.mixin.client;

import com.welvalin.WelvaLin;
import com.welvalin.client.DonutServerState;
import com.welvalin.client.MessageFilter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen message handling on the HUD: recolouring and hiding of titles,
 * subtitles and action-bar messages.
 *
 * <p>This is route 1 of the screen filter (see
 * {@code mixin/client/ScreenMessagePacketMixin} for route 2); both go through
 * {@link MessageFilter}. Every hook is gated to Donut servers and contained: a
 * failure returns the text vanilla expects rather than cascading.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class ScreenMessageMixin {

    /** Vanilla's title clear, used to retire a hidden title or subtitle. */
    @Shadow
    public void method_34003() {
        // The body never runs: Mixin binds this to the target's own method. The throw only flags a
        // call that was not bound.
        throw new AssertionError("shadow");
    }

    // --- title ---

    @ModifyVariable(method = "method_34004",
            at = @At("HEAD"), argsOnly = true)
    private class_2561 welvaLin$recolorTitle(class_2561 title) {
        // The argument is rewritten at HEAD, before vanilla uses it.
        return welvaLin$recolor(title, "hud:title");
    }

    // A hidden title is cleared and the vanilla write is cancelled.
    @Inject(method = "method_34004", at = @At("HEAD"), cancellable = true)
    private void welvaLin$hideTitle(class_2561 title, CallbackInfo ci) {
        if (welvaLin$hides("hud:title", title)) {
            // Clearing before cancelling retires a title already on screen; cancelling alone would
            // leave the previous one visible.
            method_34003();
            ci.cancel();
        }
    }

    // --- subtitle ---

    @ModifyVariable(method = "method_34002",
            at = @At("HEAD"), argsOnly = true)
    private class_2561 welvaLin$recolorSubtitle(class_2561 subtitle) {
        return welvaLin$recolor(subtitle, "hud:subtitle");
    }

    // Same as the title hide: clear the title state and cancel the write.
    @Inject(method = "method_34002", at = @At("HEAD"), cancellable = true)
    private void welvaLin$hideSubtitle(class_2561 subtitle, CallbackInfo ci) {
        if (welvaLin$hides("hud:subtitle", subtitle)) {
            // This clears the whole title state, so hiding a subtitle also removes the current
            // title.
            method_34003();
            ci.cancel();
        }
    }

    // --- action bar ---

    @ModifyVariable(method = "method_1758",
            at = @At("HEAD"), argsOnly = true)
    private class_2561 welvaLin$recolorOverlay(class_2561 message) {
        return welvaLin$recolor(message, "hud:actionbar");
    }

    // Overlay hide: cancel the action-bar write outright so the line never shows.
    @Inject(method = "method_1758", at = @At("HEAD"), cancellable = true)
    private void welvaLin$hideOverlay(class_2561 message, boolean tinted, CallbackInfo ci) {
        if (welvaLin$hides("hud:actionbar", message)) {
            // Unlike the title hooks, nothing is cleared here, so an earlier action-bar message is
            // left as is.
            ci.cancel();
        }
    }

    /**
     * Routes an on-screen message through {@link MessageFilter} and returns the
     * (possibly recoloured) text. Gated by {@link DonutServerState#isEnabledForServer()}
     * so it is a no-op on other servers. Contained: a failure yields the
     * original text.
     */
    private static class_2561 welvaLin$recolor(class_2561 text, String route) {
        // On null input or a non-Donut server the same reference is returned, so vanilla sees
        // exactly what it passed.
        if (text == null || !DonutServerState.isEnabledForServer()) {
            return text;
        }
        try {
            class_2561 recolored = MessageFilter.recolorOnScreen(text);
            // A null result means no recolour applies.
            if (recolored == null) {
                return text;
            }

            // Logs at info for every recoloured message, with the text before recolouring.
            WelvaLin.LOGGER.info("[Donut Utilities] [screen] route={} verdict=RECOLOUR text='{}'",
                    route, text.getString());
            return recolored;
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] [screen] route={} recolour failed", route, e);
            return text;
        }
    }

    /**
     * Routes an on-screen message through {@link MessageFilter} and reports
     * whether it should be hidden. Gated and contained identically to
     * {@link #welvaLin$recolor}; a failure returns {@code false} so the
     * message is left visible.
     */
    private static boolean welvaLin$hides(String route, class_2561 text) {
        // Off Donut servers, or on null text, nothing is hidden.
        if (text == null || !DonutServerState.isEnabledForServer()) {
            return false;
        }
        try {
            return MessageFilter.isHiddenOnScreen(route, text);
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] [screen] route={} filter failed", route, e);
            // On failure the message stays visible rather than disappearing silently.
            return false;
        }
    }
}
