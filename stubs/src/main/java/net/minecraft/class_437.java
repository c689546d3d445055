// Stand-in for Minecraft's Screen (class_437): children and drawables, init on open and resize, clicks to the first
// child under the point that takes them, close returns to the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;
    private final List<class_4068> field_33816 = new ArrayList<>();
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 getTitle() { return field_22785; }

    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        children.clear();
        field_33816.clear();
        method_25426();
    }

    public void method_25410(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    public void method_25419() { field_22787.method_1507(null); }

    protected <T extends class_364 & class_4068> T method_37063(T widget) {
        field_33816.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    @Override public List<? extends class_364> method_25396() { return children; }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(field_33816)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Unlike Minecraft's screen, a child that takes the click is not made the focused element
     * here, and no drag is started.
     */
    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(children)) if (child.method_25402(click, doubled)) return true;
        return false;
    }
}
