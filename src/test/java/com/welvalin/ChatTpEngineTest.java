/*
 * Starts the game reporting 1.21.5, which comes before 1.21.6, so ChatTP can run; automatic TPA is
 * on. A chat line from Alice makes the M toggle send /tpa Alice, and the Confirm pane at slot 15
 * of her menu gets clicked. Bob's request follows; his menu lists region EU West and has no
 * Confirm item, and he is reported cached for that region. Taking damage then turns ChatTP off.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** ChatTP (Minecraft 1.21.5, Automatically Send TPA on) requests chat senders and acts on the menu's region. */
class ChatTpEngineTest {

    @Test
    void requestsConfirmsCachesAndStopsOnDamage() throws Exception {
        Game.start("1.21.5", "donut_utilities.json", "{\"tpAuto\": true}");
        Host.join("play.donutsmp.net");
        Host.chat("Alice", "tp me please");
        Host.press("M");
        assertTrue(Game.saw("ChatTP {#55FF55}Active"));
        assertEquals(List.of("/tpa Alice"), Host.sent());

        Host.menu("Alice");
        Host.item(11, "grass_block", "Overworld");
        Host.item(13, "feather", "Alice|Region: NA West");
        Host.item(15, "lime_stained_glass_pane", "Confirm");
        Host.chat("Bob", "anyone tp?");
        Game.take();
        assertTrue(Game.await(() -> Game.saw("[server] click slot 15")));

        // The second request appears only after Alice's menu has been handled, so this waits for
        // it instead of checking at once.
        assertTrue(Game.await(() -> Host.sent().size() == 2));
        assertEquals(List.of("/tpa Alice", "/tpa Bob"), Host.sent());
        Host.menu("Bob");
        Host.item(11, "grass_block", "Overworld");
        Host.item(13, "feather", "Bob|Region: EU West");
        Host.tick(1);
        assertTrue(Game.saw("{#38C1FC}Bob{#AAAAAA} cached for region {#FFFFFF}EU West"));

        Host.damage(2);
        Host.tick(1);
        assertTrue(Game.saw("ChatTP disabled — you took damage."));
        assertTrue(Game.saw("ChatTP {#FF5555}Inactive"));
    }
}
