package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.welvalin.mixin.client.ClickableWidgetAccessor;
import com.welvalin.mixin.client.DialogScreenAccessor;
import com.welvalin.mixin.client.ScreenDrawablesAccessor;
import com.welvalin.mixin.client.TooltipAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11419;
import net.minecraft.class_11426;
import net.minecraft.class_11432;
import net.minecraft.class_11473;
import net.minecraft.class_11519;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4069;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5251;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import net.minecraft.class_7923;
import net.minecraft.class_9110;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Diagnostic: dumps everything Donut's {@code /friend} screen exposes to the
 * client (title, text widgets, tooltips, container slots/tooltips) every time
 * the visible screen <em>changes</em> while a window is armed.
 *
 * <p>Armed by running {@code /friend}: the probe then logs each new screen it
 * sees for a limited window &mdash; so clicking <strong>Filter</strong> walks
 * the menu through its filter tabs and each one is captured.
 *
 * <p>Everything is logged under {@code [Donut Utilities] [FriendProbe]}.
 */
@Environment(EnvType.CLIENT)
public final class FriendScreenProbe {

    /** How long /friend keeps the probe armed (seconds). */
    private static final int ARM_SECONDS = 180;
    /**
     * The long suffix forces 64-bit multiplication; 180 seconds gives 180000 ms.
     */
    private static final long ARM_MS = ARM_SECONDS * 1000L;
    /** Hard cap so a runaway menu can never spam the log forever. */
    private static final int MAX_DUMPS = 40;
    /** Widget-tree recursion limit when hunting for clickables. */
    private static final int MAX_DEPTH = 12;
    /** Minimum gap between dumps. */
    private static final long MIN_GAP_MS = 200;
    /** Safety cap on one record dump. */
    private static final int MAX_RECORD_CHARS = 30_000;
    /** Chunk size for splitting long log lines. */
    private static final int CHUNK = 220;

    /** Strings the probe knows are NOT player names. */
    private static final Set<String> KNOWN_NON_NAMES = Set.of("filter", "search", "+ follow");

    /**
     * Single shared instance; all state is plain fields touched from the command hook and the tick
     * without locking.
     */
    private static final FriendScreenProbe INSTANCE = new FriendScreenProbe();

    /** Probe is active until this wall-clock time. */
    private long armedUntil;
    /** Wall-clock time of the last dump, for {@link #MIN_GAP_MS}. */
    private long lastDumpAt;
    /**
     * Counts dumps in the current armed window; reset to zero on each accepted arm, never by the
     * tick.
     */
    private int dumps;
    /**
     * Starts empty so the first screen after arming always differs and is dumped; arming resets it
     * for the same reason.
     */
    private String lastSignature = "";
    /** True once the post-close summary line has been emitted for this window. */
    private boolean closeLogged = true;
    /** One-shot: skip the next arm. */
    private boolean suppressNext;

    private FriendScreenProbe() {
    }

    public static FriendScreenProbe get() {
        return INSTANCE;
    }

    /**
     * Guarantee the very NEXT {@code /friend} command neither arms the probe nor
     * resets its dump count.
     */
    public void suppressNextCommand() {
        suppressNext = true;
    }

    /**
     * Arm the probe when the player runs {@code /friend}. Called for every sent
     * command; ignores anything else.
     *
     * @param command the command as typed, without the leading slash
     */
    public void onCommandSent(String command) {
        // Null becomes an empty string, which matches no prefix below and returns early.
        String c = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        // Accepts both spellings with or without arguments, but not words that merely start with
        // "friend" such as "friendly".
        if (!c.equals("friend") && !c.startsWith("friend ")
                && !c.equals("friends") && !c.startsWith("friends ")) {
            return;
        }
        // The suppress flag is consumed only by a matching command, so unrelated commands leave it
        // set for the next /friend.
        if (suppressNext) {
            suppressNext = false;
            return;
        }
        // Re-arming while already armed extends the window and restarts the dump count from zero.
        armedUntil = System.currentTimeMillis() + ARM_MS;
        lastSignature = "";
        dumps = 0;
        closeLogged = false;
        log("armed by '/{}' — dumping every screen change for {}s (max {} dumps). "
                + "Open the menu, then click Filter through all three tabs to capture each one.",
                c, ARM_SECONDS, MAX_DUMPS);
    }

