package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1071;
import standin.Host;

/** A teammate typed in the Team tab is saved upper-cased and gets the [TEAM] badge in the tab list. */
class TeamTabTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        Host.join("play.donutsmp.net");
    }

    @Test
    void savedTeammateGetsTeamBadge() throws Exception {
        Host.press("K");
        Host.click("Team");
        Host.click("Add teammate");
        // Widget 7 is the new teammate's name field.
        Host.type(7, "steve");
        Host.click("Save Changes");
        assertEquals("[\"STEVE\"]", Game.config("donut_utilities_team.json").get("members").toString());

        Host.tab("Steve", null);
        Host.tab("Alex", null);
        Game.take();
        Host.render();
        // A frame prints more than the tab list, so only its lines are kept.
        List<String> tab = Game.take().stream().filter(line -> line.startsWith("[tab]")).toList();
        assertTrue(tab.contains("[tab] {#55FF55}[TEAM]{#AAAAAA} | {}Steve"));
        assertTrue(tab.contains("[tab] Alex"));
    }

    /** Four failed skin downloads fill every lookup slot at once; they must free them, so a fifth head still loads. */
    @Test
    void failedSkinDownloadsLeaveRoomForOtherHeads() throws Exception {
        // Skin downloads for these four names fail.
        class_1071.failingDownloads.addAll(List.of("Ann", "Bob", "Cat", "Dan"));
        Host.press("K");
        Host.click("Team");
        for (String name : List.of("Ann", "Bob", "Cat", "Dan", "Eve")) {
            // Scrolling to the bottom keeps "Add teammate" reachable as the list grows.
            Host.scroll(-10);
            Host.click("Add teammate");
            // The new row's name field sits six widgets from the end.
            Host.type(Host.widgets().size() - 6, name);
        }
        // Eve's head can load only after the four failed downloads have freed their slots.
        assertTrue(Game.await(() -> Game.frame().contains("head skin:Eve")));
        // Cancel keeps these five names out of the team file.
        Host.click("Cancel");
    }
}
