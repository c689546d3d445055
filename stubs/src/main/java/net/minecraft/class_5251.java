// Stand-in for Minecraft's TextColor (class_5251): an RGB colour.
package net.minecraft;

public record class_5251(int rgb) {
    public int method_27716() { return rgb; }

    /**
     * This always gives the hex form here, whereas Minecraft returns a named colour's name
     * instead.
     */
    public String getName() { return String.format("#%06X", rgb); }
}
