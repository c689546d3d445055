package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The mod acts on DonutSMP only: the RTP key sends /rtp there, and nothing elsewhere. */
class ServerGateTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    @Test
    void rtpKeySendsOnDonutOnly() {
        // The port suffix still counts as DonutSMP.
        Host.join("play.donutsmp.net:25565");
        Host.press("N");
        assertEquals(java.util.List.of("/rtp"), Host.sent());
        assertTrue(Game.saw("RTP request sent"));

        Host.join("mc.example.org");
        // Taking the output first keeps the earlier "RTP request sent" from failing the check
        // below.
        Game.take();
        Host.press("N");
        assertTrue(Host.sent().isEmpty());
        assertFalse(Game.saw("RTP"));
    }

    /** After leaving DonutSMP a game message elsewhere prints exactly as sent and the mod's queue stays reset. */
    @Test
    void leavingDonutLeavesModInert() {
        Host.join("play.donutsmp.net");
        Host.press("B");
        Host.leave();
        Host.join("mc.example.org");
        Game.take();
        Host.game("Steve paid you $1,000.", false);
        Host.press("B");
        // Off DonutSMP the game message passes unrecoloured and pressing B adds no line.
        assertEquals(java.util.List.of("[chat] Steve paid you $1,000."), Game.take());

        // Rejoining must not bring back anything queued by B before leaving.
        Host.join("play.donutsmp.net");
        Host.render();
        assertFalse(Game.saw("Messages Sent"));
    }
}
