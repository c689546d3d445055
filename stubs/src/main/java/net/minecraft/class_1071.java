// Stand-in for Minecraft's PlayerSkinProvider (class_1071): completes with textures named after the profile.
package net.minecraft;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

public class class_1071 {
    public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.of(new class_8685("skin:" + profile.name())));
    }
}
