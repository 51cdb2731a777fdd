/*
 * Describes the ground the atlas camera can see as a rectangle rotated by the camera's yaw around
 * its position, and turns it into tile requests. of derives the half-widths from screen size and
 * scale and, when the view is tilted, pushes the forward and backward limits out by the world's
 * height range. bounds gives the axis-aligned range of tile cells enclosing that rectangle;
 * requests walks those cells, keeps the ones whose tile reaches the rectangle and sorts them so
 * the most central come first.
 */
package net.syralia.roadweaver.client.atlas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.syralia.roadweaver.map.atlas.AtlasLod;
import net.syralia.roadweaver.map.atlas.AtlasTile;

record AtlasViewport(
        double x, double z, double sinYaw, double cosYaw,
        double halfRight, double halfForward, double front, double back
) {
    private static final int WORLD_LIMIT = 30_000_000;

    record Bounds(int left, int right, int top, int bottom) {
    }

    static AtlasViewport of(AtlasCamera camera, double width, double height, int minY, int maxY) {
        double padding = 16;
        // Half the screen width in blocks plus a 16-block margin; for example, 800 pixels at scale
        // 2 gives 200 + 16, which is 216.
        double halfRight = width / (2.0 * camera.scale) + padding;
        // Dividing by the sine of the tilt stretches the forward reach, since a tilted screen
        // spans more ground vertically.
        double halfForward = height / (2.0 * camera.scale * Math.sin(camera.tilt())) + padding;
        // When tilted, terrain above or below the camera height is seen further forward or back by
        // its height difference over the tangent of the tilt, so front and back are widened for
        // maxY and minY.
        double heightOffset = camera.overhead ? 0 : 1.0 / Math.tan(camera.tilt());
        return new AtlasViewport(
                camera.x, camera.z, Math.sin(camera.angle()), Math.cos(camera.angle()),
                halfRight, halfForward,
                halfForward + (maxY - camera.y) * heightOffset,
                -halfForward + (minY - camera.y) * heightOffset
        );
    }

    Bounds bounds(int span) {
        // Forward points along (sinYaw, cosYaw), so the rectangle's centre sits at the midpoint of
        // front and back along that direction.
        double centerX = x + (front + back) * 0.5 * sinYaw;
        double centerZ = z + (front + back) * 0.5 * cosYaw;
        // These are half the rotated rectangle's projected extents on each world axis, so the
        // resulting box encloses it at any yaw.
        double extentX = halfRight * Math.abs(cosYaw) + (front - back) * 0.5 * Math.abs(sinYaw);
        double extentZ = halfRight * Math.abs(sinYaw) + (front - back) * 0.5 * Math.abs(cosYaw);
        return new Bounds(
                bound(centerX - extentX, span),
                bound(centerX + extentX, span),
                bound(centerZ - extentZ, span),
                bound(centerZ + extentZ, span)
        );
    }

    boolean includes(AtlasTile.Key key) {
        double dx = key.minX() + key.span() * 0.5 - x;
        double dz = key.minZ() + key.span() * 0.5 - z;
        // The tile centre's offset is rotated into the camera's right and forward axes before
        // testing.
        return includes(dx * cosYaw - dz * sinYaw, dx * sinYaw + dz * cosYaw, key.span());
    }

    private boolean includes(double right, double forward, int span) {
        // A tile square's half-width projected on the rotated axes, used as a margin; at 45
        // degrees yaw a 64-block tile gives 32 times about 1.414, which is about 45.3.
        double tile = span * 0.5 * (Math.abs(sinYaw) + Math.abs(cosYaw));
        return Math.abs(right) <= halfRight + tile
                && forward >= back - tile
                && forward <= front + tile;
    }

    List<AtlasTile.Key> requests() {
        return requests(AtlasLod.FULL, false);
    }

    List<AtlasTile.Key> requests(AtlasLod lod, boolean overlay) {
        int span = lod.span();
        Bounds limits = bounds(span);
        List<Candidate> candidates = new ArrayList<>();
        for (int tz = limits.top(); tz <= limits.bottom(); tz++) {
            double dz = (tz + 0.5) * span - z;
            for (int tx = limits.left(); tx <= limits.right(); tx++) {
                double dx = (tx + 0.5) * span - x;
                double right = dx * cosYaw - dz * sinYaw;
                double forward = dx * sinYaw + dz * cosYaw;
                if (!includes(right, forward, span)) continue;
                // Priority is the larger of the normalised offsets, about 0 at the view centre and
                // about 1 at its edges.
                double priority = Math.max(Math.abs(right / halfRight), Math.abs(forward / halfForward));
                candidates.add(new Candidate(new AtlasTile.Key(tx, tz, lod, overlay), priority));
            }
        }
        // Tiles near the centre come first, so they are requested before those at the edges.
        candidates.sort(Comparator.comparingDouble(Candidate::priority));
        return candidates.stream().map(Candidate::key).toList();
    }

    private static int bound(double block, int span) {
        // Clamping to 30,000,000 blocks either way before the int cast keeps extreme positions
        // from overflowing, and floorDiv gives the cell, so block -1 with span 64 lands in cell
        // -1.
        return Math.floorDiv((int) Math.floor(Math.clamp(block, -WORLD_LIMIT, WORLD_LIMIT)), span);
    }

    private record Candidate(AtlasTile.Key key, double priority) {
    }
}
