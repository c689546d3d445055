package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.welvalin.mixin.client.DialogScreenAccessor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11419;
import net.minecraft.class_11426;
import net.minecraft.class_11473;
import net.minecraft.class_11519;
import net.minecraft.class_11521;
import net.minecraft.class_11524;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_4264;
import net.minecraft.class_437;

/**
 * Adds a whole relationship bucket to the team in one go by reading DonutSMP's
 * own friend menu, instead of having a person retype every username.
 *
 * <p>It opens {@code /friend}, presses {@code Filter} until the All tab is shown,
 * and reads the list. Every entry with a {@code profile} click action whose
 * relationship matches the chosen mode is added to {@link TeamConfig}.
 */
@Environment(EnvType.CLIENT)
public final class TeamAutoPopulate {

    /** Which tab the menu is showing — the read has to be restricted to it. */
    @Environment(EnvType.CLIENT)
    private enum Tab {

        ALL("All"),

        FRIENDS("Friends"),

        FOLLOWING("Following"),

        FOLLOWERS("Followers");

        private final String label;

        Tab(String label) {

            this.label = label;
        }

        /**
         * Case-insensitive; null when no tab has this label.
         */
        static Tab byLabel(String label) {

            for (Tab tab : values()) {

                if (tab.label.equalsIgnoreCase(label)) {

                    return tab;
                }
            }

            return null;
        }
    }

    /** The relationship named on the first line of a row's tooltip. */
    @Environment(EnvType.CLIENT)
    private enum Relationship {

        FRIEND("Friends"),

        FOLLOWING("Following"),

        FOLLOWER("Follows you");

        private final String line;

        Relationship(String line) {

            this.line = line;
        }

        static Relationship byLine(String line) {

            for (Relationship relationship : values()) {

                if (relationship.line.equalsIgnoreCase(line)) {

                    return relationship;
                }
            }

            return null;
        }
    }

    /** Which bucket a populate run pulls in. */
    @Environment(EnvType.CLIENT)
    public enum Mode {

        /**
         * Each mode wants one relationship; no mode includes FOLLOWER.
         */
        FRIENDS("friends", EnumSet.of(Relationship.FRIEND)),

        FOLLOWING("following", EnumSet.of(Relationship.FOLLOWING));

        private final String description;

        private final Set<Relationship> wanted;

        Mode(String description, Set<Relationship> wanted) {

            this.description = description;
            this.wanted = wanted;
        }

        public String description() {

            return description;
        }
    }

    private static final Tab READ_TAB = Tab.ALL;

    private static final String FILTER_LABEL = "Filter";

    private static final String PROFILE_ARG = "profile ";

    private static final String LIST_ARG = "list ";

    private static final long MENU_TIMEOUT_MS = 10_000L;

    private static final long STEP_TIMEOUT_MS = 8_000L;

    private static final long CLICK_DELAY_MIN_MS = 140L;

    private static final long CLICK_DELAY_MAX_MS = 320L;

    /** Filter clicks allowed before giving up on reaching the read tab. */
    private static final int MAX_FILTER_CLICKS = 8;

    private static final int MAX_WIDGET_DEPTH = 12;

    /** The inline player-head glyph in each row's label. */
    private static final char HEAD_GLYPH = '\ufffc';

    /** Placeholder text that can appear in a row's label in place of the head. */
    private static final String HEAD_FALLBACK = "[unknown player head]";

    private static final TeamAutoPopulate INSTANCE = new TeamAutoPopulate();

    private final Random random = new Random();

    private Phase phase = Phase.IDLE;

    private Mode mode;

    private long deadline;

    private long nextActionAt;

    private int filterClicks;

    private class_437 observedScreen;

    private Tab observedTab;

    private boolean sawMenu;

    @Environment(EnvType.CLIENT)
    private enum Phase {

        IDLE,

        WAIT_MENU,

        WAIT_FILTER
    }

    private TeamAutoPopulate() {

    }

    public static TeamAutoPopulate get() {

        return INSTANCE;
    }

    public boolean isRunning() {

        return phase != Phase.IDLE;
    }

