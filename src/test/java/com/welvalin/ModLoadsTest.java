/*
 * Starts the game with no config files and reads back what the mod wrote. It checks the main
 * settings defaults, which are teleport type, regions, cache cooldown and an empty API key. It
 * also checks the ChatTPHere delay and three phrases, an empty team list, and the market
 * threshold, alert switch and price API base.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** On start the mod writes its four settings files into config/, holding their defaults. */
class ModLoadsTest {

    @Test
    void settingsFilesAppearWithDefaults() throws Exception {
        Game.start();
        JsonObject main = Game.config("donut_utilities.json");
        assertEquals("NO_PREFERENCE", main.get("teleportType").getAsString());
        assertTrue(main.get("naWest").getAsBoolean() && main.get("overworld").getAsBoolean());
        assertFalse(main.get("tpAuto").getAsBoolean() || main.get("streamerMode").getAsBoolean());
        assertEquals(20, main.get("cacheCooldownMinutes").getAsInt());
        assertEquals("", main.get("donutApiKey").getAsString());

        JsonObject here = Game.config("donut_utilities_here.json");
        assertEquals(3.0, here.get("chatDelaySeconds").getAsDouble());
        // Comparing the JSON array's text pins both the phrases and their order.
        assertEquals("[\"tp to me\",\"send tpas\",\"yoo guys tpa to me\"]", here.get("phrases").toString());
        assertTrue(here.get("hereNotifications").getAsBoolean());

        assertEquals("[]", Game.config("donut_utilities_team.json").get("members").toString());

        JsonObject market = Game.config("donut_utilities_market.json");
        // 200 lies inside the 120 to 500 range that MarketConfig.normalise clamps to, as RulesTest
        // checks.
        assertEquals(200, market.get("thresholdPercent").getAsInt());
        assertFalse(market.get("notificationsEnabled").getAsBoolean());
        assertEquals("https://price-api.example", market.get("priceApiBaseUrl").getAsString());
    }
}
