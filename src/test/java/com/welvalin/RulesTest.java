/*
 * Calls the mod's static helpers directly inside one started game. The game's config folder is
 * kept so that the settings tests can write files and reload them. The tests cover server address
 * matching, money formatting and parsing, chat recolouring, reply recognition, claim windows for
 * manually sent commands, config normalisation, hard-cache qualification and the API request
 * budget.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welvalin.client.BalanceManager;
import com.welvalin.client.ChatRecolor;
import com.welvalin.client.ChatTpConfig;
import com.welvalin.client.ChatTpHereConfig;
import com.welvalin.client.DonutApi;
import com.welvalin.client.DonutMessages;
import com.welvalin.client.DonutServerState;
import com.welvalin.client.HardCacheStore;
import com.welvalin.client.MarketConfig;
import com.welvalin.client.SelfCommands;
import com.welvalin.client.TeamConfig;

import standin.Host;

/** The rules the jobs rest on, through the mod's public static methods. */
class RulesTest {
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        config = Game.start().resolve("config");
    }

    /** DonutSMP is donutsmp.net or a subdomain, whatever the port, path or case; look-alikes are not. */
    @Test
    void donutAddress() {
        for (String a : List.of("donutsmp.net", "Play.DonutSMP.net:25565", "eu.donutsmp.net/x")) {
            assertTrue(DonutServerState.isDonutAddress(a), a);
        }
        // Arrays.asList is used because List.of rejects a null entry; empty and null addresses
        // must both be refused without throwing.
        for (String a : Arrays.asList("notdonutsmp.net", "donutsmp.net.evil.com", "donutsmp.network", "", null)) {
            assertFalse(DonutServerState.isDonutAddress(a), a);
        }
    }

    /** Money shows in about three digits with K/M/B/T, parses back with suffixes and commas, and colours by band. */
    @Test
    void money() {
        assertEquals("$999", BalanceManager.formatMoney(999));
        assertEquals("$1K", BalanceManager.formatMoney(1000));
        // 2,717,593 is about 2.718 million and keeps three significant digits as $2.72M; 13.44M
        // becomes $13.4M and 134.4M becomes $134M.
        assertEquals("$2.72M", BalanceManager.formatMoney(2_717_593));
        assertEquals("$13.4M", BalanceManager.formatMoney(13_440_000));
        assertEquals("$134M", BalanceManager.formatMoney(134_400_000));
        assertNull(BalanceManager.formatMoney(-1));
        assertEquals(2_700_000, BalanceManager.parseBalance("$2.7m"));
        assertEquals(1_234_567, BalanceManager.parseBalance("1,234,567"));
        assertEquals(1_500_000_000L, BalanceManager.parseBalance("1.5B."));
        assertEquals(-1, BalanceManager.parseBalance("none"));
        // The bands in these examples are: below 1M red, 1M to 20M inclusive orange, 20,000,001
        // green, and 1B pink; the unknown balance -1 gets the green value.
        assertEquals(0xFF5555, BalanceManager.balanceColor(999_999));
        assertEquals(0xFFA500, BalanceManager.balanceColor(1_000_000));
        assertEquals(0xFFA500, BalanceManager.balanceColor(20_000_000));
        assertEquals(0x55FF55, BalanceManager.balanceColor(20_000_001));
        assertEquals(0xFFB8F4, BalanceManager.balanceColor(1_000_000_000));
        assertEquals(0x55FF55, BalanceManager.balanceColor(-1));
        assertEquals("1,234", BalanceManager.formatCount(1234));
        assertEquals("34m", BalanceManager.formatPlaytime(34 * 60_000));
        // Playtime is in milliseconds. 3,570,000 ms is 59.5 minutes and shows as 1h, and
        // 93,600,000 ms is 26 hours and shows as 1d 2h.
        assertEquals("1h", BalanceManager.formatPlaytime(3_570_000));
        assertEquals("1d 2h", BalanceManager.formatPlaytime(93_600_000));
    }

    /** A public chat line's sender is the first name in its bracket; pay and tpa lines colour their player. */
    @Test
    void chatLines() throws Exception {
        // Only displayPublicChat is written, and the config is reloaded, so public chat lines are
        // recoloured here.
        Files.writeString(config.resolve("donut_utilities.json"), "{\"displayPublicChat\":true}");
        ChatTpConfig.load();
        // The sender is the first name after any leading symbol and before the bar, so ★ and the
        // text after | stay uncoloured, while a leading dot stays part of the name. Player, the
        // local name given to Host.start, is green.
        assertEquals("<★{#38C1FC}Steve{}| Champ> hi", recolor("<★Steve| Champ> hi"));
        assertEquals("<{#38C1FC}.Bob{}> hi", recolor("<.Bob> hi"));
        assertEquals("<{#55FF55}Player{}> gg", recolor("<Player> gg"));
        assertNull(ChatRecolor.recolor(Host.parse("<> hi")));
        assertEquals("{#38C1FC}Steve{#AAAAAA} paid you $ {#00FC88}1,000.", recolor("Steve paid you $1,000."));
        assertEquals("{#38C1FC}Bob{#AAAAAA} sent you a teleport request", recolor("Bob sent you a teleport request"));
    }

    /**
     * Parses a plain line, recolours it, and formats the result with the same colour marks the
     * output lines use.
     */
    private static String recolor(String line) {
        return Host.format(ChatRecolor.recolor(Host.parse(line)));
    }

    /** The server's /bal, /bounty, cache-error and combat replies. */
    @Test
    void replies() {
        // strip removes the § codes, so a coloured reply with a trailing space still counts as a
        // /bal reply.
        assertTrue(DonutMessages.isBalReply(DonutMessages.strip("§aSteve§r has $1.5M. ")));
        assertEquals(".Bob", DonutMessages.balTarget(".Bob has $ 1,000"));
        assertFalse(DonutMessages.isBalReply("<Steve> Bob has $5"));
        assertEquals("Steve", DonutMessages.bountyTarget("Steve has a $2M Bounty."));
        // The no-bounty reply is recognised as a bounty line but names no target.
        assertTrue(DonutMessages.isBountyLine("That player does not have a bounty!"));
        assertNull(DonutMessages.bountyTarget("That player does not have a bounty!"));
        assertEquals("not online", DonutMessages.cacheErrorPhrase("Steve is not online"));
        assertEquals("ignored user", DonutMessages.cacheErrorPhrase("Bob has ignored you"));
        assertEquals("teleport requests off", DonutMessages.cacheErrorPhrase("Bob has disabled tpa"));
        assertNull(DonutMessages.cacheErrorPhrase("Bob is online"));
        assertTrue(DonutMessages.isSelfInCombat("You cannot do this while In Combat!"));
        assertFalse(DonutMessages.isSelfInCombat("Steve is in combat"));
    }

    /** A manual command claims one matching reply within 5 s; a claimed reply's repeats are claimed for 3 s. */
    @Test
    void selfCommandWindows() throws Exception {
        // Both commands are sent at 0 s. A command for .Steve still claims a reply naming STEVE or
        // Steve, and the claimed reply's repeat is also claimed despite different case and end
        // punctuation. A different Steve reply is not claimed.
        SelfCommands.sent(SelfCommands.Kind.BAL, ".Steve");
        SelfCommands.sent(SelfCommands.Kind.BOUNTY, "Zed");
        assertFalse(SelfCommands.claimsReply(SelfCommands.Kind.BAL, "Bob", "Bob has $5"));
        assertTrue(SelfCommands.claimsReply(SelfCommands.Kind.BAL, "STEVE", "Steve has $1.5M"));
        assertTrue(SelfCommands.claimsReply(SelfCommands.Kind.BAL, "Steve", "steve has $1.5M!"));
        assertFalse(SelfCommands.claimsReply(SelfCommands.Kind.BAL, "Steve", "Steve has $2M"));
        Host.waitMs(2000);
        SelfCommands.sent(SelfCommands.Kind.BAL, "Amy");
        Host.waitMs(2000);
        // At about 4 s the claimed Steve reply is past its 3 s repeat window, while Amy's command,
        // sent at 2 s, is still within its 5 s window.
        assertFalse(SelfCommands.claimsReply(SelfCommands.Kind.BAL, "Steve", "Steve has $1.5M"));
        assertTrue(SelfCommands.claimsReply(SelfCommands.Kind.BAL, "amy", "Amy has $1"));
        Host.waitMs(2000);
        // At about 6 s the Zed bounty command's 5 s window has passed.
        assertFalse(SelfCommands.claimsReply(SelfCommands.Kind.BOUNTY, "Zed", "Zed has a $1M Bounty"));
    }

    /** Loaded settings are brought into range: team names, ChatTPHere delay and phrases, market threshold. */
    @Test
    void settingsNormalise() throws Exception {
        // Members are trimmed and uppercased, and duplicates by case are dropped. Invalid names,
        // the local player's own name and null are removed, while a leading dot is kept. uuids
        // keep only keys that are members, so GHOST is dropped.
        Files.writeString(config.resolve("donut_utilities_team.json"), "{\"members\":[\"alice\",\"ALICE\",\" bob \","
                + "\"bad name!\",\".bedrock\",\"player\",null],\"uuids\":{\"ALICE\":\"u1\",\"GHOST\":\"u2\"}}");
        TeamConfig.load();
        assertEquals(List.of("ALICE", "BOB", ".BEDROCK"), TeamConfig.get().members);
        assertEquals(Map.of("ALICE", "u1"), TeamConfig.get().uuids);
        assertTrue(TeamConfig.isTeammate("Alice"));
        // The list holds one invalid name followed by 105 valid ones; only the first 100 valid
        // names are kept, ending at P99.
        String many = IntStream.range(0, 105).mapToObj(i -> "\"P" + i + "\"").collect(Collectors.joining(","));
        Files.writeString(config.resolve("donut_utilities_team.json"), "{\"members\":[\"bad name\"," + many + "]}");
        TeamConfig.load();
        assertEquals(100, TeamConfig.get().members.size());
        assertEquals("P99", TeamConfig.get().members.get(99));

        // The delay 0.5 is raised to 2.0, and the phrase list is padded with empty strings to
        // three entries.
        Files.writeString(config.resolve("donut_utilities_here.json"), "{\"chatDelaySeconds\":0.5,\"phrases\":[\"hi\"]}");
        ChatTpHereConfig.load();
        assertEquals(2.0, ChatTpHereConfig.get().chatDelaySeconds);
        assertEquals(List.of("hi", "", ""), ChatTpHereConfig.get().phrases);
        // 4.5 is kept unchanged, and 105 phrases are cut to 20.
        Files.writeString(config.resolve("donut_utilities_here.json"), "{\"chatDelaySeconds\":4.5,\"phrases\":[" + many + "]}");
        ChatTpHereConfig.load();
        assertEquals(4.5, ChatTpHereConfig.get().chatDelaySeconds);
        assertEquals(20, ChatTpHereConfig.get().phrases.size());

        // normalise clamps the threshold into 120 to 500, replaces a blank base URL with the
        // default and replaces a null token with an empty string.
        MarketConfig market = new MarketConfig();
        market.thresholdPercent = 50;
        market.priceApiBaseUrl = " ";
        market.priceApiToken = null;
        market.normalise();
        assertEquals(120, market.thresholdPercent);
        assertEquals(MarketConfig.DEFAULT_PRICE_API_BASE_URL, market.priceApiBaseUrl);
        assertEquals("", market.priceApiToken);
        market.thresholdPercent = 900;
        market.normalise();
        assertEquals(500, market.thresholdPercent);
    }

    /** Hard cache: four or more caches, none of them in an enabled region and dimension together. */
    @Test
    void hardCacheQualifies() {
        // A has four caches and qualifies; its Overworld one is in EU West. B has only three. C
        // has four, but one is NA West Overworld. D has four, with NA West only in the Nether and
        // Overworld only in Asia, so no record pairs both and D qualifies.
        String[][] records = {{"A", "Asia", "Nether"}, {"A", "Asia", "Nether"}, {"A", "Asia", "End"}, {"A", "EU West", "Overworld"},
                {"B", "Asia", "Nether"}, {"B", "Asia", "Nether"}, {"B", "Asia", "Nether"},
                {"C", "Asia", "Nether"}, {"C", "Asia", "Nether"}, {"C", "Asia", "Nether"}, {"C", "NA West", "Overworld"},
                {"D", "NA West", "Nether"}, {"D", "Asia", "Overworld"}, {"D", "Asia", "Nether"}, {"D", "Asia", "Nether"}};
        for (String[] r : records) HardCacheStore.record(r[0], r[1], r[2]);
        assertEquals(List.of("A", "D"), HardCacheStore.qualifyingPlayers(List.of("NA West"), List.of("Overworld")));
    }

    /** The API budget grants 240 requests a minute and refuses the next. */
    @Test
    void requestBudget() {
        // 240 requests in quick succession succeed, and the 241st, still inside the same minute,
        // is refused.
        for (int i = 0; i < 240; i++) assertTrue(DonutApi.tryAcquireRequestSlot());
        assertFalse(DonutApi.tryAcquireRequestSlot());
    }
}
