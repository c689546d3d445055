package com.welvalin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.Host;

/**
 * Test helper: starts the stand-in client with the mod in a fresh game directory, and reads what it printed.
 * Each test class runs in its own JVM, so each starts the game once.
 */
public final class Game {

    private Game() {
    }

    /** Starts the mod as the game would, reporting the given Minecraft version; returns the game directory. */
    public static Path start(String minecraftVersion) throws Exception {
        return start(Files.createTempDirectory("donut-game"), minecraftVersion);
    }

    /** Starts the mod in a prepared game directory (see withConfig), reporting the given Minecraft version. */
    public static Path start(Path dir, String minecraftVersion) throws Exception {
        System.setProperty("standin.gameDir", dir.toString());
        System.setProperty("standin.minecraftVersion", minecraftVersion);
        Host.start("Player");
        return dir;
    }

    public static Path start() throws Exception {
        return start("1.21.10");
    }

    /** A fresh game directory whose config folder holds one file with the given JSON. */
    public static Path withConfig(String file, String json) throws Exception {
        Path config = Files.createDirectories(Files.createTempDirectory("donut-game").resolve("config"));
        Files.writeString(config.resolve(file), json);
        return config.getParent();
    }

    /** Lines printed since the last call, which clears them. */
    public static List<String> take() {
        List<String> lines = Host.output();
        Host.clearOutput();
        return lines;
    }

    /** Whether any line printed since the last take contains the text. */
    public static boolean saw(String text) {
        return Host.output().stream().anyMatch(line -> line.contains(text));
    }

    public static long count(String text) {
        return Host.output().stream().filter(line -> line.contains(text)).count();
    }
}
