// Stand-in for Minecraft's PlayerListEntry (class_640): a tab-list entry.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private final class_2561 displayName;

    /**
     * Minecraft's entry gets its display name later, through a setter.
     */
    public class_640(GameProfile profile, class_2561 displayName) {
        this.profile = profile;
        this.displayName = displayName;
    }

    public GameProfile method_2966() { return profile; }

    public class_2561 method_2971() { return displayName; }
}
