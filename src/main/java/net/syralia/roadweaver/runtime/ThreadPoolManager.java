package net.syralia.roadweaver.runtime;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

/**
 * Worker pools per task role, made when the server starts and shut down when it stops. A full
 * queue rejects new work with RejectedExecutionException.
 */
public final class ThreadPoolManager {
    private static final int QUEUE = 256;
    private static final Map<TaskRole, ThreadPoolExecutor> POOLS = new EnumMap<>(TaskRole.class);

    private ThreadPoolManager() {
    }

    public enum TaskRole {
        /** Atlas tiles, coverage and debug lookups. */
        MAP
    }

    public static synchronized void onServerStarted(MinecraftServer server) {
        onServerStopping();
    }

    public static synchronized void onServerStopping() {
        POOLS.values().forEach(ThreadPoolExecutor::shutdownNow);
        POOLS.clear();
    }

    private static synchronized ThreadPoolExecutor pool(TaskRole role) {
        return POOLS.computeIfAbsent(role, key -> {
            int threads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
            return new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(QUEUE),
                    Thread.ofPlatform().daemon().name("RoadWeaver " + key.name().toLowerCase(java.util.Locale.ROOT), 0).factory());
        });
    }

    public static Executor roleExecutor(TaskRole role) {
        return pool(role);
    }

    /** Queues the task; the returned action takes it off the queue if it has not started. */
    public static Runnable executeRemovable(TaskRole role, Runnable task) {
        ThreadPoolExecutor pool = pool(role);
        pool.execute(task);
        return () -> pool.remove(task);
    }
}