    /** Called every client tick. Dumps the current screen when it changes. */
    public void tick(class_310 client) {
        long now = System.currentTimeMillis();
        // Once the window expires, the summary is logged exactly once per arm because closeLogged
        // is set before logging.
        if (now > armedUntil) {
            if (!closeLogged) {
                closeLogged = true;
                log("window closed after {} dump(s). Run /friend again to re-arm.", dumps);
            }
            return;
        }
        // The rate gap is checked before the screen is read, so a change during the 200 ms gap is
        // picked up on a later tick if it is still visible.
        if (dumps >= MAX_DUMPS || now - lastDumpAt < MIN_GAP_MS) return;

        class_437 screen = client.field_1755;
        // Chat and the mod's own settings screen are skipped so opening them between menus does
        // not consume a dump or alter the signature.
        if (screen == null || screen instanceof class_408 || screen instanceof ChatTpSettingsScreen) return;

        try {
            List<class_339> widgets = new ArrayList<>();
            collectWidgets(screen.method_25396(), widgets, 0);

            String signature = signature(screen, widgets);
            // The signature is compared before lastDumpAt is set, so an unchanged screen never
            // delays the next real change.
            if (signature.equals(lastSignature)) return; // same screen still open — wait for the next one
            lastSignature = signature;
            lastDumpAt = now;
            // The counter increments before dumping so the header shows a 1-based number, and a
            // dump that throws still counts against the cap.
            dumps++;
            dump(client, screen, widgets);
        } catch (Exception e) {
            // Diagnostics must never take the mod down.
            WelvaLin.LOGGER.warn("[Donut Utilities] [FriendProbe] dump failed", e);
        }
    }

    // ------------------------------------------------------------------
    // dumping
    // ------------------------------------------------------------------

    private void dump(class_310 client, class_437 screen, List<class_339> widgets) {
        log("================ FRIEND PROBE DUMP #{} ================", dumps);
        log("screen class   : {}", screen.getClass().getName());
        log("screen title   : '{}'  runs={}", plain(screen.method_25440()), runs(screen.method_25440()));
        log("screen kind    : dialog={}  container={}",
                screen instanceof class_11473, screen instanceof class_465);

        log("widgets found  : {}", widgets.size());

        // Dialog data is read only for dialog screens because the accessor cast is valid only
        // there.
        if (screen instanceof class_11473) dumpDialogData(screen);
        dumpWidgets(client, widgets);
        dumpDrawables(screen, widgets);

        // Container slots are dumped only for handled screens, which own a screen handler.
        if (screen instanceof class_465<?> handled) dumpContainer(client, handled);

        dumpUsernameVerdict(widgets);
        log("================ END DUMP #{} ================", dumps);
    }

    // --- 0. Dialog data (via the client accessor) ---

    private void dumpDialogData(class_437 screen) {
        class_11419 dialog = ((DialogScreenAccessor) screen).donutGetDialog();
        if (dialog == null) {
            log("-- dialog data: null (accessor returned nothing)");
            return;
        }
        log("-- dialog data ------------------------------------------");
        log("dialog class   : {}", dialog.getClass().getName());
        log("dialog title   : '{}'  runs={}", plain(dialog.comp_4305().comp_4301()),
                runs(dialog.comp_4305().comp_4301()));

        List<class_11432> body = dialog.comp_4305().comp_4304();
        log("dialog body    : {} element(s)", body.size());
        for (int i = 0; i < body.size(); i++) {
            class_11432 element = body.get(i);
            // Each body element's text is capped at 600 characters to keep one line bounded.
            log("  body[{}] {} = {}", i, element.getClass().getSimpleName(), truncate(String.valueOf(element), 600));
        }

        log("dialog inputs  : {}", dialog.comp_4305().comp_4394());

        if (dialog instanceof class_11426 multi) {
            List<class_11519> actions = multi.comp_4317();
            log("dialog buttons : {} (columns={})", actions.size(), multi.comp_4310());
            for (int i = 0; i < actions.size(); i++) {
                class_11519 button = actions.get(i);
                class_2561 label = button.comp_4390().comp_4298();
                Optional<class_2561> tooltip = button.comp_4390().comp_4299();
                log("  btn[{}] label='{}'", i, plain(label));
                log("         labelRuns={}", runs(label));
                log("         tooltip={}", tooltip.map(FriendScreenProbe::plain).orElse("<none>"));
                tooltip.ifPresent(t -> log("         tooltipRuns={}", runs(t)));
                log("         action={}", button.comp_4391().map(String::valueOf).orElse("<none>"));
            }
            log("dialog exit    : {}", multi.comp_4395().map(String::valueOf).orElse("<none>"));
        }

        // The whole record, verbatim — includes anything the styled screen does not show.
        log("-- dialog record (verbatim) -----------------------------");
        // The record is capped at 30000 characters, then split into 220-character log lines,
        // giving at most 137 lines.
        logChunked(truncate(String.valueOf(dialog), MAX_RECORD_CHARS));
    }

    // --- 1. Text + tooltips of every widget ----------------

