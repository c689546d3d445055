// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): records the head drawn.
package net.minecraft;

public final class class_7532 {
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
        context.head(textures.texture(), x, y, size);
    }
}
