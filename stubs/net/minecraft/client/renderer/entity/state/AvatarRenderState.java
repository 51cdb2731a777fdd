// Stand-in for Minecraft's AvatarRenderState: a player's render state with shadow, name tag, outline, fire and light.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class AvatarRenderState extends EntityRenderState {
    public final List<Object> shadowPieces = new ArrayList<>();
    public Component nameTag;
    public Component scoreText;
    public int outlineColor;
    public boolean displayFireAnimation;
    public int lightCoords;
}