    private void dumpWidgets(class_310 client, List<class_339> widgets) {
        log("-- widgets ----------------------------------------------");
        for (int i = 0; i < widgets.size(); i++) {
            class_339 widget = widgets.get(i);
            class_2561 message = widget.method_25369();
            log("  [{}] {} pos=({},{}) size={}x{} active={} visible={}",
                    i, widget.getClass().getSimpleName(),
                    widget.method_46426(), widget.method_46427(),
                    widget.method_25368(), widget.method_25364(),
                    widget.field_22763, widget.field_22764);
            log("       label='{}'  stripped='{}'",
                    plain(message), DonutMessages.strip(plain(message)));
            log("       labelRuns={}", runs(message));

            // Tooltip: a widget's tooltip hangs off its tooltip state, not a field.
            class_7919 tooltip = tooltipOf(widget);
            if (tooltip != null) {
                class_2561 content = ((TooltipAccessor) tooltip).donutGetContent();
                if (content != null) {
                    // Newlines are escaped so a multi-line tooltip stays on one log line.
                    log("       tooltip='{}'", plain(content).replace("\n", "\\n"));
                    log("       tooltipRuns={}", runs(content));
                }
                // Wrapped lines are logged in addition to the raw content because wrapping can
                // split styled runs differently.
                List<class_5481> lines = tooltip.method_47405(client);
                for (int l = 0; l < lines.size(); l++) {
                    log("       tipLine[{}] {}", l, orderedRuns(lines.get(l)));
                }
            }
        }
    }

    // --- 2. The raw drawables list (catches things that never got recursed into) ---

    private void dumpDrawables(class_437 screen, List<class_339> widgets) {
        List<class_4068> drawables = ((ScreenDrawablesAccessor) screen).donutGetDrawables();
        if (drawables == null || drawables.isEmpty()) return;
        List<String> extras = new ArrayList<>();
        for (class_4068 drawable : drawables) {
            // Widgets already listed are skipped so only drawables missed by the recursive walk
            // are named; contains is a linear scan per drawable.
            if (drawable instanceof class_339 widget && widgets.contains(widget)) continue;
            extras.add(drawable.getClass().getSimpleName());
        }
        log("-- draw-only children: {} (non-widget: {})", drawables.size(), extras);
    }

    // --- 3. Container screens: slot contents + lore ---

    private void dumpContainer(class_310 client, class_465<?> screen) {
        class_1703 handler = screen.method_17577();
        log("-- container slots (syncId={}, slots={}) ----------------",
                handler.field_7763, handler.field_7761.size());
        for (class_1735 slot : handler.field_7761) {
            // Our own player inventory is noise; keep only the menu's own slots.
            if (client.field_1724 != null && slot.field_7871 == client.field_1724.method_31548()) continue;
            class_1799 stack = slot.method_7677();
            // Empty stacks are not logged, so slot indexes in the output can have gaps.
            if (stack.method_7960()) continue;

            class_2561 name = stack.method_7964();
            log("  slot[{}] item={} count={}",
                    slot.field_7874, class_7923.field_41178.method_10221(stack.method_7909()),
                    stack.method_7947());
            log("           name='{}'  stripped='{}'", plain(name), DonutMessages.strip(plain(name)));
            log("           nameRuns={}", runs(name));

            class_9290 lore = stack.method_58694(class_9334.field_49632);
            if (lore != null) {
                List<class_2561> lines = lore.comp_2400();
                for (int l = 0; l < lines.size(); l++) {
                    log("           lore[{}]='{}' runs={}", l, plain(lines.get(l)), runs(lines.get(l)));
                }
            }
            // Where a player-head picker would keep the target username.
            log("           profile={}", String.valueOf(stack.method_58694(class_9334.field_49617)));
            // The full component map is capped at 1200 characters.
            log("           components={}", truncate(String.valueOf(stack.method_57353()), 1200));
        }
    }

    // --- 4. Would the extraction keep THIS menu? -------------------------

    private void dumpUsernameVerdict(List<class_339> widgets) {
        List<String> accepted = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        for (class_339 widget : widgets) {
            // Labels are color-stripped and trimmed before classification; blank labels are
            // counted in no list.
            String label = DonutMessages.strip(plain(widget.method_25369())).trim();
            if (label.isEmpty()) continue;
            // The chrome check is case-insensitive and runs before the name pattern, so an entry
            // like "search" is excluded even if it would match.
            if (KNOWN_NON_NAMES.contains(label.toLowerCase(Locale.ROOT))) excluded.add(label);
            else if (TeamConfig.VALID_NAME.matcher(label).matches()) accepted.add(label.toUpperCase(Locale.ROOT));
            else rejected.add(label);
        }
        log("-- username verdict -------------------------------------");
        log("would ADD ({})      : {}", accepted.size(), accepted);
        log("skipped as chrome   : {}", excluded);
        log("failed name check   : {}", rejected);
    }

