package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Teammates from the team file get the [TEAM] badge on their tab-list names, on DonutSMP only. */
class TabBadgeTest {

    @BeforeAll
    static void start() throws Exception {
        // The team file holds ALLY in upper case, so badging "Ally" shows that case is ignored.
        Game.start("1.21.10", "donut_utilities_team.json", "{\"members\": [\"ALLY\"]}");
    }

    /** A teammate's tab name gets the badge, whatever the case; a non-teammate's and any off DonutSMP do not. */
    @Test
    void teammateTabNameBadged() {
        Host.join("play.donutsmp.net");
        Host.tab("Ally", null);
        Host.tab("Foe", null);
        // Taking the output first leaves only this frame's lines for the checks.
        Game.take();
        Host.render();
        // The second argument prints the whole output if the check fails.
        assertTrue(Game.saw("[tab] {#55FF55}[TEAM]{#AAAAAA} | {}Ally"), Host.output().toString());
        assertTrue(Host.output().contains("[tab] Foe"));

        Host.join("mc.example.org");
        Host.tab("Ally", null);
        Game.take();
        Host.render();
        assertFalse(Game.saw("[TEAM]"));
    }
}
