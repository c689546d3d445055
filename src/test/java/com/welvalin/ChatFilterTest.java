package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Chat filtering on DonutSMP: public chat follows Display Public Chat; only /bal replies the mod asked for hide. */
class ChatFilterTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    /** Public chat is hidden by default and shown once Display Public Chat is enabled in the settings. */
    @Test
    void publicChatFollowsSetting() {
        Host.join("play.donutsmp.net");
        Host.chat("Steve", "hello all");
        // Public chat is hidden by default on DonutSMP.
        assertFalse(Game.saw("hello all"));

        Host.press("K");
        // Turns on Display Public Chat, then saves.
        Host.click("#6");
        Host.click("Save Changes");
        Host.chat("Steve", "hello all");
        assertTrue(Game.saw("hello all"));
    }

    /** The reply to the mod's own /bal for a player in view is hidden; a reply it did not ask for is shown. */
    @Test
    void onlyAskedBalReplyHidden() throws InterruptedException {
        Host.join("play.donutsmp.net");
        // Steve at (1, 0, 1) is in view, so the mod asks /bal Steve.
        Host.player("Steve", 1, 0, 1, false, false);
        Host.tick(1);
        assertTrue(Game.await(() -> !Host.sent().isEmpty()));
        assertEquals(List.of("/bal Steve"), Host.sent());

        // Clears output so only the two replies' lines are compared.
        Game.take();
        Host.game("Steve has $1.5M.", false);
        Host.game("Alex has $2M.", false);
        // Steve's reply answers the mod's own /bal and is hidden; Alex's was not asked for and
        // shows.
        assertEquals(List.of("[chat] Alex has $2M."), Game.take());
    }
}
