// Stand-in for Minecraft's DrawContext (class_332): records what a frame draws (fills, texts with position and
// colour, heads) as lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import standin.Host;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public int method_51421() { return class_310.WIDTH; }

    public int method_51443() { return class_310.HEIGHT; }

    public Matrix3x2fStack method_51448() { return matrices; }

    /**
     * Coordinates are recorded as given; the matrix stack is never applied, unlike the game.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color));
    }

    /**
     * Empty, so nothing is clipped and text outside the scissor area is still recorded.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return method_27535(renderer, class_2561.method_43470(text), x, y, color);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        if (!text.getString().isEmpty()) drawn.add(String.format("text %d,%d #%08X %s", x, y, color, Host.format(text)));
        return x + renderer.method_1727(text.getString());
    }

    public void method_25300(class_327 renderer, String text, int cx, int y, int color) {
        method_27534(renderer, class_2561.method_43470(text), cx, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int cx, int y, int color) {
        method_27535(renderer, text, cx - renderer.method_1727(text.getString()) / 2, y, color);
    }

    public void head(String texture, int x, int y, int size) {
        drawn.add(String.format("head %s %d,%d %dpx", texture, x, y, size));
    }
}
