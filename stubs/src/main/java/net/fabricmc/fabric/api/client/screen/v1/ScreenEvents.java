// Stand-in for Fabric API's ScreenEvents: AFTER_INIT, and the after-render event of each screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Fabric API also has BEFORE_INIT and per-screen tick, remove and before-render events; only these
 * two exist here.
 */
public final class ScreenEvents {
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        AFTER_RENDER.remove(screen);
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });

    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (sc, context, x, y, delta) -> {
            for (AfterRender listener : listeners) listener.afterRender(sc, context, x, y, delta);
        }));
    }

    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterRender {
        void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta);
    }
}
