// Stand-in for Minecraft's MinecraftClient (class_310): the one client, its player, world, HUD, screen and task
// queue. The host (standin.Host) drives it.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import standin.Host;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public static final int WIDTH = 427, HEIGHT = 240;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_636 field_1761 = new class_636();
    public class_634 networkHandler;
    public class_642 serverEntry;
    public class_320 session = new class_320("Player");
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static class_310 method_1551() { return INSTANCE; }

    /**
     * A null screen stays null here, whereas the game opens its title screen when no world is
     * loaded.
     */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1755 != null) Host.print("[screen] closed " + Host.name(field_1755));
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
            Host.print("[screen] opened " + Host.name(screen));
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, WIDTH, HEIGHT);
        }
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the host calls this at the start of each tick). */
    public void runTasks() {
        // Runs only the tasks queued when the call starts, so tasks they queue wait for the next
        // call; the game keeps draining its queue.
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) tasks.poll().run();
    }

    public class_320 method_1548() { return session; }

    public class_642 method_1558() { return serverEntry; }

    public class_1297 method_1560() { return field_1724; }

    public class_634 method_1562() { return networkHandler; }

    public class_1071 method_1582() { return new class_1071(); }

    public class_7497 method_73361() { return class_7497.INSTANCE; }
}
