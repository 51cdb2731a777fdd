// Stand-in for the game client's main loop in the host: the client joins as the server's player, ticks and draws, and
// plays the client actions given on the command line through the key mappings and the screen's own input methods.
package net.fabricmc.loader.host;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Actions: {@code key:K} (a letter, F1-F12, ESC or a GLFW code: to the open screen, else to the key mappings),
 * {@code click:X,Y[,B]}, {@code drag:X,Y,DX,DY[,B]}, {@code scroll:X,Y,AMOUNT}, {@code button:TEXT} (left click on the
 * widget whose text starts with TEXT), {@code marker} (right click on the first structure icon drawn) and {@code wait:N}. Each
 * action is followed by one tick; {@code wait:N} runs N ticks.
 */
public final class HostClient {
    private final Minecraft client = Minecraft.getInstance();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final LocalPlayer local;
    private int messagesShown;

    public HostClient(MinecraftServer server, ServerLevel level, ServerPlayer player) {
        this.server = server;
        this.player = player;
        local = new LocalPlayer(player.getName(), player.getX(), player.getY(), player.getZ());
        client.connect(new ClientLevel(level.dimension(), level.getMinY(), level.getHeight()), local);
    }

    /** One server tick, then the client: its player follows the server's, one client tick and one frame. */
    public void tick() {
        Host.tickServer(server);
        local.moveTo(player.getX(), player.getY(), player.getZ());
        client.tick();
        client.render();
    }

    /** Plays one action and the ticks after it; returns one line on what the client shows then. */
    public String act(String action) {
        String[] kindArgs = action.split(":", 2);
        String[] args = kindArgs.length > 1 ? kindArgs[1].split(",") : new String[0];
        Screen screen = client.gui.screen();
        int ticks = 1;
        switch (kindArgs[0]) {
            case "key" -> {
                int key = key(args[0]);
                if (screen != null) screen.keyPressed(new KeyEvent(key));
                else KeyMapping.click(key);
            }
            case "click" -> click(screen, num(args, 0), num(args, 1), args.length > 2 ? (int) num(args, 2) : 0);
            case "drag" -> {
                int button = args.length > 4 ? (int) num(args, 4) : 0;
                double x = num(args, 0), y = num(args, 1), dx = num(args, 2), dy = num(args, 3);
                screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
                screen.mouseDragged(new MouseButtonEvent(x + dx, y + dy, button), dx, dy);
                screen.mouseReleased(new MouseButtonEvent(x + dx, y + dy, button));
            }
            case "scroll" -> screen.mouseScrolled(num(args, 0), num(args, 1), 0, num(args, 2));
            case "button" -> {
                AbstractWidget widget = screen.children().stream()
                        .filter(w -> w.getMessage().getString().startsWith(kindArgs[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No widget shows " + kindArgs[1]));
                click(screen, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
            }
            case "marker" -> {
                GuiGraphicsExtractor.Sprite icon = client.gameRenderer.gui().sprites().stream()
                        .filter(s -> s.id().getPath().startsWith("atlas/structures/")).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No structure icon is drawn"));
                click(screen, icon.x() + icon.width() / 2.0, icon.y() + icon.height() / 2.0, 1);
            }
            case "wait" -> ticks = Integer.parseInt(args[0]);
            default -> throw new IllegalArgumentException("unknown client action " + action);
        }
        for (int i = 0; i < ticks; i++) tick();
        return "client " + action + ": " + status();
    }

    private static void click(Screen screen, double x, double y, int button) {
        screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    private static double num(String[] args, int i) {
        return Double.parseDouble(args[i].trim());
    }

    private static int key(String name) {
        if (name.equalsIgnoreCase("ESC")) return 256;
        if (name.length() == 1 && Character.isLetter(name.charAt(0))) return Character.toUpperCase(name.charAt(0));
        if (name.matches("[Ff]\\d{1,2}")) return 289 + Integer.parseInt(name.substring(1));
        return Integer.parseInt(name);
    }

    /** The screen, the GPU instances drawn so far, the player's block, the toasts and the messages since the last line. */
    public String status() {
        Screen screen = client.gui.screen();
        List<String> messages = new ArrayList<>();
        List<Component> all = local.messages();
        for (; messagesShown < all.size(); messagesShown++) messages.add(all.get(messagesShown).getString());
        return "screen=" + (screen == null ? "none" : screen.getClass().getSimpleName())
                + " instances drawn=" + RenderSystem.getDevice().instancesDrawn()
                + " player at " + local.blockPosition().toShortString()
                + " toasts=" + client.gui.toastManager().showing().values()
                + " messages=" + messages
                + " gizmos=" + client.gameRenderer.gizmos().size()
                + " texts=" + client.gameRenderer.gui().texts();
    }
}
