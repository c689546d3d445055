/*
 * Wires the mod into the client: it loads the configs, builds one ChatTp controller, one
 * ChatTp-here controller and one market controller that all handlers share, and registers five key
 * bindings, a per-tick handler, game and chat message handlers, join and disconnect handlers, two
 * client commands and the queue overlays. The JOIN handler sets the server state from the server
 * address and DISCONNECT clears it. Every tick, message, command, HUD and screen hook checks
 * DonutServerState.isEnabledForServer() and otherwise passes messages through or does nothing.
 * Within a tick, key presses are handled before the feature ticks, and the feature ticks share one
 * try so a failure is logged and reported instead of escaping.
 */
package com.welvalin.client;

import com.welvalin.WelvaLin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_634;
import net.minecraft.class_642;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class WelvaLinClient implements ClientModInitializer {

    /**
     * One category shared by all five key bindings.
     */
    private static final class_304.class_11900 CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("donut_utilities", "general"));

    /** Minimum gap between /rtp presses. */
    private static final long RTP_COOLDOWN_MS = 500L;
    /**
     * Kept on the instance the tick lambda captures, so it persists across ticks; starting at 0
     * lets the first press pass the cooldown.
     */
    private long lastRtpAt = 0L;

    @Override
    public void onInitializeClient() {
        // Configs load before the controllers are built and before any hook is registered, so the
        // first tick and first message already see loaded settings.
        ChatTpConfig.load();
        ChatTpHereConfig.load();
        TeamConfig.load();
        MarketConfig.load();
        HardCacheStore.load();
        ChatRecolor.load();

        ChatTpController controller = new ChatTpController();
        ChatTpHereController hereController = new ChatTpHereController();
        MarketController marketController = new MarketController();
        // The filter receives the same ChatTp controller instance that the tick and message
        // handlers drive.
        MessageFilter.init(controller);

        // Default keys: toggle M, rtp N, settings K, here-toggle B, expand-stats J.
        class_304 toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.donut_utilities.toggle", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_M, CATEGORY
        ));

        class_304 rtpKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.donut_utilities.rtp", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_N, CATEGORY
        ));

        class_304 settingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.donut_utilities.config", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_K, CATEGORY
        ));

        // Toggles the ChatTP-here queue.
        class_304 hereToggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.donut_utilities.here_toggle", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_B, CATEGORY
        ));

        class_304 expandStatsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.donut_utilities.expand_stats", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J, CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!DonutServerState.isEnabledForServer()) {
                // Off-donut: no features run; just drain queued key presses so an
                // off-donut keypress isn't replayed the instant we join donut.
                drainPresses(toggleKey, rtpKey, settingsKey, hereToggleKey, expandStatsKey);
                // Passing false keeps the stats expander from staying in its held state while
                // off-server.
                StatsExpander.update(false);   // not held
                return;
            }

            // Check key presses FIRST -- before any ticking feature code
            // that could throw and kill the rest of this tick handler.
            while (toggleKey.method_1436()) {
                // While ChatTP is unavailable, every press only shows the notice; otherwise a
                // press is ignored while the here-queue is active.
                if (ChatTpController.UNAVAILABLE) {
                    DonutNotify.chatTpUnavailable();
                } else if (!hereController.isActive()) {   // the two TP queues are mutually exclusive
                    controller.toggle(client);
                }
            }
            // Each while loop runs until the key reports no further press, so every press queued
            // since the last tick is handled in this tick.
            while (hereToggleKey.method_1436()) {
                if (!controller.isActive()) hereController.toggle(client);
            }
            while (rtpKey.method_1436()) {
                // continue rather than break keeps draining presses, so presses made in streamer
                // mode are discarded instead of firing later.
                if (ChatTpConfig.get().streamerMode) continue;   // keybinds off while in streamer mode
                long now = System.currentTimeMillis();
                // Example: presses 300 ms apart send only the first command, since 300 < 500;
                // extra presses queued in the same tick are dropped the same way.
                if (now - lastRtpAt < RTP_COOLDOWN_MS) continue; // cooldown guard
                // Not gated on the ChatTP queues.
                if (client.method_1562() != null) {
                    client.method_1562().method_45730("rtp");
                    DonutNotify.rtpSent();
                    lastRtpAt = now;
                }
            }
            while (settingsKey.method_1436()) {
                // The main queue is disabled before the settings screen opens; the currently open
                // screen is passed to createScreen.
                controller.disableForSettings(client);
                client.method_1507(ChatTpConfig.createScreen(client.field_1755, controller));
            }

            // One try covers every feature below: an exception skips the remaining features for
            // this tick, while the key handling above has already run.
            try {
                // React to player death.
                if (client.field_1724 != null && client.field_1724.method_29504()) {
                    // Runs on every tick the player is dead, not once per death, and before either
                    // queue ticks.
                    controller.deactivateOnDeath(client);
                    hereController.deactivateOnDeath(client);
                }

                controller.tick(client);
                hereController.tick(client);

                // Team auto-population.
                TeamAutoPopulate.get().tick(client);

                // Holding the expand-stats key expands the stats; a press without
                // a usable API key notifies instead.
                boolean expandJustPressed = false;
                while (expandStatsKey.method_1436()) expandJustPressed = true;
                // Presses are drained into one flag, so several presses in a tick give a single
                // notice; the held state is passed to the expander every tick regardless.
                if (expandJustPressed && !DonutApi.isUsable()) DonutNotify.expandNeedsApiKey();
                StatsExpander.update(expandStatsKey.method_1434());

                // Balance and bounty managers receive both queues' active flags each tick.
                BalanceManager.get().tick(client, controller.isActive(), hereController.isActive());
                BountyManager.get().tick(client, controller.isActive(), hereController.isActive());
                TotemCounter.get().tick(client);
                // Last in the chain, so an exception in any earlier feature skips the market check
                // for that tick.
                marketController.tick(client);
            } catch (Exception e) {
                WelvaLin.LOGGER.warn("[Donut Utilities] Feature tick error", e);
                DonutNotify.error(e.toString());
            }
        });

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!DonutServerState.isEnabledForServer()) return true;           // off-donut: pass through
            // Returning false cancels the message. Overlay messages skip the handlers and
            // recolouring; only the on-screen filter for the "chat:actionbar" key decides them.
            if (overlay) return !MessageFilter.isHiddenOnScreen("chat:actionbar", message);
            // Our own response lines (in whichever configured style) are exempt:
            // pass through untouched — filters, recolor, and the handlers would
            // otherwise see our own messages.
            if (DonutNotify.isOwnMessage(DonutMessages.strip(message.getString()))) return true;
            try {
                // The controller, balance and bounty handlers see the original message before any
                // recolouring.
                controller.onMessage(message);
                BalanceManager.get().onMessage(message);
                BountyManager.get().onMessage(message);
                class_2561 recolored = ChatRecolor.recolor(message);
                // A recoloured copy is added to chat and the original cancelled, so the message
                // filter is never consulted for recoloured messages.
                if (recolored != null) {                    // re-posted in the chosen scheme
                    class_310.method_1551().field_1705.method_1743().method_1812(recolored);
                    return false;                           // cancel the original
                }
            } catch (Exception e) {
                // After an error the code falls through to the filter, so a failing handler does
                // not drop the message.
                WelvaLin.LOGGER.warn("[Donut Utilities] Message handling error", e);
                DonutNotify.error(e.toString());
            }
            return showMessage(message);
        });

        // Player chat reaches only the ChatTp controller and the recolouring; there is no
        // own-message or overlay check here.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            if (!DonutServerState.isEnabledForServer()) return true;           // off-donut: pass through
            try {
                controller.onMessage(message);
                class_2561 recolored = ChatRecolor.recolor(message);
                if (recolored != null) {                    // re-posted in the chosen scheme
                    class_310.method_1551().field_1705.method_1743().method_1812(recolored);
                    return false;                           // cancel the original
                }
            } catch (Exception e) {
                WelvaLin.LOGGER.warn("[Donut Utilities] Message handling error", e);
                DonutNotify.error(e.toString());
            }
            // The message filter decides last.
            return showMessage(message);
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Detect donut on EVERY server, before any gating.
            String address = serverAddress(client, handler);
            // onJoin runs before the enabled check, so the flag reflects the server just joined;
            // address may be null when serverAddress finds none.
            DonutServerState.onJoin(address);
            boolean donut = DonutServerState.isEnabledForServer();
            WelvaLin.LOGGER.info(
                    "[Donut Utilities] Joined '{}' — DonutSMP: {}", address, donut);

            // Off-donut: nothing else to do.
            if (!donut) return;

            // Session state is reset again on a donut join, in addition to the disconnect reset.
            controller.resetSession();
            BountyManager.get().resetSession();
            TotemCounter.get().resetSession();

            // Remind that public chat is hidden.
            if (!ChatTpConfig.get().displayPublicChat) {
                DonutNotify.publicChatHidden();
            }
        });

        // Full reset on disconnect to avoid stale state when reconnecting.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Runs on every server; the server state is cleared first, so every gated hook goes
            // inert until the next join. KnownNames.clear drops all recovered names.
            DonutServerState.onDisconnect();   // unknown server -> inert again
            controller.onDisconnect();
            hereController.onDisconnect();
            SelfCommands.clear();
            TeamAutoPopulate.get().reset();
            BalanceManager.get().resetSession();
            BountyManager.get().resetSession();
            TotemCounter.get().resetSession();
            KnownNames.clear();
            StatsExpander.update(false);   // not held
        });

        // /donutils opens the settings screen, like the settings key.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("donutils")
                        .requires(source -> DonutServerState.isEnabledForServer())
                        .executes(ctx -> {
                            class_310 mc = ctx.getSource().getClient();
                            // Work is deferred through execute; null is passed as the open screen,
                            // unlike the key path.
                            mc.execute(() -> {
                                controller.disableForSettings(mc);
                                mc.method_1507(ChatTpConfig.createScreen(null, controller));
                            });
                            // Brigadier treats the returned 1 as a successful command result.
                            return 1;
                        })));

        // The requires predicate makes both commands unavailable while off-donut.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("market")
                        .requires(source -> DonutServerState.isEnabledForServer())
                        .executes(ctx -> {
                            printMarketMedians(ctx.getSource());
                            return 1;
                        })));

        // Draw the overlays as a HUD element
        ChatTpOverlay overlay = new ChatTpOverlay(controller);
        ChatTpHereOverlay hereOverlay = new ChatTpHereOverlay(hereController);
        // The HUD element draws only when no screen is open; the screen hook below draws over open
        // screens, so the overlays are never drawn twice in one frame.
        HudElementRegistry.addLast(
                class_2960.method_60655("donut_utilities", "queue_overlay"),
                (context, tickCounter) -> {
                    // Only if donut connected and no menu screen is open
                    if (DonutServerState.isEnabledForServer()
                            && class_310.method_1551().field_1755 == null) {
                        overlay.render(context);
                        hereOverlay.render(context);
                    }
                }
        );

        // Draw the overlays over open screens too
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // A render listener is attached to every screen at initialisation, so the overlays
            // appear on any screen.
            ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY, tickDelta) -> {
                if (!DonutServerState.isEnabledForServer()) return;   // off-donut: pure passthrough
                overlay.render(context);
                hereOverlay.render(context);

                try {
                    // Only this call is inside the try; an overlay render exception still
                    // propagates.
                    controller.onScreenRendered(client);
                } catch (Exception e) {
                    WelvaLin.LOGGER.warn(
                            "[Donut Utilities] Screen render error", e);
                    DonutNotify.error(e.toString());
                }
            });
        });

        WelvaLin.LOGGER.info(
                "[Donut Utilities] Minecraft {} detected — ChatTP {} (pre-1.21.6={})",
                ChatTpVersion.detectedVersion(),
                ChatTpController.UNAVAILABLE ? "UNAVAILABLE (needs 1.21.5 or earlier)" : "available",
                ChatTpVersion.isPre_1_21_6());
        WelvaLin.LOGGER.info("Donut Utilities client initialized");
    }

    /** Shown unless the message filter hides it. */
    private static boolean showMessage(class_2561 message) {
        // True means the message is shown.
        return !MessageFilter.isHidden(message);
    }

    /** Drain queued presses of keys we ignore while off-donut. */
    private static void drainPresses(class_304... keys) {
        for (class_304 key : keys) {
            // The empty body is intended: the loop only consumes presses.
            while (key.method_1436()) {
                // discard
            }
        }
    }

    /** Prefer the server entry's address, else the connection's address. */
    private static String serverAddress(class_310 client,
                                        class_634 handler) {
        // The saved server entry's address wins; otherwise the connection address as text; null
        // when neither exists, which is what onJoin then receives.
        class_642 info = client.method_1558();
        if (info != null && info.field_3761 != null) return info.field_3761;
        if (handler != null && handler.method_48296() != null
                && handler.method_48296().method_10755() != null) {
            return handler.method_48296().method_10755().toString();
        }
        return null;
    }

    /** /market: prints the cached market medians and current prices. */
    private static void printMarketMedians(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43473()
                .method_10852(class_2561.method_43470("[Donutils] ")
                        .method_54663(DonutNotify.ORANGE))
                .method_10852(class_2561.method_43470(
                        "Market medians" + updatedAgeSuffix())
                        .method_54663(DonutNotify.GRAY)));
        java.util.Map<String, PriceApi.Entry> snapshot = PriceApi.snapshot();
        // With no cached data, only the header and a retry notice are printed.
        if (snapshot.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(
                    "No market data cached yet — try again in a few seconds.")
                    .method_54663(DonutNotify.GRAY));
            return;
        }
        // Entries print sorted by name; a missing median or current price shows as a dash.
        snapshot.values().stream()
                .sorted(java.util.Comparator.comparing(PriceApi.Entry::name))
                .forEach(e -> source.sendFeedback(class_2561.method_43473()
                        .method_10852(class_2561.method_43470(e.name())
                                .method_54663(0x00FC88))
                        .method_10852(class_2561.method_43470("  median ")
                                .method_54663(DonutNotify.GRAY))
                        .method_10852(class_2561.method_43470(
                                e.median() == null ? "—"
                                        : BalanceManager.formatMoney(e.median()))
                                .method_54663(DonutNotify.RED))
                        .method_10852(class_2561.method_43470("  now ")
                                .method_54663(DonutNotify.GRAY))
                        .method_10852(class_2561.method_43470(
                                e.currentMinPrice() == null ? "—"
                                        : BalanceManager.formatMoney(e.currentMinPrice()))
                                .method_54663(DonutNotify.GREEN))));
    }

    private static String updatedAgeSuffix() {
        String updatedAt = PriceApi.updatedAt();
        if (updatedAt == null) return "";
        try {
            // updatedAt is parsed as an ISO-8601 instant. Example: 150000 ms old gives 150000 /
            // 60000 = 2, so " (updated 2m ago)"; a future timestamp clamps to 0m, and a null or
            // unparsable value gives an empty suffix.
            long ageMs = System.currentTimeMillis()
                    - java.time.Instant.parse(updatedAt).toEpochMilli();
            return " (updated " + Math.max(0, ageMs / 60_000) + "m ago)";
        } catch (Exception e) {
            return "";
        }
    }
}
