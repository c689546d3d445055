// Stand-in for Minecraft's ChatHud (class_338): keeps and prints chat lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

public class class_338 {
    public final List<class_2561> lines = new ArrayList<>();

    /**
     * Lines are never trimmed here; the game keeps at most 100.
     */
    public void method_1812(class_2561 message) {
        lines.add(message);
        Host.print("[chat] " + Host.format(message));
    }
}
