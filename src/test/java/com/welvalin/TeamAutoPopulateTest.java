package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** "Add all friends" reads DonutSMP's friend dialog, moving it to the All tab, and adds the friends to the team. */
class TeamAutoPopulateTest {

    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Game.start();
    }

    /**
     * The filter button: its second line names the tab shown, and "list next" is the action it
     * sends.
     */
    private static String[] filter(String tab) {
        return new String[] {"Filter", "Click to change\\n- " + tab, "list next"};
    }

    private static String[] row(String name, String relationship) {
        // A friend row: the name, the relationship, then the profile action that carries the
        // player's offline id.
        return new String[] {"\uFFFC" + name, relationship + "\\nClick to view", "profile " + Host.offlineId(name)};
    }

    /** /friend is sent, Filter is clicked until the All tab shows, then only that tab's friends join the team file. */
    @Test
    void addAllFriendsFromAllTab() throws Exception {
        Host.join("play.donutsmp.net");
        Host.press("K");
        Host.click("Team");
        Host.click("Add all friends");
        Host.click("Yes");
        assertEquals(List.of("/friend"), Host.sent());

        Host.dialog("Friends", List.of("Your friends"), List.of(filter("Followers"), row("Stranger", "Friends")));
        // On the Followers tab the mod clicks Filter instead of reading rows, so Stranger is never
        // added.
        assertTrue(Game.await(() -> Game.saw("[server] dialog action Filter list next")), Host.output().toString());

        Host.dialog("Friends", List.of("Your friends"), List.of(filter("All"), row("Ally", "Friends"),
                row("Fan", "Follows you"), row("Idol", "Following")));
        // Only rows marked "Friends" count; Fan and Idol are one-way, so 1 of the rows is added.
        assertTrue(Game.await(() -> Game.saw("Team: added {#55FF55}1{#AAAAAA} of your friends")), Host.output().toString());
        String team = Files.readString(dir.resolve("config/donut_utilities_team.json"));
        // The team file maps each upper-cased name to the id from its profile action.
        assertTrue(team.contains("\"ALLY\": \"" + Host.offlineId("Ally") + "\""), team);
        assertFalse(team.contains("FAN") || team.contains("IDOL") || team.contains("STRANGER"), team);
    }
}
