package com.welvalin;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main entrypoint. Everything the mod does runs on the client, so this only logs.
 */
public class WelvaLin implements ModInitializer {

    /**
     * Also names the logger; the settings files in config/ share this donut_utilities prefix.
     */
    public static final String MOD_ID = "donut_utilities";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Donut Utilities initialized");
    }
}
