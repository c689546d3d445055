package com.welvalin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.Host;

/**
 * Test helper: starts the stand-in client with the mod in a fresh game directory, and reads what it printed.
 * Each test class runs in its own JVM, so each starts the game once.
 */
public final class Game {

    /**
     * Directory of the last start; config() reads from it, so it must follow a start.
     */
    private static Path dir;

    private Game() {
    }

    /**
     * Starts the mod as the game would, reporting the given Minecraft version, with config files written first
     * (file name, JSON, file name, JSON, ...); returns the game directory.
     */
    public static Path start(String minecraftVersion, String... configs) throws Exception {
        Path prepared = Files.createTempDirectory("donut-game");
        Files.createDirectories(prepared.resolve("config"));
        // Arguments come as name, content pairs; an odd count throws on configs[i + 1].
        for (int i = 0; i < configs.length; i += 2) Files.writeString(prepared.resolve("config").resolve(configs[i]), configs[i + 1]);
        return start(prepared, minecraftVersion);
    }

    private static Path start(Path gameDir, String minecraftVersion) throws Exception {
        dir = gameDir;
        // Set before Host.start so the run uses this directory and version.
        System.setProperty("standin.gameDir", dir.toString());
        System.setProperty("standin.minecraftVersion", minecraftVersion);
        Host.start("Player");
        return dir;
    }

    /**
     * Defaults to 1.21.10, where ChatTP is unavailable.
     */
    public static Path start() throws Exception {
        return start("1.21.10");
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

    /**
     * Counts lines since the last take, so a line printed twice counts twice.
     */
    public static long count(String text) {
        return Host.output().stream().filter(line -> line.contains(text)).count();
    }

    /** A settings file in the game directory's config folder, as JSON. */
    public static JsonObject config(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config").resolve(file))).getAsJsonObject();
    }

    /** Runs real-time ticks until the condition holds, for at most five seconds; returns whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 tries 50 ms apart make the five seconds; the condition is checked once more after
        // the last wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Host.waitMs(50);
        return condition.getAsBoolean();
    }

    /** One rendered frame's lines, without colour marks, clearing earlier output. */
    public static String frame() {
        // Clears first so the result holds only what this render printed.
        take();
        Host.render();
        return plain(take());
    }

    public static String plain(List<String> lines) {
        // Drops every {...} mark, so "Rich{#AAAAAA} | {#FFA500}$2.7M" becomes "Rich | $2.7M".
        return String.join("\n", lines).replaceAll("\\{[^}]*}", "");
    }

    /** Index of the open screen's widget with that message, for Host.type. */
    public static int widget(String message) {
        // The first widget whose message matches exactly wins; none matching throws.
        List<net.minecraft.class_339> widgets = Host.widgets();
        for (int i = 0; i < widgets.size(); i++) if (widgets.get(i).method_25369().getString().equals(message)) return i;
        throw new IllegalArgumentException("no widget " + message);
    }
}
