// Stand-in for Minecraft's DefaultSkinHelper (class_1068): the default skin.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    /**
     * The UUID is ignored here, unlike the game, which picks a default skin from it.
     */
    public static class_8685 method_4648(UUID id) { return new class_8685("default"); }
}
