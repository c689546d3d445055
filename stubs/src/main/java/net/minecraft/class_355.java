// Stand-in for Minecraft's PlayerListHud (class_355): a tab entry's display name, else its profile name.
package net.minecraft;

public class class_355 {
    /**
     * No team decoration or spectator styling here, unlike the game.
     */
    public class_2561 method_1918(class_640 entry) {
        return entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().name());
    }
}
