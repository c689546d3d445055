// Stand-in for Fabric Loader's FabricLoader: the config folder (<game dir>/config; the game dir is the working
// directory unless the property standin.gameDir names another) and the "minecraft" mod container, whose version is
// 1.21.10 unless the property standin.minecraftVersion names another.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return Path.of(System.getProperty("standin.gameDir", ".")).toAbsolutePath(); }

    public Path getConfigDir() { return getGameDir().resolve("config"); }

    public Optional<ModContainer> getModContainer(String id) {
        // Any id but minecraft gives empty here, even a loaded mod's, unlike Fabric Loader.
        if (!id.equals("minecraft")) return Optional.empty();
        String version = System.getProperty("standin.minecraftVersion", "1.21.10");
        return Optional.of(() -> () -> () -> version);
    }
}
