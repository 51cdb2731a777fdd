/*
 * Keeps the saved connections of a level whose endpoints' bounding box overlaps the given block
 * rectangle, reading them through WorldDataProvider; a level with nothing saved gives an empty
 * result.
 */
package net.syralia.roadweaver.map.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.persistence.WorldDataProvider;

/** The saved connections whose straight line's bounding box meets a block rectangle (bounds inclusive). */
public final class MapConnectionCollector {
    private MapConnectionCollector() {
    }

    public static Iterable<StructureConnection> collect(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        List<StructureConnection> saved = WorldDataProvider.getInstance().getStructureConnections(level);
        List<StructureConnection> found = new ArrayList<>();
        // A null saved list is treated as empty and null entries are skipped.
        for (StructureConnection connection : saved == null ? List.<StructureConnection>of() : saved) {
            if (connection == null) continue;
            int ax = connection.from().getX(), az = connection.from().getZ(), bx = connection.to().getX(), bz = connection.to().getZ();
            // Two closed ranges overlap when each one's maximum reaches the other's minimum; e.g.
            // a connection from X 10 to X -5 spans -5..10 and meets minX 0..maxX 20 because 10 >=
            // 0 and -5 <= 20.
            if (Math.max(ax, bx) >= minX && Math.min(ax, bx) <= maxX && Math.max(az, bz) >= minZ && Math.min(az, bz) <= maxZ) {
                found.add(connection);
            }
        }
        return found;
    }
}
