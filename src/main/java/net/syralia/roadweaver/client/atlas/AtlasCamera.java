package net.syralia.roadweaver.client.atlas;

import net.syralia.roadweaver.map.atlas.AtlasLod;
import net.syralia.roadweaver.map.atlas.AtlasTile;

import org.joml.Matrix4f;

/** Tilted Atlas projection, zooming and cursor picking. */
public final class AtlasCamera {
    static final double MIN_PITCH = Math.toRadians(25.0);
    private static final double OPEN_VIEW_BLOCKS = 384.0;     // view span when first sized
    private static final double WIDEST_VIEW_BLOCKS = 12_288.0; // widest allowed view span
    private static final double MAX_SCALE = 26.0;
    // After a smooth zoom step, FULL detail requests are held at FOUR for this long.
    private static final long FINE_ZOOM_DELAY = 120_000_000L;

    double x;
    double y;
    double z;
    double scale = 4.0;
    private double targetScale = 4.0;
    private double zoomAnchorX, zoomAnchorZ, zoomAnchorScreenX, zoomAnchorScreenY, zoomAnchorPlane;
    private int zoomAnchorWidth, zoomAnchorHeight;
    /**
     * fineAt stays 0 until the first smooth zoom, and requestLod treats 0 as no delay pending.
     */
    private long lastZoomUpdateNanos, fineAt; private boolean zooming, sized;
    double yaw = Math.PI / 4.0;
    double pitch = Math.toRadians(40.0);
    boolean overhead;

    // Overhead mode looks straight down with a fixed north-up orientation.
    double angle() { return overhead ? 0.0 : yaw; }
    double tilt() { return overhead ? Math.PI / 2.0 : pitch; }
    double screenX(double wx, double wz, int w) {
        return w * 0.5 + scale * ((wx - x) * Math.cos(angle()) - (wz - z) * Math.sin(angle()));
    }
    double screenY(double wx, double wy, double wz, int h) {
        double forward = (wx - x) * Math.sin(angle()) + (wz - z) * Math.cos(angle());
        // With tilt at 90 degrees the height term vanishes and this is the flat map's y.
        return h * 0.5 + scale * (forward * Math.sin(tilt()) - (wy - y) * Math.cos(tilt()));
    }
    /**
     * worldX and worldZ invert screenX/screenY for a point at height plane. Tilted mode divides by
     * sin(tilt), so tilt must not be 0.
     */
    double worldX(double sx, double sy, double plane, int w, int h) {
        if (overhead) return x + (sx - w * 0.5) / scale;
        double right = (sx - w * 0.5) / scale;
        double axis = ((sy - h * 0.5) / scale + (plane - y) * Math.cos(tilt())) / Math.sin(tilt());
        return x + right * Math.cos(angle()) + axis * Math.sin(angle());
    }
    double worldZ(double sx, double sy, double plane, int w, int h) {
        if (overhead) return z + (sy - h * 0.5) / scale;
        double right = (sx - w * 0.5) / scale;
        double axis = ((sy - h * 0.5) / scale + (plane - y) * Math.cos(tilt())) / Math.sin(tilt());
        return z - right * Math.sin(angle()) + axis * Math.cos(angle());
    }

    void pan(double dx, double dy) {
        cancelZoom();
        double worldRight = dx / scale;
        // Screen y covers less ground as the view tilts, so the world distance is divided by
        // sin(tilt).
        double worldAxis = dy / (scale * Math.sin(tilt()));
        x -= worldRight * Math.cos(angle()) + worldAxis * Math.sin(angle());
        z -= -worldRight * Math.sin(angle()) + worldAxis * Math.cos(angle());
        clamp();
    }
    void zoom(double amount, double sx, double sy, double plane, int w, int h) {
        cancelZoom();
        // Records the world point under the cursor, rescales, then shifts the camera so that point
        // stays under the cursor.
        double preX = worldX(sx, sy, plane, w, h), preZ = worldZ(sx, sy, plane, w, h);
        // Each step multiplies by 1.24. For example, amount 2 gives ×1.5376 and amount -1 gives
        // ÷1.24, clamped to [minimumScale, 26].
        scale = targetScale = Math.clamp(scale * Math.pow(1.24, amount), minimumScale(w, h), MAX_SCALE);
        x += preX - worldX(sx, sy, plane, w, h);
        z += preZ - worldZ(sx, sy, plane, w, h);
        clamp();
    }
    // Steps accumulate into a target while the visible scale follows with a
    // short, frame-rate-independent ease, so rapid wheel input becomes one
    // smooth camera move.
    void zoomSmooth(double amount, double sx, double sy, double plane, int w, int h) {
        zoomSmooth(amount, sx, sy, plane, w, h, System.nanoTime());
    }
    void zoomSmooth(double amount, double sx, double sy, double plane, int w, int h, long now) {
        zoomAnchorX = worldX(sx, sy, plane, w, h); zoomAnchorZ = worldZ(sx, sy, plane, w, h);
        zoomAnchorScreenX = sx; zoomAnchorScreenY = sy; zoomAnchorPlane = plane;
        zoomAnchorWidth = w; zoomAnchorHeight = h;
        targetScale = Math.clamp(targetScale * Math.pow(1.24, amount), minimumScale(w, h), MAX_SCALE);
        lastZoomUpdateNanos = now;
        fineAt = now + FINE_ZOOM_DELAY;
        // fineAt is set even when no movement results.
        zooming = Math.abs(targetScale - scale) > 0.00001;
    }

