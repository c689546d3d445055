package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** With the totem counter on, each player's pops are counted and shown above the name until they die. */
class TotemCounterTest {

    @BeforeAll
    static void start() throws Exception {
        // Player balances are off, so each label shows only the pop count.
        Game.start("1.21.10", "donut_utilities.json", "{\"totemCounter\": true, \"displayPlayerBalance\": false}");
    }

    /** Status and entity-sound pops count per player (a repeat within 300 ms once); a death message resets only that player. */
    @Test
    void popsCountedPerPlayerUntilDeath() throws Exception {
        Host.join("play.donutsmp.net");
        Host.player("Tank", 3, 0, 0, false, false);
        Host.player("Other", -3, 0, 0, false, false);
        Host.pop("Tank", "status");
        // A repeat within 300 ms, so Tank's count stays at 1.
        Host.pop("Tank", "status");
        Host.pop("Other", "status");
        // Waiting past 300 ms makes the entity-sound pop count as a new one.
        Host.waitMs(700);
        Host.pop("Tank", "entitysound");
        Host.tick(1);
        Game.take();
        Host.render();
        // Tank: one deduplicated status pop plus one entity-sound pop gives -2, with the label 2.3
        // above y 0.
        assertTrue(Game.saw("[label] {#FFFFFF}\uE000{#FFAA00}-2 @ 3.0 2.3 0.0"), Host.output().toString());
        assertTrue(Game.saw("[label] {#FFFFFF}\uE000{#FFAA00}-1 @ -3.0 2.3 0.0"));

        // The death message names Tank only, so Other keeps -1.
        Host.game("Tank was slain by Player", false);
        Game.take();
        Host.render();
        assertFalse(Game.saw("@ 3.0 2.3"), Host.output().toString());
        assertTrue(Game.saw("-1 @ -3.0 2.3 0.0"));
    }
}
