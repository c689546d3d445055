// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): slot clicks go to the server.
package net.minecraft;

import standin.Host;

public class class_636 {
    public void method_2906(int syncId, int slotId, int button, class_1713 action, class_1657 player) {
        // This only prints; Minecraft first applies the click to the open screen handler, then
        // sends it.
        Host.print("[server] click slot " + slotId + " of window " + syncId);
    }
}
