// Stand-in for Minecraft's OrderedRenderCommandQueue (class_11659): prints each submitted name label.
package net.minecraft;

import standin.Host;

public class class_11659 {
    public void method_73482(class_4587 matrices, class_243 pos, int yOffset, class_2561 label, boolean seeThrough,
                             int light, double squaredDistance, class_12075 camera) {
        Host.print("[label] " + Host.format(label) + String.format(" @ %.1f %.1f %.1f", pos.x(), pos.y(), pos.z()));
    }
}