    void advanceZoom(long nowNanos) {
        if (!zooming) return;
        // dt is clamped at 0 so a backwards clock cannot reverse the ease. At 60 fps dt≈0.0167,
        // alpha≈1-e^-0.119≈0.112 (time constant 0.14 s).
        double dt = Math.max(0L, nowNanos - lastZoomUpdateNanos) / 1_000_000_000.0;
        lastZoomUpdateNanos = nowNanos;
        double alpha = 1.0 - Math.exp(-dt / 0.14);
        double logDistance = Math.log(targetScale / scale);
        // Scale eases toward the target in log space; the anchor point is then
        // moved back under the cursor.
        if (Math.abs(logDistance) < 0.002) {
            scale = targetScale;
            zooming = false;
        } else {
            scale *= Math.exp(logDistance * alpha);
        }
        x += zoomAnchorX - worldX(zoomAnchorScreenX, zoomAnchorScreenY, zoomAnchorPlane, zoomAnchorWidth, zoomAnchorHeight);
        z += zoomAnchorZ - worldZ(zoomAnchorScreenX, zoomAnchorScreenY, zoomAnchorPlane, zoomAnchorWidth, zoomAnchorHeight);
        clamp();
    }

    void cancelZoom() { targetScale = scale; zooming = false; }

    void resize(int w, int h) {
        if (!sized && w > 0 && h > 0) {
            // Applies only to the first positive size. For example, at 1920×1080 the view size is
            // 1920, so scale=1920/384=5 and the minimum is 1920/12288≈0.156.
            scale = targetScale = Math.min(viewSize(w, h) / OPEN_VIEW_BLOCKS, MAX_SCALE);
            sized = true;
        }
        // Keep both scales at or above the widest-view minimum for this size.
        scale = Math.max(scale, minimumScale(w, h));
        targetScale = Math.max(targetScale, minimumScale(w, h));
    }
    double viewSpan(int w, int h) { return viewSize(w, h) / scale; }
    AtlasLod currentLod(AtlasLod previous, int w, int h) { return AtlasLod.select(viewSpan(w, h), previous); }
    AtlasLod requestLod(AtlasLod current, int w, int h, long now) {
        AtlasLod target = AtlasLod.select(viewSize(w, h) / targetScale, current);
        // A target later in AtlasLod's order is returned at once, without the fine-zoom delay.
        if (target.ordinal() > current.ordinal()) return target;
        // Until the fine-zoom delay has passed, FULL is requested as FOUR.
        return current == AtlasLod.FULL && fineAt != 0L && now - fineAt < 0L ? AtlasLod.FOUR : current;
    }
    private static double viewSize(int w, int h) {
        // Longer screen edge, with the height weighted by 1.4.
        return Math.max(1.0, Math.max(w, h * 1.4));
    }
    private static double minimumScale(int w, int h) {
        return Math.min(viewSize(w, h) / WIDEST_VIEW_BLOCKS, MAX_SCALE);
    }
    private void clamp() {
        // Keeps the camera within ±29,999,984 blocks on both axes.
        x = Math.clamp(x, -2.9999984E7, 2.9999984E7);
        z = Math.clamp(z, -2.9999984E7, 2.9999984E7);
    }

    /** Block hit by a cursor ray: position, surface height, tile and column index. */
    record Hit(int x, int z, double height, AtlasTile tile, int column) {}
    /** Resolves a block to a completed surface tile. */
    interface Tiles { AtlasTile at(int x, int z); }

