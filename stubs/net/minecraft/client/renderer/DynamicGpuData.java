// Stand-in for Minecraft's DynamicGpuData: per-draw uniform data.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class DynamicGpuData {
    private DynamicGpuData() {
    }

    public record Transform(Matrix4f modelView, Vector4f color, Vector3f offset, Matrix4f texMatrix) {
    }
}
