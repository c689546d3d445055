package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A settings file cut short, as by a hand edit or a broken write, is left for the player to mend, not overwritten. */
class UnreadableSettingsTest {

    /**
     * Pairs of a file name and contents that stop mid-JSON.
     */
    private static final String[] FILES = {"donut_utilities.json", "{\"donutApiKey\": \"MyKey\",",
        "donut_utilities_here.json", "{\"phrases\": [\"tp me\"",
        "donut_utilities_team.json", "{\"members\": [\"STEVE\", \"ALEX\"], \"uuids\": {",
        "donut_utilities_market.json", "{\"thresholdPercent\": 150,"};

    @Test
    void cutShortFilesAreKept() throws Exception {
        Path dir = Game.start("1.21.10", FILES);
        // Steps by two through the pairs; each file must still read exactly as written before
        // start.
        for (int i = 0; i < FILES.length; i += 2) {
            assertEquals(FILES[i + 1], Files.readString(dir.resolve("config").resolve(FILES[i])), FILES[i]);
        }
    }
}
