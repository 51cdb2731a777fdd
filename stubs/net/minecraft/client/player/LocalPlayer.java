// Stand-in for Minecraft's LocalPlayer: the client's own player, with last tick's position and its messages.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;

public class LocalPlayer extends Entity {
    public double xOld;
    public double yOld;
    public double zOld;
    private final String name;
    private final List<Component> messages = new ArrayList<>();

    public LocalPlayer(String name, double x, double y, double z) {
        super(EntityTypes.PLAYER, x, y, z);
        this.name = name;
        tick();
    }

    public String getName() {
        return name;
    }

    /** Host hook: the position the server moved the player to. */
    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Last tick's position becomes the old one. */
    public void tick() {
        xOld = getX();
        yOld = getY();
        zOld = getZ();
    }

    public float getBbHeight() {
        return getDimensions(Pose.STANDING).height();
    }

    public float getBbWidth() {
        return getDimensions(Pose.STANDING).width();
    }

    public void sendOverlayMessage(Component message) {
        messages.add(message);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Host hook: overlay and chat messages, in order. */
    public List<Component> messages() {
        return messages;
    }
}
