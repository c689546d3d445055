package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** A teammate typed in the Team tab is saved upper-cased and gets the [TEAM] badge in the tab list. */
class TeamTabTest {

    @Test
    void savedTeammateGetsTeamBadge() throws Exception {
        Game.start();
        Host.join("play.donutsmp.net");
        Host.press("K");
        Host.click("Team");
        Host.click("Add teammate");
        Host.type(7, "steve");
        Host.click("Save Changes");
        assertEquals("[\"STEVE\"]", Game.config("donut_utilities_team.json").get("members").toString());

        Host.tab("Steve", null);
        Host.tab("Alex", null);
        Game.take();
        Host.render();
        List<String> tab = Game.take().stream().filter(line -> line.startsWith("[tab]")).toList();
        assertTrue(tab.contains("[tab] {#55FF55}[TEAM]{#AAAAAA} | {}Steve"));
        assertTrue(tab.contains("[tab] Alex"));
    }
}
