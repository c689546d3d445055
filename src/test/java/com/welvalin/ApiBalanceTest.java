/*
 * Runs a local API server holding one player record and accepting key K1, and points the mod at it
 * through the donututils.api.base system property. It then types that key into the settings screen
 * and checks four things: the key is saved, Alice's overhead badge comes from the API with no /bal
 * sent, the settings screen reports the key active, and holding J widens the label with stats.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ApiServer;
import standin.Host;

/** A valid API key typed in settings brings balances and stats from the API instead of /bal. */
class ApiBalanceTest {
    static ApiServer api;
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Path players = Files.createTempFile("players", ".json");
        // Money 2,500,000 shows as $2.5M, and playtime 93,600,000 ms is 26 hours, which the stats
        // label shows as 1d 2h.
        Files.writeString(players, "[{\"name\":\"Alice\",\"money\":2500000,\"shards\":120,\"kills\":42,"
                + "\"deaths\":7,\"playtime\":93600000}]");
        api = ApiServer.start(0, players, "K1");
        System.setProperty("donututils.api.base", api.base());
        // The market config gets a local price API base, so market lookups go there and not to the
        // default service.
        dir = Game.start("1.21.10", "donut_utilities_market.json", "{\"priceApiBaseUrl\":\"http://127.0.0.1:1\"}");
    }

    @AfterAll
    static void stop() {
        api.close();
    }

    @Test
    void typedKeyShowsApiBalanceAndStats() throws Exception {
        Host.join("donutsmp.net");
        Host.press("K");
        // Game.widget searches the open screen's widgets, so the screen is scrolled and rendered
        // before the API Key field is looked up.
        Host.scroll(-10);
        Host.render();
        Host.type(Game.widget("API Key"), "K1");
        Host.click("Save Changes");
        assertTrue(Files.readString(dir.resolve("config/donut_utilities.json")).contains("\"donutApiKey\": \"K1\""));

        Host.player("Alice", 2, 0, 0, false, false);
        assertTrue(Game.await(() -> Game.frame().contains("[label] Alice | $2.5M @")));
        Host.render();
        assertTrue(Game.saw("Alice{#AAAAAA} | {#FFA500}$2.5M"));
        // With no /bal sent, the badge can only have come from the API.
        assertFalse(Host.sent().stream().anyMatch(s -> s.startsWith("/bal")));

        Host.press("K");
        assertTrue(Game.frame().contains("API KEY ACTIVE"));
        Host.esc();

        // The stats label appears after holding J for one tick, and releasing J and ticking again
        // restores the plain badge.
        Host.hold("J");
        Host.tick(1);
        assertTrue(Game.frame().contains("Alice | $2.5M | ⚔ 42 | ✦ 120 | ☠ 7 | ⏱ 1d 2h @"));
        Host.release("J");
        Host.tick(1);
        assertTrue(Game.frame().contains("Alice | $2.5M @"));
    }
}
