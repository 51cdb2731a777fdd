// Stand-in for Minecraft's Gizmos: debug lines and points emitted during one frame; they are counted, not drawn.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static final List<Gizmo> FRAME = new ArrayList<>();

    private Gizmos() {
    }

    public static void line(Vec3 from, Vec3 to, int argb) {
        FRAME.add(new Gizmo());
    }

    public static void point(Vec3 at, int argb, float size) {
        FRAME.add(new Gizmo());
    }

    /** Renderer hook: the gizmos of the frame that ends, and a fresh frame. */
    public static List<Gizmo> endFrame() {
        List<Gizmo> frame = List.copyOf(FRAME);
        FRAME.clear();
        return frame;
    }

    /** A line or a point. */
    public record Gizmo() {
    }
}
