// Stand-in for Minecraft's ClickableWidget (class_339): position, size, message, active, visible, tooltip; a click
// inside an active, visible widget presses it.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    private int x, y, width, height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private final class_9110 field_41095 = new class_9110();

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    public void method_25358(int width) { this.width = width; }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }

    public void method_47400(class_7919 tooltip) { field_41095.tooltip = tooltip; }

    public boolean isInside(double px, double py) { return px >= x && py >= y && px < x + width && py < y + height; }

    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        // Ignores which button was pressed, where the game takes only the left one; no click sound
        // plays.
        if (!field_22763 || !field_22764 || !isInside(click.comp_4798(), click.comp_4799())) return false;
        onClick(click);
        return true;
    }

    protected void onClick(class_11909 click) {
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the message at the top-left, without the widget's background or tooltip.
        if (field_22764) context.method_27535(class_310.method_1551().field_1772, message, x, y, 0xFFFFFFFF);
    }
}
