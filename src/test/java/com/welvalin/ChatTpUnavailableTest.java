package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** On Minecraft 1.21.10 ChatTP cannot run: key M only gives the unavailable notice, at most once in 5 s. */
class ChatTpUnavailableTest {

    @Test
    void toggleKeyNotifiesOnceWithinFiveSeconds() throws Exception {
        Game.start();
        Host.join("play.donutsmp.net");
        Game.take();
        Host.press("M");
        // The second press falls well within 5 s, so it gives no second notice.
        Host.press("M");
        assertEquals(1, Game.count("{#FF5555}ChatTP is currently unavailable due to DonutSMP region restrictions."));
        // No action-bar status and no command are sent.
        assertFalse(Game.saw("[actionbar]"));
        assertTrue(Host.sent().isEmpty());
    }
}