    // ------------------------------------------------------------------
    // widget collection
    // ------------------------------------------------------------------

    private static void collectWidgets(List<? extends class_364> elements, List<class_339> out, int depth) {
        // Depth starts at 0, so up to 13 nested levels are walked before recursion stops.
        if (depth > MAX_DEPTH) return;
        for (class_364 element : elements) {
            if (element instanceof class_339 widget) {
                out.add(widget);
                // Also pick up the widget's own children.
                widget.method_48206(child -> {
                    // Children are de-duplicated against the whole output list; the top-level
                    // widget itself can still be added again if reached through a parent.
                    if (child != widget && !out.contains(child)) out.add(child);
                });
            }
            // An element can be both a widget and a parent, so both branches may run for it.
            if (element instanceof class_4069 parent) {
                collectWidgets(parent.method_25396(), out, depth + 1);
            }
        }
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    /** Identity of the visible menu: class + every widget label + tooltip + slot item. */
    private static String signature(class_437 screen, List<class_339> widgets) {
        // The class name leads so two screens with identical labels but different types still
        // differ.
        StringBuilder sb = new StringBuilder(screen.getClass().getName());
        for (class_339 widget : widgets) {
            sb.append('|').append(plain(widget.method_25369()));
            class_7919 tooltip = tooltipOf(widget);
            if (tooltip != null) {
                class_2561 content = ((TooltipAccessor) tooltip).donutGetContent();
                // A tooltip with null content still appends the separator, so "has empty tooltip"
                // differs from "no tooltip".
                sb.append('~').append(content == null ? "" : plain(content));
            }
        }
        if (screen instanceof class_465<?> handled) {
            for (class_1735 slot : handled.method_17577().field_7761) {
                // Empty slots still append a separator, so item position changes alter the
                // signature even when names match.
                sb.append('#').append(plain(slot.method_7677().method_7964()));
            }
        }
        return sb.toString();
    }

    /** The widget's tooltip, read from its tooltip state. */
    private static class_7919 tooltipOf(class_339 widget) {
        class_9110 state = ((ClickableWidgetAccessor) widget).donutGetTooltipState();
        return state == null ? null : state.method_56137();
    }

    private static String plain(class_2561 text) {
        return text == null ? "" : text.getString();
    }

    /** Flatten every styled run in a text component so colors are visible. */
    private static String runs(class_2561 text) {
        if (text == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        text.method_27658((style, string) -> {
            // Empty segments are dropped so the output lists only runs with visible text.
            if (!string.isEmpty()) {
                sb.append("['").append(string.replace("\n", "\\n"))
                        .append("' ").append(describe(style)).append(']');
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return sb.toString();
    }

    /** Same, but for an already-wrapped tooltip line (walks codepoints in order). */
    private static String orderedRuns(class_5481 line) {
        StringBuilder sb = new StringBuilder();
        StringBuilder run = new StringBuilder();
        // A one-element array lets the lambda update the current style, which a plain local
        // cannot.
        class_2583[] current = new class_2583[1];
        line.accept((index, style, codePoint) -> {
            // A run is flushed each time the style changes, so consecutive code points with equal
            // style form one bracket.
            if (current[0] != null && !current[0].equals(style)) {
                sb.append("['").append(run).append("' ").append(describe(current[0])).append(']');
                run.setLength(0);
            }
            current[0] = style;
            run.appendCodePoint(codePoint);
            return true;
        });
        // The last run has no following style change, so it is flushed after the walk.
        if (current[0] != null) {
            sb.append("['").append(run).append("' ").append(describe(current[0])).append(']');
        }
        return sb.isEmpty() ? "<empty>" : sb.toString();
    }

    private static String describe(class_2583 style) {
        class_5251 color = style.method_10973();
        String colorText = color == null ? "color=NONE(inherits→white)"
                : "color=" + color.method_27721() + "/"
                        + String.format("#%06X", color.method_27716() & 0xFFFFFF);
        return colorText
                + (style.method_10984() ? " bold" : "")
                + (style.method_10966() ? " italic" : "")
                + (style.method_10986() ? " strike" : "");
    }

    private static String truncate(String s, int max) {
        // The suffix reports how much was cut; a 700-character string with max 600 reports 100
        // chars.
        return s.length() <= max ? s : s.substring(0, max) + "…<truncated " + (s.length() - max) + " chars>";
    }

    /** Split one long line into several log messages. */
    private static void logChunked(String s) {
        // An empty string logs nothing.
        for (int i = 0; i < s.length(); i += CHUNK) {
            log("  {}", s.substring(i, Math.min(s.length(), i + CHUNK)));
        }
    }

    private static void log(String message, Object... args) {
        WelvaLin.LOGGER.info("[Donut Utilities] [FriendProbe] " + message, args);
    }
}
