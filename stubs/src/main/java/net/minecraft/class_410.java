// Stand-in for Minecraft's ConfirmScreen (class_410): two buttons that call the callback with true or false;
// Esc calls it with false.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 message, yesText, noText;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message) {
        this(callback, title, message, class_2561.method_43470("Yes"), class_2561.method_43470("No"));
    }

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yesText,
                     class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override protected void method_25426() {
        method_37063(class_4185.method_46430(yesText, b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    /** Esc answers No, as the game's confirm screen does. */
    @Override public void method_25419() { callback.accept(false); }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFFFF);
        // Draws the message as one centred line that is never wrapped, whereas the game splits it
        // to fit the screen width.
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
