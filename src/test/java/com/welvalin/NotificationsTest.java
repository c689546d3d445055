/*
 * Uses one game directory through two rounds of settings. First General Notifications is switched
 * off with its checkbox; after a rejoin no [Donutils] line shows, while N still sends /rtp and B
 * still shows the overlay. Then it is turned back on and Streamer Mode is enabled through its
 * confirmation, and both are saved as true. A rejoin then shows neither [Donutils] lines nor the
 * overlay.
 */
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

/** The notification switches: General Notifications and Streamer Mode. */
class NotificationsTest {

    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Game.start();
    }

    /** General Notifications off silences [Donutils] lines; Streamer Mode hides them and the ChatTPHere overlay. */
    @Test
    void notificationSwitches() throws Exception {
        Host.join("play.donutsmp.net");
        // Joining prints a [Donutils] line by default, which sets the baseline that the later
        // checks compare against.
        assertTrue(Game.saw("Donutils{#AAAAAA}]"));
        Game.take();
        Host.press("K");
        Host.click("#8");
        Host.click("Save Changes");
        Host.join("play.donutsmp.net");
        Host.press("N");
        Host.press("B");
        Host.render();
        assertEquals(List.of("/rtp"), Host.sent());
        assertFalse(Game.saw("Donutils{#AAAAAA}]"));
        assertTrue(Game.saw("Messages Sent"));

        Game.take();
        Host.press("K");
        Host.click("#8");
        Host.click("#9");
        // Enabling option #9 asks for confirmation, as in RtpKeyTest, so Confirm is clicked before
        // saving.
        Host.click("Confirm");
        Host.click("Save Changes");
        String config = Files.readString(dir.resolve("config/donut_utilities.json"));
        assertTrue(config.contains("\"generalNotifications\": true") && config.contains("\"streamerMode\": true"));
        Host.join("play.donutsmp.net");
        Host.press("B");
        Host.render();
        assertFalse(Game.saw("Donutils{#AAAAAA}]"));
        assertFalse(Game.saw("Messages Sent"));
    }
}
