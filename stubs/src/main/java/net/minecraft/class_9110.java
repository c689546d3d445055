// Stand-in for Minecraft's TooltipState (class_9110): the tooltip a widget shows.
package net.minecraft;

public class class_9110 {
    public class_7919 tooltip;
}