    /**
     * The ray parameter equals the vertical drop below maxY, so a hit's height is maxY minus the
     * parameter. Returns null if nothing is hit above minY.
     */
    Hit ground(double sx, double sy, int w, int h, int minY, int maxY, Tiles tiles) {
        // Point on the Y=maxY plane under the cursor.
        double px = worldX(sx, sy, maxY, w, h), pz = worldZ(sx, sy, maxY, w, h);
        // Direction along the view ray (t >= 0 walks "into" the scene).
        double slope = overhead ? 0.0 : -1.0 / Math.tan(tilt());
        // In overhead mode dx and dz are 0, so rayExit is infinite and only the first column is
        // examined.
        double dx = slope * Math.sin(angle());
        double dz = slope * Math.cos(angle());
        double last = maxY - minY;
        double exit;
        for (double at = 0.0; at <= last; at = exit) {
            int bx = rayBlock(px, dx, at);
            int bz = rayBlock(pz, dz, at);
            AtlasTile tile = tiles.at(bx, bz);
            // The ray steps to the exit of the tile's LOD square; missing tiles
            // are walked on a 64-block grid.
            int step = tile == null ? 64 : tile.key.lod().step();
            exit = Math.min(rayExit(px, dx, bx, step), rayExit(pz, dz, bz, step));
            if (tile != null && at < exit) {
                int column = tile.columnAt(bx, bz);
                // Columns with source 0 are passed over.
                if (tile.source[column] != 0) {
                    // Smooth tiles without a separate canopy surface intersect the
                    // interpolated heightfield; others use the discrete surface.
                    double reported = AtlasHeightfield.smooth(tile) && tile.surface[column] == tile.ground[column]
                            ? AtlasHeightfield.intersect(tile, column, px, pz, dx, dz, maxY, at, Math.min(exit, last))
                            : Math.max(at, maxY - tile.surface[column]);
                    // A hit is accepted only inside the current square and above minY. Otherwise
                    // the march continues from exit.
                    if (reported < exit && reported <= last)
                        return new Hit(rayBlock(px, dx, reported), rayBlock(pz, dz, reported),
                                maxY - reported, tile, column);
                }
            }
        }
        return null;
    }
    private static int rayBlock(double start, double slope, double at) {
        // The 1e-7 nudge toward the direction of travel resolves boundary points to the entered
        // block. For example, start 10 gives block 10 with slope +1 and block 9 with slope -1.
        return (int) Math.floor(start + slope * at + Math.signum(slope) * 1.0e-7);
    }
    /** Parametric distance at which the view ray crosses the first {@code step}-grid plane covering the block. */
    private static double rayExit(double start, double slope, int block, int step) {
        if (slope == 0.0) return Double.POSITIVE_INFINITY;
        // floorDiv keeps negatives on the grid. For example, with step 64, block 70 gives plane
        // 128 moving positive and 64 moving negative, and block -1 gives 0 or -64.
        int plane = Math.floorDiv(block, step) * step + (slope > 0.0 ? step : 0);
        return (plane - start) / slope;
    }

    Matrix4f transform(Matrix4f out, int originX, int originZ, int w, int h) {
        // These convert the pixel scale to clip space, where the window spans 2 units.
        float fx = (float) (2.0 * scale / w), fy = (float) (2.0 * scale / h);
        float c = (float) Math.cos(angle()), s = (float) Math.sin(angle());
        float t = (float) Math.sin(tilt()), u = (float) Math.cos(tilt());
        // Scale applied to view depth in the clip-space z column.
        float depth = -1f / 131072f;
        // The camera offset is subtracted in double before the float cast, so geometry far from
        // the origin keeps its precision.
        return out.set(fx * c, -fy * t * s, depth * u * s, 0f,
                0f, fy * u, depth * t, 0f,
                -fx * s, -fy * t * c, depth * u * c, 0f,
                0f, 0f, 0.5f, 1f)
                .translate((float) (originX - x), (float) -y, (float) (originZ - z));
    }

    boolean onScreen(int x, int z, int size, float minY, float maxY, int w, int h) {
        double centerX = x + size * 0.5, centerZ = z + size * 0.5;
        // Conservative bounds: one extra block, |cos|+|sin| for a rotated square's width, and 5
        // pixels of slack, so nothing visible is culled.
        double side = scale * (size * 0.5 + 1.0) * (Math.abs(Math.cos(angle())) + Math.abs(Math.sin(angle())));
        double top = side * Math.sin(tilt()) + scale * (maxY - minY) * 0.5 * Math.cos(tilt());
        return Math.abs(screenX(centerX, centerZ, w) - w * 0.5) <= w * 0.5 + side + 5.0
                && Math.abs(screenY(centerX, (minY + maxY) * 0.5, centerZ, h) - h * 0.5) <= h * 0.5 + top + 5.0;
    }
}
