/*
 * Two quick presses of N send one /rtp, and after a 1000 ms wait, past the 500 ms cooldown, a
 * third press sends another. Once Streamer Mode is confirmed and saved, a press after another wait
 * sends nothing.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Key N sends /rtp at most once per 500 ms, and never in streamer mode. */
class RtpKeyTest {

    @Test
    void rtpKeyCooldownAndStreamerMode() throws Exception {
        Game.start();
        Host.join("play.donutsmp.net");
        Host.press("N");
        Host.press("N");
        assertEquals(List.of("/rtp"), Host.sent());
        Host.waitMs(1000);
        Host.press("N");
        assertEquals(List.of("/rtp", "/rtp"), Host.sent());

        Host.press("K");
        Host.click("#9");
        Host.click("Confirm");
        Host.click("Save Changes");
        Host.waitMs(1000);
        Host.press("N");
        assertEquals(List.of("/rtp", "/rtp"), Host.sent());
    }
}
