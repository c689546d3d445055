package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Death messages on DonutSMP: recoloured, and they reset the victim's totem count. */
class DeathRecolorTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start("1.21.10", "donut_utilities.json", "{\"totemCounter\": true}");
    }

    /** "Steve was slain by Alex" colours both names and clears Steve's counted pops. */
    @Test
    void deathRecolouredAndResetsPops() {
        Host.join("play.donutsmp.net");
        Host.player("Steve", 1, 0, 1, false, false);
        Host.player("Alex", 2, 0, 2, false, false);
        Host.render();
        // One totem pop on Steve shows as -1.
        Host.pop("Steve", "status");
        Game.take();
        Host.render();
        assertTrue(Game.saw("-1"));

        Game.take();
        Host.game("Steve was slain by Alex", false);
        assertTrue(Game.take().contains("[chat] {#38C1FC}Steve{#AAAAAA} was slain by {#38C1FC}Alex"));
        Host.render();
        // The death message clears Steve's count.
        assertFalse(Game.saw("-1"));
        // Steve stays in the tab list, exactly once.
        assertEquals(1, Game.count("[tab] Steve"));
    }
}
