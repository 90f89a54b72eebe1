package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: one main thread that runs the tasks in order. */
public class BukkitScheduler {
    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    public void runTask(Plugin plugin, Runnable task) {
        // This runs even for a disabled plugin; Bukkit refuses.
        main.execute(() -> {
            try { task.run(); } catch (RuntimeException error) { Logger.getLogger(plugin.getName()).log(Level.WARNING, "Task failed", error); }
        });
    }
    /** Runs the work on the main thread and waits for its answer. */
    public <T> T call(Callable<T> work) {
        try { return main.submit(work).get(); } catch (Exception error) { throw new IllegalStateException(error.getCause() == null ? error : error.getCause()); }
    }
    public void shutdown() { main.shutdownNow(); }
}