    /**
     * Does nothing, and gives no notice, when client.method_1562() is null; otherwise every field
     * of the run is reset here so nothing from an earlier or failed run carries over.
     */
    public void start(class_310 client, Mode mode) {

        if (client.method_1562() == null) {

            return;
        }

        this.mode = mode;
        this.phase = Phase.WAIT_MENU;
        this.filterClicks = 0;
        this.observedScreen = null;
        this.observedTab = null;
        this.sawMenu = false;
        // This 10 s deadline covers waiting for the menu to first open; each change seen in tick
        // later replaces it with an 8 s step deadline.
        this.deadline = System.currentTimeMillis() + MENU_TIMEOUT_MS;
        this.nextActionAt = 0L;

        WelvaLin.LOGGER.info("[Donut Utilities] [TeamAuto] Adding all {} \u2014 sending /friend.",
                mode.description());
        DonutNotify.teamPopulateStarted(mode.description());

        client.method_1562().method_45730("friend");
    }

    public void tick(class_310 client) {

        if (phase == Phase.IDLE) {

            return;
        }

        long now = System.currentTimeMillis();
        FriendMenu menu = FriendMenu.of(client.field_1755);

        // With no friend menu on screen the run keeps waiting until the current deadline passes;
        // sawMenu only picks which failure message is given.
        if (menu == null) {

            if (now > deadline) {

                fail(sawMenu
                        ? "the friend menu closed before the list could be read"
                        : "the friend menu never opened");
            }

            return;
        }

        sawMenu = true;

        Tab selected = menu.selectedTab();

        if (selected == null) {

            fail("the Filter button's tabs could not be read");
            return;
        }

        // The Filter click hasn't been answered yet: the tooltip is the old one but the
        // screen is the same instance.
        if (phase == Phase.WAIT_FILTER
                && client.field_1755 == observedScreen
                && selected == observedTab) {

            if (now > deadline) {

                fail("the server did not answer the Filter click");
            }

            return;
        }

        // Nothing has changed since the last look at this exact screen: act once the
        // delay has passed.
        if (client.field_1755 == observedScreen && selected == observedTab) {

            if (now < nextActionAt) {

                return;
            }

            if (selected != READ_TAB) {

                clickFilter(client, menu, selected, now);

            } else {

                scrape(client, menu);
            }

            return;
        }

        // A screen we haven't looked at, or a tooltip that just changed: wait for the
        // client to settle and look again.
        observedScreen = client.field_1755;
        observedTab = selected;
        phase = Phase.WAIT_MENU;
        deadline = now + STEP_TIMEOUT_MS;
        // nextLong's upper bound is exclusive, hence the +1; the delay is 140 to 320 ms inclusive.
        nextActionAt = now + random.nextLong(CLICK_DELAY_MIN_MS, CLICK_DELAY_MAX_MS + 1L);

        WelvaLin.LOGGER.info("[Donut Utilities] [TeamAuto] Friend menu open on the {} tab (want {}).",
                selected.label, READ_TAB.label);
    }

    /**
     * Presses the Filter button to move the menu on to its next tab.
     */
    private void clickFilter(class_310 client, FriendMenu menu, Tab selected, long now) {

        // Eight clicks is two full trips through the four tabs. The count is only cleared by start
        // and reset, so clicks add up over the whole run.
        if (filterClicks >= MAX_FILTER_CLICKS) {

            fail("the " + READ_TAB.label + " tab could not be reached");
            return;
        }

        class_339 filter = menu.filterWidget();

        if (filter == null) {

            fail("the Filter button could not be found");
            return;
        }

        // State is set before pressing, so a rejected press is only logged; the wait then ends on
        // the step deadline unless the tab changes anyway.
        filterClicks++;
        phase = Phase.WAIT_FILTER;
        observedTab = selected;
        observedScreen = client.field_1755;
        deadline = now + STEP_TIMEOUT_MS;

        // The press lands on the widget's centre, e.g. x 100 and width 40 give x 120.
        double x = filter.method_46426() + filter.method_25368() / 2.0;
        double y = filter.method_46427() + filter.method_25364() / 2.0;
        boolean pressed = filter.method_25402(new class_11909(x, y, new class_11910(0, 0)), false);

        WelvaLin.LOGGER.info("[Donut Utilities] [TeamAuto] Clicked Filter on the {} tab ({}) \u2014 click {}/{}.",
                selected.label, pressed ? "accepted" : "press rejected", filterClicks, MAX_FILTER_CLICKS);
    }

