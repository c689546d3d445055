package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** DonutSMP's ignored-user placeholder in the tab list shows as [IGNORED], with the name a death reveals. */
class IgnoredNamesTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    /** The placeholder shows [IGNORED] alone, then with the real name after a death message names it. */
    @Test
    void placeholderShowsIgnoredThenRevealedName() {
        Host.join("play.donutsmp.net");
        // A tab entry whose name is the placeholder text.
        Host.tab("Ignored User", null);
        Game.take();
        Host.render();
        assertTrue(Game.take().contains("[tab] {#FF5555}[IGNORED]"));

        // After this death message the placeholder shows Notch beside [IGNORED].
        Host.game("Notch was slain by a Zombie", false);
        Host.render();
        assertTrue(Game.take().contains("[tab] {#FF5555}[IGNORED]{#FFFFFF} Notch"));
    }
}
