/*
 * Triangulates the structures' X and Z positions by inserting them one at a time into a large
 * enclosing triangle and re-triangulating the hole each one opens, then keeps every triangle edge
 * joining two real structures. Edges are gathered as encoded index pairs in a TreeSet, so each
 * appears once, ordered by its lower index. When no edge survives, MSTPlanner supplies the result
 * instead.
 */
package net.syralia.roadweaver.planning;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

/**
 * The Delaunay triangulation of the structures (Bowyer-Watson): neighbours whose triangles have no
 * other structure inside their circumcircle are joined. With fewer than three, or all in a line,
 * consecutive structures along the line are joined.
 */
public final class DelaunayPlanner implements NetworkPlanner {
    /**
     * Indices into the coordinate arrays; values n to n+2 are the enclosing triangle's corners.
     */
    private record Triangle(int a, int b, int c) {
    }

    @Override
    public List<StructureConnection> plan(List<BlockPos> structures) {
        int n = structures.size();
        double[] x = new double[n + 3], z = new double[n + 3];
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            x[i] = structures.get(i).getX();
            z[i] = structures.get(i).getZ();
            minX = Math.min(minX, x[i]);
            minZ = Math.min(minZ, z[i]);
            maxX = Math.max(maxX, x[i]);
            maxZ = Math.max(maxZ, z[i]);
        }
        TreeSet<Long> pairs = new TreeSet<>();
        // Returns before the bounds are used; with no structures they are still at their
        // sentinels.
        if (n < 2) return List.of();
        // A super-triangle far around every structure; its corners are indices n..n+2.
        double span = Math.max(maxX - minX, maxZ - minZ) + 1.0D, cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        x[n] = cx - 20 * span;
        z[n] = cz - span;
        x[n + 1] = cx;
        z[n + 1] = cz + 20 * span;
        x[n + 2] = cx + 20 * span;
        z[n + 2] = cz - span;
        List<Triangle> triangles = new ArrayList<>(List.of(new Triangle(n, n + 1, n + 2)));
        for (int p = 0; p < n; p++) {
            List<Triangle> bad = new ArrayList<>();
            // A triangle whose circumcircle holds the new point is no longer Delaunay and is
            // removed.
            for (Triangle t : triangles) if (inCircumcircle(x, z, t, x[p], z[p])) bad.add(t);
            List<int[]> boundary = new ArrayList<>();
            for (Triangle t : bad) {
                for (int[] edge : new int[][] {{t.a, t.b}, {t.b, t.c}, {t.c, t.a}}) {
                    boolean shared = false;
                    // An edge shared by two removed triangles is inside the hole; only edges on
                    // exactly one of them bound it.
                    for (Triangle other : bad) shared |= other != t && has(other, edge[0]) && has(other, edge[1]);
                    if (!shared) boundary.add(edge);
                }
            }
            triangles.removeAll(bad);
            for (int[] edge : boundary) triangles.add(new Triangle(edge[0], edge[1], p));
        }
        for (Triangle t : triangles) {
            for (int[] edge : new int[][] {{t.a, t.b}, {t.b, t.c}, {t.c, t.a}}) {
                // Edges touching a corner (index n or above) are dropped.
                if (edge[0] < n && edge[1] < n) pairs.add(NetworkPlanner.pair(edge[0], edge[1], n));
            }
        }
        // Collinear structures form no triangle: the spanning tree joins them along the line.
        return pairs.isEmpty() ? new MSTPlanner().plan(structures) : NetworkPlanner.edges(structures, pairs);
    }

    private static boolean has(Triangle t, int v) {
        return t.a == v || t.b == v || t.c == v;
    }

    /**
     * After shifting the triangle so the point sits at the origin, the determinant is positive
     * when the point lies inside a counter-clockwise circumcircle; orientation flips the test for
     * clockwise triangles, and a point exactly on the circle counts as outside.
     */
    private static boolean inCircumcircle(double[] x, double[] z, Triangle t, double px, double pz) {
        double ax = x[t.a] - px, az = z[t.a] - pz, bx = x[t.b] - px, bz = z[t.b] - pz, cx = x[t.c] - px, cz = z[t.c] - pz;
        double det = (ax * ax + az * az) * (bx * cz - cx * bz) - (bx * bx + bz * bz) * (ax * cz - cx * az)
                + (cx * cx + cz * cz) * (ax * bz - bx * az);
        double orientation = (x[t.b] - x[t.a]) * (z[t.c] - z[t.a]) - (z[t.b] - z[t.a]) * (x[t.c] - x[t.a]);
        return orientation > 0 ? det > 0 : det < 0;
    }
}