    private void scrape(class_310 client, FriendMenu menu) {

        List<String> added = new ArrayList<>();
        List<String> already = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<String> otherRelationship = new ArrayList<>();
        boolean full = false;

        // The order of checks decides how a row is reported: invalid names go to skipped, the
        // player's own name is dropped without a report, then relationship, then existing
        // teammates.
        for (class_11519 button : menu.dialog().comp_4317()) {

            String args = actionArgs(button);

            if (args == null || !args.startsWith(PROFILE_ARG)) {

                continue;
            }

            // The row is named from its label, with the head glyph stripped off.
            String username = username(button.comp_4390().comp_4298());

            // A name that fails validation is reported as skipped, not saved.
            if (!TeamConfig.VALID_NAME.matcher(username).matches()) {

                skipped.add(username);
                continue;
            }

            if (TeamConfig.isSelf(username)) {

                continue;
            }

            Relationship relationship = relationship(button);

            if (relationship == null || !mode.wanted.contains(relationship)) {

                otherRelationship.add(username + "=" + (relationship == null ? "unknown" : relationship.line));
                continue;
            }

            if (TeamConfig.isTeammate(username)) {

                already.add(username.toUpperCase(Locale.ROOT));
                continue;
            }

            // A false from add is read as a full roster: the loop stops, and rows after it are not
            // added or counted in any list.
            if (!TeamConfig.add(username, uuid(args))) {

                full = true;
                break;
            }

            // Names are upper-cased only for the log and counts; add gets them as shown in the
            // menu.
            added.add(username.toUpperCase(Locale.ROOT));
        }

        // Saved even when nothing was added. The phase is set to IDLE before the menu is closed,
        // so the following tick takes no action.
        TeamConfig.save();
        phase = Phase.IDLE;

        // The list has been read, so the menu is closed.
        closeMenu(client);

        WelvaLin.LOGGER.info("[Donut Utilities] [TeamAuto] {} tab read for {}: added {} {}, already on the team {} {}, not {} {} {}, name hidden by DonutSMP {} {}{}",
                READ_TAB.label, mode.description(),
                added.size(), added,
                already.size(), already,
                mode.description(), otherRelationship.size(), otherRelationship,
                skipped.size(), skipped,
                full ? " \u2014 roster full (100)" : "");

        DonutNotify.teamPopulated(added.size(), already.size(), skipped.size(), mode.description(), full);
    }

    /** Stops any run and forgets what was observed. */
    public void reset() {

        phase = Phase.IDLE;
        observedScreen = null;
        observedTab = null;
        sawMenu = false;
        filterClicks = 0;
    }

    private void fail(String reason) {

        phase = Phase.IDLE;

        WelvaLin.LOGGER.info("[Donut Utilities] [TeamAuto] Gave up: {}.", reason);
        DonutNotify.teamPopulateFailed(reason);
    }

    private static void closeMenu(class_310 client) {

        if (client.field_1755 != null) {

            client.field_1755.method_25419();
        }
    }

    @Environment(EnvType.CLIENT)
    private record FriendMenu(class_11426 dialog, class_339 filterWidget) {

        /**
         * Returns null for any other screen or dialog, which tick treats the same as the menu not
         * being open.
         */
        static FriendMenu of(class_437 screen) {

            if (!(screen instanceof class_11473)) {

                return null;
            }

            class_11419 dialog = ((DialogScreenAccessor) screen).donutGetDialog();

            if (!(dialog instanceof class_11426 multi)) {

                return null;
            }

            // Only the friend menu is taken: it has a "Filter" button with a "list" action.
            boolean isFriendMenu = multi.comp_4317().stream().anyMatch(button -> {

                String args = actionArgs(button);
                return args != null
                        && args.startsWith(LIST_ARG)
                        && plain(button.comp_4390().comp_4298()).equals(FILTER_LABEL);
            });

            if (!isFriendMenu) {

                return null;
            }

            // The widget can be null here; that only fails the run when a Filter click is needed.
            return new FriendMenu(multi, findFilterWidget(screen));
        }

