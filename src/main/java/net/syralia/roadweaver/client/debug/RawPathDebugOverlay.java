/*
 * Client overlay that, while toggled on, polls the server for raw path debug captures of the
 * player's current dimension and draws them as gizmo lines. The tick method counts down and sends
 * a request tagged with a fresh sequence number. The accept method keeps only a response whose
 * sequence and dimension match, stores its paths and restarts the countdown. The emitGizmos method
 * renders the stored paths. All state is static and shared by these calls.
 */
package net.syralia.roadweaver.client.debug;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.syralia.roadweaver.network.payload.RawPathDebugPayloads;
import net.syralia.roadweaver.network.platform.ClientNetBridge;
import net.syralia.roadweaver.planning.path.DebugRawPath;

/// Client-side presentation for the server's raw path debug capture. While visible, the paths of the
/// current dimension are requested again every REFRESH_TICKS after a response arrives.
public final class RawPathDebugOverlay {
    /**
     * A response sets the countdown to 40 ticks; with no response the next request waits three
     * times this, 120 ticks.
     */
    private static final int REFRESH_TICKS = 40;
    private static final int COARSE_COLOR = 0xFFFFAA27;
    private static final int ACCURATE_COLOR = 0xFF29DEFF;
    private static final float NODE_MARKER_SIZE = 2.0F;
    /**
     * Serves both as the half-length of each cross arm and as the shift that pulls coarse nodes to
     * -0.18 and accurate nodes to +0.18, so a node shared by both shows as two crosses 0.36 apart
     * on X and Z.
     */
    private static final double NODE_OFFSET = 0.18D;

    private static boolean visible;
    private static int nextSequence;
    /**
     * Only a response carrying exactly this sequence is accepted; each new request and each reset
     * overwrite it.
     */
    private static int expectedSequence;
    private static int ticksUntilRefresh;
    private static boolean warnedCaptureDisabled;
    private static Identifier dimension;
    private static List<DebugRawPath> paths = List.of();

    private RawPathDebugOverlay() {}

    public static void toggle(Minecraft client) {
        visible = !visible;
        // Setting the countdown to 0 makes the next tick's decrement reach -1, so a request goes
        // out at once.
        paths = List.of();
        ticksUntilRefresh = 0;
        if (client.player != null) {
            client.player.sendOverlayMessage(
                    Component.translatable(
                            visible ? "debug.roadweaver.raw_paths.on" : "debug.roadweaver.raw_paths.off"));
        }
    }

    /// Bumps the expected sequence so responses to requests made before the reset are ignored.
    public static void reset() {
        visible = false;
        paths = List.of();
        dimension = null;
        ticksUntilRefresh = 0;
        warnedCaptureDisabled = false;
        expectedSequence = ++nextSequence;
    }

    public static void tick(Minecraft client) {
        if (!visible || client.player == null || client.level == null) {
            return;
        }

        Identifier current = client.level.dimension().identifier();
        // After a reset, dimension is null and never equals the current one, so the first visible
        // tick reinitialises state and requests immediately.
        if (!current.equals(dimension)) {
            dimension = current;
            paths = List.of();
            ticksUntilRefresh = 0;
            warnedCaptureDisabled = false;
        }
        // After a response sets 40, the next 39 ticks return here and the 40th reaches 0 and
        // requests.
        if (--ticksUntilRefresh > 0) {
            return;
        }

        // Retry timeout in case no response arrives; a response shortens it to REFRESH_TICKS.
        ticksUntilRefresh = REFRESH_TICKS * 3;
        expectedSequence = ++nextSequence;
        ClientNetBridge.requestRawPathDebug(expectedSequence, dimension);
    }

    public static void accept(RawPathDebugPayloads.Response response) {
        Minecraft client = Minecraft.getInstance();
        if (!visible || client.level == null
                || !response.dimension().equals(client.level.dimension().identifier())
                || response.sequence() != expectedSequence) {
            return;
        }
        ticksUntilRefresh = REFRESH_TICKS;
        paths = response.paths();
        // Warns at most once until a reset or a dimension change clears the flag.
        if (!response.captureEnabled() && !warnedCaptureDisabled && client.player != null) {
            warnedCaptureDisabled = true;
            client.player.sendSystemMessage(
                    Component.translatable("debug.roadweaver.raw_paths.capture_disabled"));
        }
    }

    public static void emitGizmos() {
        Minecraft client = Minecraft.getInstance();
        // The dimension check hides paths kept from the previous dimension until the next tick
        // clears them.
        if (!visible || client.level == null || paths.isEmpty()
                || !client.level.dimension().identifier().equals(dimension)) {
            return;
        }
        for (DebugRawPath path : paths) {
            drawNodes(path.coarse(), COARSE_COLOR, -NODE_OFFSET);
            drawNodes(path.accurate(), ACCURATE_COLOR, NODE_OFFSET);
        }
    }

    /**
     * Each node gets a flat X/Z cross, consecutive nodes are joined by a line, and the first node
     * gets an extra point marking the path's start.
     */
    private static void drawNodes(List<BlockPos> nodes, int color, double offset) {
        for (int i = 0; i < nodes.size(); i++) {
            Vec3 center = nodeCenter(nodes.get(i), offset);
            Gizmos.line(center.add(-NODE_OFFSET, 0D, 0D), center.add(NODE_OFFSET, 0D, 0D), color);
            Gizmos.line(center.add(0D, 0D, -NODE_OFFSET), center.add(0D, 0D, NODE_OFFSET), color);
            if (i + 1 < nodes.size()) {
                Gizmos.line(center, nodeCenter(nodes.get(i + 1), offset), color);
            }
        }
        if (!nodes.isEmpty()) {
            Gizmos.point(nodeCenter(nodes.get(0), offset), color, NODE_MARKER_SIZE);
        }
    }

    /**
     * A node at (10, 64, -3) with offset 0.18 maps to (10.68, 65.25, -2.32), a quarter block above
     * the top face of the node's block.
     */
    private static Vec3 nodeCenter(BlockPos node, double offset) {
        return new Vec3(
                node.getX() + 0.5D + offset,
                node.getY() + 1.25D,
                node.getZ() + 0.5D + offset);
    }
}
