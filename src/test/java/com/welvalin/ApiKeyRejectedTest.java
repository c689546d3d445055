/*
 * Serves Alice from a local API that accepts only K1, then saves WRONG as the key. The mod must
 * fall back to sending /bal for Alice. The settings screen must not report the key active, key J
 * must answer that an API key is needed, and a chat /bal reply must then supply Alice's badge.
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

/** A key the API rejects is not shown active, and balances fall back to /bal. */
class ApiKeyRejectedTest {
    static ApiServer api;

    @BeforeAll
    static void start() throws Exception {
        Path players = Files.createTempFile("players", ".json");
        // Money 730,000 formats as $730K, which is the badge text expected from the /bal reply at
        // the end.
        Files.writeString(players, "[{\"name\":\"Alice\",\"money\":730000,\"kills\":1}]");
        api = ApiServer.start(0, players, "K1");
        System.setProperty("donututils.api.base", api.base());
        Game.start("1.21.10", "donut_utilities_market.json", "{\"priceApiBaseUrl\":\"http://127.0.0.1:1\"}");
    }

    @AfterAll
    static void stop() {
        api.close();
    }

    @Test
    void wrongKeyFallsBackToBal() throws Exception {
        Host.join("donutsmp.net");
        Host.press("K");
        Host.scroll(-10);
        Host.render();
        Host.type(Game.widget("API Key"), "WRONG");
        Host.click("Save Changes");
        Host.player("Alice", 2, 0, 0, false, false);
        assertTrue(Game.await(() -> Host.sent().contains("/bal Alice")));

        Host.press("K");
        String settings = Game.frame();
        assertFalse(settings.contains("API KEY ACTIVE"));
        assertTrue(settings.contains("API Key"));
        Host.esc();

        // Output is cleared here so that only the reply to J is examined.
        Game.take();
        Host.press("J");
        assertTrue(Game.plain(Game.take()).contains("need a DonutSMP API key"));
        Host.game("Alice has $730K", false);
        assertTrue(Game.frame().contains("[label] Alice | $730K @"));
    }
}
