// Stand-in for Minecraft's InGameHud (class_329): keeps and prints the title, subtitle and action bar.
package net.minecraft;

import standin.Host;

public class class_329 {
    private final class_338 chatHud = new class_338();
    public class_2561 title, subtitle, overlay;

    public class_338 method_1743() { return chatHud; }

    public void method_34004(class_2561 title) {
        this.title = title;
        Host.print("[title] " + Host.format(title));
    }

    public void method_34002(class_2561 subtitle) {
        this.subtitle = subtitle;
        Host.print("[subtitle] " + Host.format(subtitle));
    }

    /**
     * Ignores tinted, which the game uses to cycle the message's colour.
     */
    public void method_1758(class_2561 message, boolean tinted) {
        this.overlay = message;
        Host.print("[actionbar] " + Host.format(message));
    }

    public void method_34003() {
        title = null;
        subtitle = null;
    }
}
