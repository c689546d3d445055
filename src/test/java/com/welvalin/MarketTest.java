/*
 * Serves seven listings from a local price server that takes token T1, and points the market
 * config at it with alerts on. The first test, run first by its order, expects exactly one alert,
 * for the sword, and the medians in /market. The second flips generalNotifications on the shared
 * ChatTpConfig and runs fresh MarketController ticks, so the alert is first suppressed and then
 * shown.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.welvalin.client.ChatTpConfig;
import com.welvalin.client.MarketController;
import net.minecraft.class_310;

import standin.Host;
import standin.PriceServer;

/** /market lists the price service's medians; an item listed above the threshold alerts once. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarketTest {
    static PriceServer prices;

    @BeforeAll
    static void start() throws Exception {
        Path listings = Files.createTempFile("listings", ".json");
        // Only the sword should alert: its unsold 2500 against the sold median of 1000 and 1200,
        // which is 1100, is about 227%. Apple 600 against 300 is exactly 200%, and elytra 52000
        // against 50000 is 104%, so neither goes above the default 200% threshold.
        Files.writeString(listings, """
                [{"key":"sword","name":"Diamond Sword","enchants":"Sharpness V","price":1000,"sold":true},
                 {"key":"sword","name":"Diamond Sword","enchants":"Sharpness V","price":1200,"sold":true},
                 {"key":"sword","name":"Diamond Sword","enchants":"Sharpness V","price":2500},
                 {"key":"apple","name":"Golden Apple","price":300,"sold":true},
                 {"key":"apple","name":"Golden Apple","price":600},
                 {"key":"elytra","name":"Elytra","price":50000,"sold":true},
                 {"key":"elytra","name":"Elytra","price":52000}]""");
        prices = PriceServer.start(0, listings, "T1");
        Game.start("1.21.10", "donut_utilities_market.json", "{\"priceApiBaseUrl\":\"" + prices.base()
                + "\",\"priceApiToken\":\"T1\",\"notificationsEnabled\":true}");
    }

    @AfterAll
    static void stop() {
        prices.close();
    }

    @Test
    @Order(1)
    void listsMediansAndAlertsOnceAboveThreshold() throws Exception {
        Host.join("donutsmp.net");
        assertTrue(Game.await(() -> Game.saw("Market item")));
        // Forty more ticks after the first alert give any repeat alert time to print, so a count
        // of one shows the alert fires only once.
        Host.tick(40);
        String chat = Game.plain(Game.take());
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of times Market item occurs.
        assertEquals(1, chat.split("Market item", -1).length - 1);
        assertTrue(chat.contains("[Donutils] Market item Diamond Sword [Sharpness V] is priced at $2.5K median $1.1K"));

        Host.command("market");
        String market = Game.plain(Game.take());
        assertTrue(market.contains("Diamond Sword  median $1.1K  now $2.5K"));
        assertTrue(market.contains("Golden Apple  median $300  now $600"));
        assertTrue(market.contains("Elytra  median $50K  now $52K"));
    }

    /** Each controller evaluates a price update once, so the update the game already alerted on is given to new ones. */
    @Test
    @Order(2)
    void alertsNeedGeneralNotifications() throws Exception {
        Game.take();
        // This sets the in-memory field only, not the settings file, so it lasts only for this
        // JVM.
        ChatTpConfig.get().generalNotifications = false;
        new MarketController().tick(class_310.method_1551());
        assertFalse(Game.saw("Market item"));
        ChatTpConfig.get().generalNotifications = true;
        new MarketController().tick(class_310.method_1551());
        assertTrue(Game.saw("Market item"));
    }
}
