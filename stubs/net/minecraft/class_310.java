// Remplacant de Minecraft : MinecraftClient, le client unique, ses taches et son tick.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public volatile class_746 field_1724;
    public volatile class_638 field_1687;
    public volatile class_761 field_1769;
    public volatile boolean singleplayer;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public boolean method_1542() {
        return this.singleplayer;
    }

    /** Queues the task for the client thread. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /** One client tick: queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
