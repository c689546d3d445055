/*
 * Sets a 2 s delay and a single phrase, then toggles ChatTPHere with B. Nothing may be sent within
 * the first 700 ms. The phrase must go out within the following five seconds, after which the
 * overlay shows one message sent and the 2 s delay. Pressing B again removes the overlay.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Key B toggles ChatTPHere, which says a phrase after its delay and counts it in its overlay. */
class ChatTpHereTest {

    @Test
    void sendsPhraseAfterDelayAndCountsIt() throws Exception {
        Game.start("1.21.10", "donut_utilities_here.json", "{\"chatDelaySeconds\": 2, \"phrases\": [\"tp to me pls\"]}");
        Host.join("play.donutsmp.net");
        Host.press("B");
        Host.render();
        assertTrue(Game.saw("ChatTPHere {#55FF55}Active"));
        assertTrue(Game.saw("Messages Sent: 0"));
        Game.take();

        // 700 ms is well under the 2 s delay, so an empty sent list shows the phrase waits for
        // that delay.
        Host.waitMs(700);
        assertTrue(Host.sent().isEmpty());
        assertTrue(Game.await(() -> !Host.sent().isEmpty()));
        assertEquals(List.of("tp to me pls"), Host.sent());
        Host.render();
        assertTrue(Game.saw("Sent message {#FFFFFF}tp to me pls"));
        assertTrue(Game.saw("Messages Sent: 1"));
        assertTrue(Game.saw("Messages Delay: 2s"));

        Host.press("B");
        Game.take();
        Host.render();
        assertFalse(Game.saw("Messages Sent"));
    }
}
