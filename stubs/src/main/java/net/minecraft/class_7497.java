// Stand-in for Minecraft's ApiServices (class_7497): the profile resolver and the session service.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(ProfileResolver comp_4624, MinecraftSessionService comp_837) {
    public static final class_7497 INSTANCE = new class_7497(new ProfileResolver(), new MinecraftSessionService());

    /** Stand-in for the profile resolver: any valid name resolves to its offline profile. */
    public static class ProfileResolver {
        public Optional<GameProfile> method_73289(String name) {
            if (!name.matches("\\w{1,16}")) return Optional.empty();
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            MinecraftSessionService.KNOWN.put(id, name);
            return Optional.of(new GameProfile(id, name));
        }
    }
}
