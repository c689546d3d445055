// Stand-in for Minecraft's PlayerSkinProvider (class_1071): completes with textures named after the profile, or
// fails as a skin download would for the names in failingDownloads.
package net.minecraft;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class class_1071 {
    public static final Set<String> failingDownloads = ConcurrentHashMap.newKeySet();

    /**
     * Futures here are always already complete; the game's may still be waiting on a download.
     */
    public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
        if (failingDownloads.contains(profile.name())) return CompletableFuture.failedFuture(new IOException("skin download failed"));
        return CompletableFuture.completedFuture(Optional.of(new class_8685("skin:" + profile.name())));
    }
}
