// Stand-in for Minecraft's DialogScreen (class_11473): shows its dialog's body texts and a button for each action,
// with its tooltip; a press sends the action to the server.
package net.minecraft;

import standin.Host;

public class class_11473<T extends class_11419> extends class_437 {
    private final T field_60761;

    public class_11473(T dialog) {
        super(dialog instanceof class_11426 multi ? multi.title() : class_2561.method_43473());
        this.field_60761 = dialog;
    }

    @Override protected void method_25426() {
        if (!(field_60761 instanceof class_11426 multi)) return;
        int y = 30;
        for (class_2561 body : multi.body()) {
            method_37063(new class_339(field_22789 / 2 - 100, y, 200, 12, body) { });
            y += 14;
        }
        for (class_11519 action : multi.comp_4317()) {
            class_4185 button = class_4185.method_46430(action.comp_4390().comp_4298(), b -> send(action))
                    .method_46434(field_22789 / 2 - 75, y, 150, 20).method_46431();
            action.comp_4390().comp_4299().ifPresent(tip -> button.method_47400(class_7919.method_47407(tip)));
            method_37063(button);
            y += 24;
        }
    }

    private void send(class_11519 action) {
        String args = action.comp_4391().filter(a -> a instanceof class_11524).map(a -> (class_11524) a)
                .flatMap(class_11524::comp_4398).flatMap(nbt -> nbt.method_10558("args")).orElse("");
        // Only prints the action's label and its args string, so nothing reaches a server, unlike
        // the game, which sends the action to it.
        Host.print("[server] dialog action " + action.comp_4390().comp_4298().getString() + " " + args);
    }
}
