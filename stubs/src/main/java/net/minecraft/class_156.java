// Stand-in for Minecraft's Util (class_156): the IO worker executor.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class class_156 {
    private static final Executor IO = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public static Executor method_27958() { return IO; }
}
