// Stand-in for Minecraft's client: the one game client, which runs tasks handed to its thread.
package net.minecraft.client;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The host has one thread, so the task runs now. */
    public void execute(Runnable task) {
        task.run();
    }
}
