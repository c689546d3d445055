// Stand-in for authlib's MinecraftSessionService: every id is an account, named as the resolver named it (else by
// the id itself).
package com.mojang.authlib.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

public class MinecraftSessionService {
    public static final Map<UUID, String> KNOWN = new ConcurrentHashMap<>();

    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        // Never null here, unlike authlib, where an unknown id gives null; an id not in KNOWN is
        // named by its own string.
        return new ProfileResult(new GameProfile(id, KNOWN.getOrDefault(id, id.toString())));
    }
}
