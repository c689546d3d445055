// Stand-in for authlib's MinecraftSessionService: returns the profile of an id the resolver has seen.
package com.mojang.authlib.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

public class MinecraftSessionService {
    public static final Map<UUID, String> KNOWN = new ConcurrentHashMap<>();

    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        String name = KNOWN.get(id);
        return name == null ? null : new ProfileResult(new GameProfile(id, name));
    }
}
