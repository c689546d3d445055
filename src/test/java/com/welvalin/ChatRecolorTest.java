package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Chat recolouring on DonutSMP: payments and public-chat names. */
class ChatRecolorTest {

    @BeforeAll
    static void start() throws Exception {
        // Public chat must be shown for names to be recoloured; Alex is the listed teammate.
        Game.start("1.21.10", "donut_utilities.json", "{\"displayPublicChat\": true}",
                "donut_utilities_team.json", "{\"members\": [\"Alex\"]}");
        Host.join("play.donutsmp.net");
    }

    /** A "paid you" line comes back with the payer light blue and the amount light green on gray. */
    @Test
    void paymentRecoloured() {
        Game.take();
        Host.game("Steve paid you $1,000.", false);
        // Payer and amount get their own colours; the joining text stays gray.
        assertEquals(List.of("[chat] {#38C1FC}Steve{#AAAAAA} paid you $ {#00FC88}1,000."), Game.take());
    }

    /** A teammate's public-chat name is green, anyone else's light blue; the rest keeps its style. */
    @Test
    void publicChatNameByTeam() {
        Game.take();
        Host.chat("Alex", "hi");
        Host.chat("Steve", "yo");
        // After the name the line returns to its own style.
        assertEquals(List.of("[chat] <{#55FF55}Alex{}> hi", "[chat] <{#38C1FC}Steve{}> yo"), Game.take());
    }
}
