package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** With bounty checks on, in-view players are checked with /bounty and a bounty shows above their name. */
class BountyTest {

    @BeforeAll
    static void start() throws Exception {
        // Balance display is off, so only /bounty goes out and no balance badge joins the label.
        Game.start("1.21.10", "donut_utilities.json", "{\"checkBounties\": true, \"displayPlayerBalance\": false}");
    }

    /** /bounty goes out once per player; a bounty reply adds the badge line 0.3 above the name, no bounty adds none. */
    @Test
    void bountyReplyShowsAboveName() throws Exception {
        Host.join("play.donutsmp.net");
        Host.player("Target", 3, 0, 0, false, false);
        Host.tick(1);
        assertTrue(Game.await(() -> !Host.sent().isEmpty()));
        assertEquals(List.of("/bounty Target"), Host.sent());

        Host.game("Target has a $1M Bounty", false);
        Host.player("Clean", -3, 0, 0, false, false);
        // A $0 bounty counts as no bounty.
        Host.game("Clean has a $0 Bounty", false);
        Game.take();
        Host.render();
        assertTrue(Game.saw("[label] Target @ 3.0 2.0 0.0"), Host.output().toString());
        // The bounty line is 0.3 above the name label at y 2.0.
        assertTrue(Game.saw("[label] {#AA0000}$1M BOUNTY @ 3.0 2.3 0.0"));
        // Clean, at x -3, gets no line at y 2.3.
        assertFalse(Game.saw("@ -3.0 2.3"));
    }
}
