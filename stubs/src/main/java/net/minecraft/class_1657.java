// Stand-in for Minecraft's PlayerEntity (class_1657): a game profile, an inventory, the plain display name.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_11890 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();

    protected class_1657(GameProfile profile) {
        this.profile = profile;
        this.uuid = profile.id();
    }

    public GameProfile method_7334() { return profile; }

    public class_1661 method_31548() { return inventory; }

    /**
     * No team decoration or hover text here, unlike the game.
     */
    public class_2561 method_5476() { return class_2561.method_43470(profile.name()); }
}
