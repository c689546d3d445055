package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Without an API key, balances come from /bal and show as a badge after the overhead name. */
class BalanceBadgeTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    /** A player in view gets /bal after the first-sight delay; the reply puts the coloured badge on the name tag. */
    @Test
    void balReplyBadgesOverheadName() throws Exception {
        Host.join("play.donutsmp.net");
        Host.player("Rich", 3, 0, 0, false, false);
        Host.tick(1);
        // 400 ms after first sight nothing has been sent: /bal waits out the delay.
        Host.waitMs(400);
        assertTrue(Host.sent().isEmpty());
        assertTrue(Game.await(() -> !Host.sent().isEmpty()));
        assertEquals(List.of("/bal Rich"), Host.sent());

        // $2.7M lies in the 1M to 20M band, which picks the badge colour.
        Host.game("Rich has $2.7M.", false);
        Game.take();
        Host.render();
        // The label sits at y 2.0 for a player standing at y 0.
        assertTrue(Game.saw("[label] Rich{#AAAAAA} | {#FFA500}$2.7M @ 3.0 2.0 0.0"), Host.output().toString());
    }
}
