/*
 * Drives the settings screen through Host clicks, scrolls and typing, then reads the saved JSON
 * back to check which actions reached disk. Widgets are found either by their label or by a "#"
 * index, and fields are typed into at the index Game.widget returns for a label. Every test shares
 * the one game and config folder set up once in start, already joined to DonutSMP, so each test
 * opens the screen itself with K or /donutils.
 */
package com.welvalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_339;
import standin.Host;

/** The settings screen (K or /donutils) writes its toggles to the config file on Save, tab switch and reset only. */
class SettingsScreenTest {

    /**
     * Name of the main settings file passed to Game.config; the team list is checked in a separate
     * file.
     */
    private static final String MAIN = "donut_utilities.json";

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        Host.join("play.donutsmp.net");
    }

    /**
     * Gson's get gives null for a field the file lacks, so getAsBoolean would then throw rather
     * than return false.
     */
    private static boolean setting(String field) throws Exception {
        return Game.config(MAIN).get(field).getAsBoolean();
    }

    @Test
    void toggleReachesFileOnSaveNotOnCancel() throws Exception {
        Host.press("K");
        assertTrue(Game.saw("opened ChatTpSettingsScreen 'Donutils'"));
        // In this test "#6" flips displayPublicChat, so after Cancel the field must still read
        // false.
        Host.click("#6");
        Host.click("Cancel");
        assertFalse(setting("displayPublicChat"));

        Game.take();
        // This path ticks once before checking that the screen opened, while the K key path is
        // checked at once.
        Host.command("donutils");
        Host.tick(1);
        assertTrue(Game.saw("opened ChatTpSettingsScreen 'Donutils'"));
        Host.click("#6");
        Host.click("Save Changes");
        assertTrue(setting("displayPublicChat"));
        assertTrue(Game.saw("Settings saved"));
    }

    @Test
    void switchingTabsSavesTheTabLeft() throws Exception {
        Host.press("K");
        // "#10" flips checkBounties; clicking the Market tab alone writes it, and the later Cancel
        // does not undo that save.
        Host.click("#10");
        Host.click("Market");
        assertTrue(setting("checkBounties"));
        Host.click("Cancel");
        assertTrue(setting("checkBounties"));
    }

    @Test
    void streamerModeAsksFirstAndResetRestoresDefaults() throws Exception {
        Host.press("K");
        // "#9" opens a class_410 confirm screen instead of flipping streamer mode at once; Cancel
        // there leaves it off, and only Confirm then Save writes true.
        Host.click("#9");
        assertTrue(Game.saw("opened class_410 'STREAMER MODE'"));
        Host.click("Cancel");
        Host.click("#9");
        Host.click("Confirm");
        Host.click("Save Changes");
        assertTrue(setting("streamerMode"));

        Host.press("K");
        // A scroll of -10 reaches the reset row here, as it does for the API Key field below.
        Host.scroll(-10);
        Host.render();
        Host.click("RESET ALL SETTINGS");
        // Clicking reset only asks first, so streamerMode stays true in the file until Yes.
        assertTrue(setting("streamerMode"));
        Host.click("Yes");
        // After Yes, all three flags these tests turn on read false.
        assertFalse(setting("streamerMode") || setting("checkBounties") || setting("displayPublicChat"));
        Host.click("Cancel");
    }

    @Test
    void typedTextSurvivesDeclinedConfirmScreens() throws Exception {
        Host.press("K");
        Host.scroll(-10);
        // Text typed before each confirm screen (streamer mode, then reset) must remain after
        // Cancel or No, so the two parts join as MyKey42 when the Team tab switch saves.
        Host.type(Game.widget("API Key"), "MyKey");
        Host.click("#9");
        Host.click("Cancel");
        Host.type(Game.widget("API Key"), "42");
        Host.click("RESET ALL SETTINGS");
        Host.click("No");
        Host.click("Team");
        assertEquals("MyKey42", Game.config(MAIN).get("donutApiKey").getAsString());

        // The name typed in the new row survives the declined "Add all friends" prompt and is
        // saved upper-cased in the team file.
        Host.click("Add teammate");
        Host.type(Game.widget("Username"), "steve");
        Host.click("Add all friends");
        Host.click("No");
        Host.click("Save Changes");
        assertEquals("[\"STEVE\"]", Game.config("donut_utilities_team.json").get("members").toString());
    }

    /** A row scrolled half under the panel is clipped there, so Save's upper part saves instead of pressing the row. */
    @Test
    void saveUnderAClippedRowSaves() throws Exception {
        Host.press("K");
        class_339 reset = Host.widgets().get(Game.widget("RESET ALL SETTINGS"));
        class_339 save = Host.widgets().get(Game.widget("Save Changes"));
        // The reset row ends just below Save's middle, where the click lands, and starts just above the panel bottom.
        Host.scroll(-(reset.method_46427() - save.method_46427() + 9.5) / 12);
        // Clears earlier output so the checks below see only what the Save click logs.
        Game.take();
        Host.click("Save Changes");
        assertTrue(Game.saw("Settings saved"));
        // A class_410 screen opening would mean the click had pressed the reset row instead of
        // Save.
        assertFalse(Game.saw("opened class_410"));
    }
}
