/*
 * Turns incoming server packets about dialogs and container menus into info-level log lines that
 * share one tag prefix. Each public hook checks off() first, then logs a summary and passes body
 * elements, buttons and item stacks to the private dump helpers. registryOps() builds
 * registry-aware JSON ops from the live connection, so dialogs and stacks can also be encoded
 * through their codecs and pretty-printed by the shared GSON instance. The class keeps no mutable
 * state between calls.
 */
package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11417;
import net.minecraft.class_11419;
import net.minecraft.class_11426;
import net.minecraft.class_11430;
import net.minecraft.class_11432;
import net.minecraft.class_11434;
import net.minecraft.class_11435;
import net.minecraft.class_11519;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_634;
import net.minecraft.class_6880;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Diagnostic logging for Donut's custom screens.
 *
 * <p>Two groups of logged packets:
 * <ul>
 *   <li>{@link #onShowDialog} / {@link #onClearDialog} &mdash; Donut's
 *       dialogs and modals (type, title, body, buttons, actions, and the
 *       full dialog as JSON).</li>
 *   <li>{@link #onOpenScreen} / {@link #onInventory} / {@link #onSlotUpdate}
 *       &mdash; Donut's <em>container</em> menus: handler type, window title,
 *       contents, and each stack's full component set incl.
 *       {@code minecraft:profile} and {@code minecraft:lore}.</li>
 * </ul>
 * Nothing is logged off Donut servers or off the client thread.
 */
@Environment(EnvType.CLIENT)
public final class PacketDiagnostics {

    public static final boolean ENABLED = true;
    /** {@code InventoryS2CPacket} syncId of the player's own inventory &mdash; filtered out (noise). */
    private static final int PLAYER_INVENTORY_SYNC_ID = 0;

    /**
     * Only static members are used, and this private constructor is never called.
     */
    private PacketDiagnostics() {
    }

    /** Pretty-printed GSON without HTML escaping, shared across every dump. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Gate: not connected to Donut, or not on the client thread. */
    private static boolean off() {
        // Both conditions are evaluated on every hook call, so switching servers or calling from
        // another thread stops logging at once without any stored flag.
        return !DonutServerState.isEnabledForServer()
                || !class_310.method_1551().method_18854();
    }

    /**
     * The dialog is logged in a fixed order: header, title line, body, buttons, then JSON.
     * Everything sits inside one try, so a failure in any accessor or codec becomes a warning and
     * never propagates back into packet handling.
     */
    public static void onShowDialog(class_6880<class_11419> entry) {
        if (off()) return;
        try {
            class_11419 dialog = entry.comp_349();
            class_11417 common = dialog.comp_4305();

            WelvaLin.LOGGER.info("[Donut Utilities] [diag] ===== ShowDialog =====");
            // entryKey falls back to <inline> when the entry's key Optional is empty; otherwise
            // the key's identifier is printed.
            WelvaLin.LOGGER.info("[Donut Utilities] [diag] type={} entryKey={}", dialog.getClass().getSimpleName(),
                    entry.method_40230().map(k -> k.method_29177().toString()).orElse("<inline>"));
            WelvaLin.LOGGER.info("[Donut Utilities] [diag] title='{}' externalTitle='{}' canCloseWithEscape={} pause={} afterAction={}",
                    str(common.comp_4301()),
                    common.comp_4302().map(PacketDiagnostics::str).orElse("<none>"),
                    common.comp_4303(), common.comp_4392(), common.comp_4393());

            List<class_11432> body = common.comp_4304();
            WelvaLin.LOGGER.info("[Donut Utilities] [diag] body: {} element(s), inputs: {}",
                    body.size(), common.comp_4394().size());
            // Each body element is logged with its list index, so body[2] in the log is the third
            // element.
            for (int i = 0; i < body.size(); i++) dumpBody(i, body.get(i));

            // Buttons are listed for only two dialog subtypes, under different labels (button[i]
            // versus action[i]); any other type still shows up in the JSON dump. The exit action
            // is logged only when present.
            if (dialog instanceof class_11430 simple) {
                List<class_11519> buttons = simple.method_71698();
                for (int i = 0; i < buttons.size(); i++) dumpButton("button[" + i + "]", buttons.get(i));
            } else if (dialog instanceof class_11426 multi) {
                List<class_11519> actions = multi.comp_4317();
                for (int i = 0; i < actions.size(); i++) dumpButton("action[" + i + "]", actions.get(i));
                multi.comp_4395().ifPresent(b -> dumpButton("exitAction", b));
            }

            // The JSON dump comes last because it may be skipped entirely when no registry access
            // exists yet.
            dumpDialogJson(dialog);
            WelvaLin.LOGGER.info("[Donut Utilities] [diag] ===== /ShowDialog =====");
        } catch (Exception e) {
            WelvaLin.LOGGER.warn("[Donut Utilities] [diag] ShowDialog dump failed", e);
        }
    }

    /**
     * Only logs the event; no state is cleared here.
     */
    public static void onClearDialog() {
        if (off()) return;
        WelvaLin.LOGGER.info("[Donut Utilities] [diag] ClearDialog (server closed the custom screen)");
    }

    /**
     * Unrecognised body types fall back to their toString, so new element kinds still appear in
     * the log.
     */
    private static void dumpBody(int index, class_11432 body) {
        if (body instanceof class_11435 plain) {
            WelvaLin.LOGGER.info("[Donut Utilities] [diag]   body[{}] plain_message contents='{}'",
                    index, str(plain.comp_4330()));
        } else if (body instanceof class_11434 item) {
            WelvaLin.LOGGER.info("[Donut Utilities] [diag]   body[{}] item showTooltip={} showDecorations={}",
                    index, item.comp_4327(), item.comp_4326());
            // The nested item reuses dumpItem with an indented label, so its components and JSON
            // line up under this body entry.
            dumpItem("    body[" + index + "].item", item.comp_4324());
            item.comp_4325().ifPresent(d -> WelvaLin.LOGGER.info(
                    "[Donut Utilities] [diag]     body[{}].description='{}'", index, str(d.comp_4330())));
        } else {
            WelvaLin.LOGGER.info("[Donut Utilities] [diag]   body[{}] {} -> {}",
                    index, body.getClass().getSimpleName(), body);
        }
    }

    private static void dumpButton(String label, class_11519 button) {
        WelvaLin.LOGGER.info("[Donut Utilities] [diag]   {} label='{}' tooltip='{}' action={}",
                label, str(button.comp_4390().comp_4298()),
                button.comp_4390().comp_4299().map(PacketDiagnostics::str).orElse("<none>"),
                button.comp_4391().map(Object::toString).orElse("<none>"));
    }

    /** Full dialog encoded as JSON. */
    private static void dumpDialogJson(class_11419 dialog) {
        // registryOps() returns null until the client has a network handler, so the JSON step is
        // skipped with a note rather than failing.
        class_6903<JsonElement> ops = registryOps();
        if (ops == null) {
            WelvaLin.LOGGER.info("[Donut Utilities] [diag]   (no registry access yet — skipping JSON dump)");
            return;
        }
        // On success the pretty-printed JSON is logged; on failure the codec's error message is
        // logged as a warning instead of throwing.
        DataResult<JsonElement> result = class_11419.field_60620.encodeStart(ops, dialog);
        result.result().ifPresent(json -> WelvaLin.LOGGER.info(
                "[Donut Utilities] [diag]   dialog JSON:\n{}", GSON.toJson(json)));
        result.error().ifPresent(err -> WelvaLin.LOGGER.warn(
                "[Donut Utilities] [diag]   dialog JSON encode failed: {}", err.message()));
    }

    // ----------------------------------------------------------------
    // Container menus
    // ----------------------------------------------------------------

    /** {@code OpenScreen}: a server container window is opening. */
    public static void onOpenScreen(class_3944 packet) {
        // The handler type is looked up in its registry, so the log shows a namespaced id rather
        // than a class name.
        if (off()) return;
        class_3917<?> type = packet.method_17593();
        class_2960 typeId = class_7923.field_41187.method_10221(type);
        WelvaLin.LOGGER.info("[Donut Utilities] [diag] OpenScreen syncId={} handlerType={} name='{}'",
                packet.method_17592(), typeId, str(packet.method_17594()));
    }

    /** {@code Inventory}: the server pushed a full container's contents (window opening or refresh). */
    public static void onInventory(class_2649 packet) {
        // syncId 0 is skipped as the player's own inventory. For example, a packet with syncId 0
        // is dropped, while one with syncId 3 is logged.
        if (off() || packet.comp_3837() == PLAYER_INVENTORY_SYNC_ID) return;
        List<class_1799> contents = packet.comp_3839();
        WelvaLin.LOGGER.info("[Donut Utilities] [diag] Inventory (container contents) syncId={} revision={} slots={}",
                packet.comp_3837(), packet.comp_3838(), contents.size());
        // Empty stacks are skipped, but i is the packet position, so numbering stays aligned with
        // the container. A 27-slot menu with items only at 0 and 13 yields exactly slot[0] and
        // slot[13].
        for (int i = 0; i < contents.size(); i++) {
            class_1799 stack = contents.get(i);
            if (!stack.method_7960()) dumpItem("  slot[" + i + "]", stack);
        }
    }

    /** {@code ScreenHandlerSlotUpdate}: one slot changed. */
    public static void onSlotUpdate(class_2653 packet) {
        // Unlike onInventory, even the header line is skipped for an empty stack, so a slot being
        // cleared leaves no trace.
        if (off() || packet.method_11452() == PLAYER_INVENTORY_SYNC_ID) return;
        class_1799 stack = packet.method_11449();
        if (stack.method_7960()) return;
        WelvaLin.LOGGER.info("[Donut Utilities] [diag] SlotUpdate syncId={} slot={} revision={}",
                packet.method_11452(), packet.method_11450(), packet.method_37439());
        dumpItem("  stack", stack);
    }

    /**
     * Each stack is logged as a summary line, then lore (only when non-empty), then the raw
     * component map, then JSON when registries are available.
     */
    private static void dumpItem(String label, class_1799 stack) {
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        WelvaLin.LOGGER.info("[Donut Utilities] [diag] {} item={} count={} name='{}'",
                label, itemId, stack.method_7947(), str(stack.method_7964()));
        // Lore lines, one per row.
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore != null && !lore.comp_2400().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Each lore line gets its own row prefixed with a bar, so multi-line lore stays
            // readable inside a single log entry.
            for (class_2561 line : lore.comp_2400()) sb.append("\n      | ").append(line.getString());
            WelvaLin.LOGGER.info("[Donut Utilities] [diag] {} lore:{}", label, sb);
        }
        WelvaLin.LOGGER.info("[Donut Utilities] [diag] {} components={}", label, stack.method_57353());
        class_6903<JsonElement> ops = registryOps();
        // Unlike dumpDialogJson, a null ops here silently omits the JSON line without a skip
        // message.
        if (ops != null) {
            DataResult<JsonElement> result = class_1799.field_24671.encodeStart(ops, stack);
            result.result().ifPresent(json -> WelvaLin.LOGGER.info(
                    "[Donut Utilities] [diag] {} JSON: {}", label, GSON.toJson(json)));
            result.error().ifPresent(err -> WelvaLin.LOGGER.warn(
                    "[Donut Utilities] [diag] {} JSON encode failed: {}", label, err.message()));
        }
    }

    /**
     * Returns <null> for a missing text so it is not confused with an empty string.
     */
    private static String str(class_2561 text) {
        return text == null ? "<null>" : text.getString();
    }

    /**
     * Builds fresh ops from the current connection's registries on every call; it returns null
     * when the client has no handler, and every caller checks for that.
     */
    private static class_6903<JsonElement> registryOps() {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) return null;
        class_7225.class_7874 registries = handler.method_29091();
        return class_6903.method_46632(JsonOps.INSTANCE, registries);
    }
}
