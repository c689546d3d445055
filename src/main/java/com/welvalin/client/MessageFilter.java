package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/**
 * Chat-visibility decisions, gated by the config. Public chat lines are hidden
 * only when {@code displayPublicChat} is off; error and reply lines are hidden
 * only when {@code displayDonutErrors} is off.
 *
 * {@link #isHidden} is the verdict for incoming chat messages.
 * {@link #isHiddenOnScreen} / {@link #recolorOnScreen} handle on-screen text,
 * keyed by the route the caller names.
 */
@Environment(EnvType.CLIENT)
public final class MessageFilter {

    /** After this long unchanged, re-log an identical capture line. */
    private static final long LOG_REPEAT_MS = 5_000L;

    private MessageFilter() {
    }

    /** The controller behind the ChatTP awaiting-reply context, or null. */
    private static volatile ChatTpController controller;

    public static void init(ChatTpController chatTpController) {
        controller = chatTpController;
    }

    public static boolean isHidden(class_2561 message) {
        String stripped = DonutMessages.strip(message.getString());
        // while displayPublicChat is off, drop any public chat line
        if (!ChatTpConfig.get().displayPublicChat && isPublicChatLine(stripped)) {
            return true;
        }
        String reason = hideReason(stripped);
        if (reason != null) {
            WelvaLin.LOGGER.info("[Donut Utilities] [chat] verdict=HIDE reason={} text='{}'",
                    reason, stripped);
        }
        return reason != null;
    }

    /**
     * The visibility decision for on-screen text, given the route the caller
     * identifies itself as. Returns true to hide it. Logs each distinct text per
     * route, repeating an unchanged one only after {@link #LOG_REPEAT_MS}.
     */
    public static boolean isHiddenOnScreen(String route, class_2561 text) {
        if (text == null) return false;
        String raw = text.getString();
        String stripped = DonutMessages.strip(raw);
        // Text that strips to empty is always shown and never logged.
        if (stripped.isEmpty()) return false;

        String reason = hideReason(stripped);
        boolean hide = reason != null;

        if (shouldLog(route, stripped)) {
            ChatTpConfig cfg = ChatTpConfig.get();
            WelvaLin.LOGGER.info(
                    "[Donut Utilities] [screen] route={} verdict={} reason={} text='{}' donut={} errorsShown={} chatTpActive={} awaitingTpaReply={}",
                    route, hide ? "HIDE" : "SHOW", reason == null ? "no match" : reason, stripped,
                    DonutServerState.isEnabledForServer(), cfg.displayDonutErrors,
                    controller != null && controller.isActive(),
                    controller != null && controller.isAwaitingServerReply());
        }
        return hide;
    }

    /** Recolors on-screen text via {@link ChatRecolor#recolorScreen}. */
    public static class_2561 recolorOnScreen(class_2561 text) {
        return ChatRecolor.recolorScreen(text);
    }

    /**
     * Shared rule: the hide reason for {@code stripped}, or {@code null} to show.
     * With {@code displayDonutErrors} on, nothing is hidden. Checks run from
     * specific to general so a line is not mislabelled.
     */
    private static String hideReason(String stripped) {
        ChatTpConfig cfg = ChatTpConfig.get();
        // With errors shown, no line is hidden here, including /bal and /bounty replies.
        if (cfg.displayDonutErrors) return null; // show everything
        // public chat lines are never hidden here
        if (isPublicChatLine(stripped)) return null;
        // the player's own in-combat message
        if (controller != null && controller.shouldHideSelfCombat() && DonutMessages.isSelfInCombat(stripped)) {
            return "ChatTP self-in-combat (disabled)";
        }
        // errors replying to ChatTP's own request
        if (controller != null && controller.isAwaitingServerReply()) {
            // Error phrases are only taken as ChatTP's own while it waits for a reply; otherwise
            // they belong to the player and are shown.
            String phrase = DonutMessages.cacheErrorPhrase(stripped);
            if (phrase != null) return "ChatTP cache error (" + phrase + ")";
            // an in-combat error while ChatTP awaits a reply is ChatTP's
            if (DonutMessages.isInCombat(stripped)) return "ChatTP in-combat error";
        }
        // scraped /bal reply; only when balance display is on and the API is not usable
        if (DonutMessages.isBalReply(stripped) && cfg.displayPlayerBalance && !DonutApi.isUsable()
                && SelfCommands.claimsReply(SelfCommands.Kind.BAL, DonutMessages.balTarget(stripped), stripped)) {
            return "/bal reply (scraped)";
        }
        // scraped /bounty reply when bounty checks are on
        if (DonutMessages.isBountyLine(stripped) && cfg.checkBounties
                && SelfCommands.claimsReply(SelfCommands.Kind.BOUNTY, DonutMessages.bountyTarget(stripped), stripped)) {
            return "/bounty reply (scraped)";
        }
        return null;
    }

    /** Whether this text should be logged: always the first time, then again after {@link #LOG_REPEAT_MS} unchanged. */
    private static final Map<String, String> lastLoggedByRoute = new ConcurrentHashMap<>();
    private static final Map<String, Long> lastLoggedAtByRoute = new ConcurrentHashMap<>();

    private static boolean shouldLog(String route, String stripped) {
        long now = System.currentTimeMillis();
        String previous = lastLoggedByRoute.get(route);
        Long previousAt = lastLoggedAtByRoute.get(route);
        // A line is logged again if its text changes, or if the same text is still seen 5000 ms or
        // more after the last log.
        boolean repeat = stripped.equals(previous) && previousAt != null && now - previousAt < LOG_REPEAT_MS;
        if (repeat) return false;
        // The two maps are written one after the other with no lock, so calls running at once can
        // briefly see one map updated and not the other.
        lastLoggedByRoute.put(route, stripped);
        lastLoggedAtByRoute.put(route, now);
        return true;
    }

    /**
     * True for a public chat line: a {@code <sender> message} line whose sender
     * {@link ChatTpController#parseSender} accepts.
     */
    private static boolean isPublicChatLine(String stripped) {
        // The "<" test runs first and is cheap, so most lines never need parseSender.
        return stripped.startsWith("<") && ChatTpController.parseSender(stripped) != null;
    }
}
