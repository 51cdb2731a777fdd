// Stand-in for Minecraft's CameraRenderState: the camera an entity is submitted against.
package net.minecraft.client.renderer.state.level;

public final class CameraRenderState {
}