        /**
         * Reads the shown tab from the Filter button's tooltip. A line naming a tab with a
         * leading {@code -} wins; otherwise the single tab name styled white is taken.
         */
        Tab selectedTab() {

            // The tooltip comes from the first dialog button labelled Filter; with no tooltip the
            // tab is unknown and tick fails the run.
            Optional<class_2561> tooltip = dialog.comp_4317().stream()
                    .filter(button -> plain(button.comp_4390().comp_4298()).equals(FILTER_LABEL))
                    .findFirst()
                    .flatMap(button -> button.comp_4390().comp_4299());

            if (tooltip.isEmpty()) {

                return null;
            }

            for (String line : plain(tooltip.get()).split("\n")) {

                String trimmed = line.trim();

                // A dash line naming a tab wins over white styling; a dash line with any other
                // text is passed over. For example "- All" gives ALL.
                if (trimmed.startsWith("-")) {

                    Tab tab = Tab.byLabel(trimmed.substring(1).trim());

                    if (tab != null) {

                        return tab;
                    }
                }
            }

            return whiteTab(tooltip.get());
        }

        /**
         * The tab whose name is styled white. Unless exactly one is, the tab cannot be
         * named and null is returned.
         */
        private static Tab whiteTab(class_2561 tooltip) {

            List<Tab> found = new ArrayList<>();

            // Returning empty makes the visit go on through every styled segment, so every white
            // tab name is collected.
            tooltip.method_27658((style, string) -> {

                Tab tab = Tab.byLabel(string.trim());

                if (tab != null && isWhite(style)) {

                    found.add(tab);
                }

                return Optional.empty();
            }, class_2583.field_24360);

            // Zero or two or more white tab names both give null.
            return found.size() == 1 ? found.getFirst() : null;
        }

        private static boolean isWhite(class_2583 style) {

            // Text with no colour set counts as white. The mask drops the bits above the RGB value
            // before the compare.
            return style.method_10973() == null
                    || (style.method_10973().method_27716() & 0xFFFFFF) == 0xFFFFFF;
        }
    }

    /**
     * Returns the first match in depth-first order, or null.
     */
    private static class_339 findFilterWidget(class_437 screen) {

        List<class_339> widgets = new ArrayList<>();
        collectWidgets(screen.method_25396(), widgets, 0);

        for (class_339 widget : widgets) {

            // Only an active, visible pressable widget labelled Filter counts.
            if (widget instanceof class_4264
                    && widget.field_22763
                    && widget.field_22764
                    && plain(widget.method_25369()).equals(FILTER_LABEL)) {

                return widget;
            }
        }

        return null;
    }

    private static void collectWidgets(List<? extends class_364> elements, List<class_339> out, int depth) {

        // Recursion stops below depth 12, so deeper nesting is never searched.
        if (depth > MAX_WIDGET_DEPTH) {

            return;
        }

        for (class_364 element : elements) {

            // An element can be both a widget and a parent, so both checks run.
            if (element instanceof class_339 widget) {

                out.add(widget);
            }

            if (element instanceof class_4069 parent) {

                collectWidgets(parent.method_25396(), out, depth + 1);
            }
        }
    }

    private static Relationship relationship(class_11519 button) {

        class_2561 tooltip = button.comp_4390().comp_4299().orElse(null);

        if (tooltip == null) {

            return null;
        }

        // Only the first tooltip line is matched, without regard to case.
        String[] lines = plain(tooltip).split("\n");
        return lines.length == 0 ? null : Relationship.byLine(lines[0].trim());
    }

    private static String actionArgs(class_11519 button) {

        class_11521 action = button.comp_4391().orElse(null);

        if (action instanceof class_11524 custom) {

            class_2487 additions = custom.comp_4398().orElse(null);
            return additions == null ? null : additions.method_10558("args").orElse(null);
        }

        return null;
    }

    private static String uuid(String args) {

        // The second word of the action arguments.
        String[] parts = args.split(" ");
        // null when the args have no second word, e.g. "profile " alone; that null is passed
        // straight to TeamConfig.add.
        return parts.length >= 2 ? parts[1] : null;
    }

    private static String username(class_2561 label) {

        // Strip the head glyph and its placeholder text from the row label.
        return plain(label).replace(String.valueOf(HEAD_GLYPH), "").replace(HEAD_FALLBACK, "").trim();
    }

    private static String plain(class_2561 text) {

        // Null text reads as an empty string, so label compares never see null.
        return text == null ? "" : text.getString().trim();
    }
}
