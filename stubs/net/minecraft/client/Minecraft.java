// Stand-in for Minecraft's client: the one game client, with its level, player, screen, renderer and task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window = new Window(854, 480);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** On the client thread the task runs now; from any other thread it waits for the next tick or frame. */
    public void execute(Runnable task) {
        if (thread == null || Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** Host hook: the client joins a level as its player; the calling thread becomes the client thread. */
    public void connect(ClientLevel level, LocalPlayer player) {
        thread = Thread.currentThread();
        this.level = level;
        this.player = player;
        connection = new ClientPacketListener();
    }

    /** Host hook: the connection closes; the screen closes and the level and player go. */
    public void disconnect() {
        ClientPacketListener closed = connection;
        gui.setScreen(null);
        connection = null;
        level = null;
        player = null;
        if (closed != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(closed, this);
    }

    /** One client tick: queued tasks, the screen's tick, then the end-of-tick event. */
    public void tick() {
        runTasks();
        if (player != null) player.tick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: queued tasks, then the game renderer with the level behind the screen. */
    public void render() {
        runTasks();
        gameRenderer.extract(deltaTracker, true);
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** The framebuffer's size in pixels. */
    public record Window(int getWidth, int getHeight) {
    }
}
