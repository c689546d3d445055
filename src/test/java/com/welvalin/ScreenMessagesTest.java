package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Titles and action-bar texts on DonutSMP go through the message filter and the recolouring. */
class ScreenMessagesTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    /** A hidden title (the mod's own /bal reply) clears the shown title; a hidden action bar never shows; a shown one is recoloured. */
    @Test
    void hiddenAndRecolouredScreenTexts() throws InterruptedException {
        Host.join("play.donutsmp.net");
        Host.player("Steve", 1, 0, 1, false, false);
        Host.tick(1);
        // The /bal for the player in view can arrive after the tick returns, so the check waits
        // for it instead of reading at once.
        assertTrue(Game.await(() -> !Host.sent().isEmpty()));
        assertEquals(List.of("/bal Steve"), Host.sent());
        Host.title("Welcome");
        Host.render();
        assertTrue(Game.saw("[hud] title Welcome"));

        // Takes the output so far, so the checks below see only what the next steps print.
        Game.take();
        Host.title("Steve has $1.5M");
        Host.actionbar("Steve has $1.5M");
        Host.tick(1);
        Host.render();
        assertFalse(Game.saw("[hud] title"));
        assertFalse(Game.saw("has $"));

        Host.actionbar("Steve paid you $1,000.");
        Host.render();
        // A shown action bar is split into colour runs for the name, the text and the amount.
        assertTrue(Game.saw("[hud] actionbar {#38C1FC}Steve{#FFFFFF} paid you $ {#00FC88}1,000."));
    }
}
