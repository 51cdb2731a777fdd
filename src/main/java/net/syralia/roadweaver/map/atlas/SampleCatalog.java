/*
 * Supplies atlas tiles with terrain from three sources, all addressed in 256-block regions: cached
 * seed-predicted terrain, coarse terrain tiles on disk, and accurate height samples. The static
 * published and invalidated hooks bump AreaRevisions, which feeds both revision() and the page
 * cache keys, so a changed region yields a new key and is read again. Coarse grid sizes are found
 * by scanning the terrain directory on first use and are extended by later publications.
 * addCoverage marks which areas have any data. fill paints each column's height and colour from
 * seed terrain where it is available, otherwise from coarse tiles overlaid with exact-sample
 * heights.
 */
package net.syralia.roadweaver.map.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.persistence.files.FileBackedAccurateSampleStore;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.coarse.CoarseTerrainTile;
import net.syralia.roadweaver.terrain.coarse.CoarseTerrainTileFileStorage;
import net.syralia.roadweaver.terrain.coarse.CoarseTerrainTileKey;
import net.syralia.roadweaver.terrain.palette.TerrainTilePalette;
import net.syralia.roadweaver.terrain.prediction.PredictedTerrainField;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;
import net.syralia.roadweaver.util.FileStoragePathResolver;

/** A cached directory index plus a bounded cache of accurate samples keyed by region. */
public final class SampleCatalog {

    private record Grid(int chunks, int step) {}
    private record Region(int x, int z) {}
    private record PageKey(Region region, long revision) {}
    private record Page(List<CoarseTerrainTile> coarse, Map<Integer, AccurateHeightSample> exact) {}

    private final ServerLevel level;
    private final List<Grid> grids = new ArrayList<>();
    /**
     * Holds at most 48 pages for ten seconds. Because the key includes the region revision, an
     * outdated page is simply never looked up again.
     */
    private final Cache<PageKey, Page> pages = CacheBuilder.newBuilder()
        .maximumSize(48)
        .expireAfterWrite(10, TimeUnit.SECONDS)
        .build();
    private final AreaRevisions revisions = new AreaRevisions();
    private FileBackedAccurateSampleStore accurate;
    /**
     * Set once initialize() has scanned the directories; guarded by the instance monitor.
     */
    private boolean indexed;

    SampleCatalog(ServerLevel level) {
        this.level = level;
    }

    /** Publishes exactly the region rewritten by a coarse-tile save; callers remain ignorant of caches. */
    public static void published(ServerLevel level, CoarseTerrainTileKey key) {
        AtlasWorld world = AtlasWorld.find(level);
        if (world == null) return;
        SampleCatalog catalog = world.samples;
        // Locks the same monitor that page() and addCoverage use, so grid additions never race
        // with their copies of the grid list.
        synchronized (catalog) {
            catalog.addGrid(key.tileSizeChunks(), key.step());
            // Converts the tile to block bounds and then to 256-block regions; 16 chunks at tileX
            // 3 covers blocks 768..1023, which is region 3 only.
            int size = key.tileSizeChunks() * 16;
            int x = key.tileX() * size, z = key.tileZ() * size;
            catalog.revisions.change(x >> 8, z >> 8, (x + size - 1) >> 8, (z + size - 1) >> 8);
        }
    }

    /** Publishes one accurate-sample region. */
    public static void published(ServerLevel level, int tileX, int tileZ) {
        AtlasWorld world = AtlasWorld.find(level);
        // Here the tile coordinates are used directly as 256-block region indices.
        if (world != null) world.samples.revisions.change(tileX, tileZ);
    }

    /** Publishes a level-wide invalidation. */
    public static void invalidated(ServerLevel level) {
        AtlasWorld world = AtlasWorld.find(level);
        if (world != null) world.samples.revisions.invalidate();
    }

    /** Includes both persisted samples and cached seed terrain. */
    record Revision(long samples, long seed) {}

    Revision revision(AtlasTile.Key key) {
        // Subtraction binds tighter than the shift, so this is (minX - step) >> 8. The bounds are
        // widened by a step on each side, which covers every region that fill() samples.
        int step = key.lod().step(), minX = key.minX() - step >> 8, minZ = key.minZ() - step >> 8;
        int maxX = (key.minX() + key.span() + step - 1) >> 8, maxZ = (key.minZ() + key.span() + step - 1) >> 8;
        SeedTerrainService seed = seedTerrain();
        return new Revision(revisions.at(minX, minZ, maxX, maxZ),
            seed == null ? 0L : seed.cachedRevision(minX, minZ, maxX, maxZ));
    }

    private SeedTerrainService seedTerrain() {
        return SeedTerrainService.supports(level) ? SeedTerrainService.forLevel(level) : null;
    }

    private void addGrid(int chunks, int step) {
        Grid grid = new Grid(chunks, step);
        // Ignores sizes or steps outside 1..256, which includes the -1 from unparsable names, and
        // duplicates.
        if (chunks < 1 || chunks > 256 || step < 1 || step > 256 || grids.contains(grid)) return;
        grids.add(grid);
        // Keeping grids ordered by ascending step makes the first containing tile in fillGrid the
        // finest one.
        grids.sort(Comparator.comparingInt(Grid::step));
    }

    private void discover(Path parent) {
        if (!Files.isDirectory(parent)) return;
        try (DirectoryStream<Path> sizes = Files.newDirectoryStream(parent)) {
            for (Path size : sizes) {
                int chunks = number(size);
                // Only directories named 16 are used, and their children's names are read as
                // steps.
                if (chunks != 16 || !Files.isDirectory(size)) continue;
                try (DirectoryStream<Path> steps = Files.newDirectoryStream(size)) {
                    for (Path step : steps) addGrid(chunks, number(step));
                }
            }
        } catch (IOException ignored) {
            // An absent or unreadable auxiliary source remains absent from the render model.
        }
    }

    private static int number(Path path) {
        try {
            return Integer.parseInt(path.getFileName().toString());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private void initialize() {
        if (indexed) return;
        Path path = FileStoragePathResolver.categoryRoot(level, "terrain");
        discover(path);
        // Grids are looked for both at the category root and in its subdirectory named 2.
        discover(path.resolve(Integer.toString(2)));
        accurate = FileBackedAccurateSampleStore.forLevel(level);
        indexed = true;
    }

    void addCoverage(AtlasCoverage coverage) {
        FileBackedAccurateSampleStore existing;
        List<Grid> indexedGrids;
        synchronized (this) {
            // The one-time scan and the copies of the grid list and store happen under the lock,
            // while the disk checks below run without it.
            initialize();
            existing = accurate;
            indexedGrids = List.copyOf(grids);
        }
        int minX = coverage.key.minX(), minZ = coverage.key.minZ();
        int endX = minX + AtlasCoverage.SIZE, endZ = minZ + AtlasCoverage.SIZE;
        SeedTerrainService seed = seedTerrain();
        for (int z = minZ; z < endZ; z += 256) {
            for (int x = minX; x < endX; x += 256) {
                boolean predicted = false;
                try {
                    // Seed terrain counts only when it is already cached for the whole 256-block
                    // square.
                    predicted = seed != null && seed.hasCachedTerrain(x, z, x + 255, z + 255);
                } catch (UncheckedIOException unreadableIndex) {
                    // A damaged seed-terrain index counts as covered instead of failing map opening.
                    predicted = true;
                }
                // Either source marks the full 256-block square as covered.
                if (predicted || existing.hasExistingTile(x >> 8, z >> 8)) coverage.addArea(x, z, x + 255, z + 255);
            }
        }
        // Once coverage is complete, the coarse-grid file checks are skipped.
        if (coverage.isFull()) return;
        for (Grid grid : indexedGrids) {
            int size = grid.chunks * 16;
            // floorDiv aligns the start to the grid; minZ -100 with size 256 starts at -256, not
            // 0.
            for (int z = Math.floorDiv(minZ, size) * size; z < endZ; z += size) {
                for (int x = Math.floorDiv(minX, size) * size; x < endX; x += size) {
                    if (CoarseTerrainTileFileStorage.hasExistingTile(level, gridKey(grid, x, z))) {
                        coverage.addArea(x, z, x + size - 1, z + size - 1);
                    }
                }
            }
        }
    }

    private CoarseTerrainTileKey gridKey(Grid grid, int x, int z) {
        int size = grid.chunks * 16;
        return new CoarseTerrainTileKey(level.dimension().identifier(),
            Math.floorDiv(x, size), Math.floorDiv(z, size), grid.chunks,
            grid.step, 2);
    }

    private Page page(int x, int z) {
        Region region = new Region(x >> 8, z >> 8);
        PageKey key;
        FileBackedAccurateSampleStore existing;
        List<Grid> indexedGrids;
        synchronized (this) {
            initialize();
            // The key carries this region's current revision, so after a publication for the
            // region the old page misses.
            key = new PageKey(region, revisions.at(region.x, region.z, region.x, region.z));
            Page cached = pages.getIfPresent(key);
            if (cached != null) return cached;
            existing = accurate;
            indexedGrids = List.copyOf(grids);
        }
        // Tiles and exact samples are read outside the instance lock, using the grid list and
        // store captured above.
        return pages.asMap().computeIfAbsent(key, ignored -> {
            List<CoarseTerrainTile> tiles = new ArrayList<>();
            for (Grid grid : indexedGrids) {
                // Reads at most one tile per grid at this position; grids without a file
                // contribute nothing.
                CoarseTerrainTile tile = CoarseTerrainTileFileStorage.readExisting(level, gridKey(grid, x, z));
                if (tile != null) tiles.add(tile);
            }
            return new Page(tiles, existing.readExisting(region.x, region.z));
        });
    }

    /** Fills each 256-block region separately, skipping regions without missing columns. */
    void fill(AtlasTile tile) {
        AtlasTile.Key key = tile.key;
        // Sample positions are cell centres, half a step in. The range runs from one cell before
        // the tile's minimum to one cell past its span.
        int step = key.lod().step(), offset = step / 2;
        int minX = key.minX() - step + offset, minZ = key.minZ() - step + offset;
        int maxX = key.minX() + key.span() + offset, maxZ = key.minZ() + key.span() + offset;
        SeedTerrainService service = seedTerrain();
        // The seed field is fetched once for the whole sampled rectangle.
        PredictedTerrainField seed = service == null ? null : service.cachedField(minX, minZ, maxX, maxZ);
        // Moves to the next region plus the centre offset; with step 4 and z 250 this gives (250 |
        // 255) + 1 + 2 = 258.
        for (int z = minZ; z <= maxZ; z = (z | 255) + 1 + offset) {
            for (int x = minX; x <= maxX; x = (x | 255) + 1 + offset) {
                // x | 255 is the last block of the current region, so each pass stays inside one
                // region and one page.
                int endX = Math.min(maxX, x | 255), endZ = Math.min(maxZ, z | 255);
                // At step 1 every region is painted; at coarser steps, a region whose sampled
                // columns all have a source is skipped.
                if (step > 1 && !missing(tile, x, z, endX, endZ, step)) continue;
                // Prefer projected seed terrain over physical grid/exact-sample data.
                if (seed != null && seed.contains(x, z)) {
                    fillSeed(tile, seed, x, z, endX, endZ, step);
                } else {
                    fillGrid(tile, page(x, z), x, z, endX, endZ, step);
                }
            }
        }
    }

    private static boolean missing(AtlasTile tile, int minX, int minZ, int maxX, int maxZ, int step) {
        for (int z = minZ; z <= maxZ; z += step) {
            for (int x = minX; x <= maxX; x += step) {
                // Source 0 marks a column that nothing has filled yet.
                if (tile.source[tile.columnAt(x, z)] == 0) return true;
            }
        }
        return false;
    }

    /** Paints projected seed terrain into every column not already filled from source 3. */
    private static void fillSeed(AtlasTile tile, PredictedTerrainField seed, int minX, int minZ, int maxX, int maxZ, int step) {
        for (int z = minZ; z <= maxZ; z += step) {
            for (int x = minX; x <= maxX; x += step) {
                int column = tile.columnAt(x, z);
                // Columns at source 3 keep their data, and seed terrain is recorded as source 2.
                if (tile.source[column] == 3) continue;
                int floor = seed.oceanFloor(x, z), top = seed.height(x, z);
                int rgb = TerrainTilePalette.colorFor(seed.biome(x, z), floor, seed.seaLevel(), floor, false, top > floor, 1.0D);
                tile.set(column, floor, top, rgb, 2, step);
            }
        }
    }

    private static void fillGrid(AtlasTile tile, Page page, int minX, int minZ, int maxX, int maxZ, int step) {
        boolean hasExact = !page.exact.isEmpty();
        // A region with neither coarse tiles nor exact samples leaves its columns untouched.
        if (page.coarse.isEmpty() && !hasExact) return;
        for (int z = minZ; z <= maxZ; z += step) {
            for (int x = minX; x <= maxX; x += step) {
                int i = tile.columnAt(x, z);
                if (tile.source[i] == 3) continue;
                for (CoarseTerrainTile grid : page.coarse) {
                    // The first containing tile is the finest one. The column's step is raised to
                    // that grid's step when the grid is coarser than the sampling step.
                    if (grid.contains(x, z)) {
                        tile.set(i, grid.oceanFloor(x, z), grid.height(x, z),
                            grid.terrainArgb(x, z), 1, Math.max(step, grid.key().step()));
                        break;
                    }
                }
                AccurateHeightSample sample = hasExact
                    ? page.exact.get((z & 255) * 256 + (x & 255)) : null;
                if (sample != null) {
                    // Preserve the coarse grid colour; an exact sample contributes terrain height.
                    int rgb = tile.source[i] == 0
                        ? -7888531 : tile.color[i];
                    // The exact sample replaces the height but keeps any colour already painted.
                    tile.set(i, sample.oceanFloorWg(), sample.worldSurfaceWg(), rgb, 1, step);
                }
            }
        }
        // At coarse steps, columns still missing after the centre lookups take the nearest exact
        // sample inside their cell.
        if (step > 1 && hasExact && missing(tile, minX, minZ, maxX, maxZ, step)) {
            fillSparseSamples(tile, page.exact, minX, minZ, maxX, maxZ, step);
        }
    }

    /** Sparse samples have unknown colours, so they mark existence without borrowing a tinted grid colour. */
    private static void fillSparseSamples(AtlasTile tile, Map<Integer, AccurateHeightSample> exact,
            int minX, int minZ, int maxX, int maxZ, int step) {
        // Clearing the low 8 bits gives the region origin, for negative coordinates too.
        int regionX = minX & ~255, regionZ = minZ & ~255;
        int half = step / 2, left = minX - half, top = minZ - half;
        // right and bottom are the outer edge of the last cell. With step 4 (half 2), minX 258 and
        // maxX 511, the last centre is 510 and right is 512, so samples in [256, 512) count.
        int right = maxX - Math.floorMod(maxX - minX, step) + half;
        int bottom = maxZ - Math.floorMod(maxZ - minZ, step) + half;
        int[] nearest = new int[tile.source.length];
        Arrays.fill(nearest, Integer.MAX_VALUE);
        for (Map.Entry<Integer, AccurateHeightSample> entry : exact.entrySet()) {
            int index = entry.getKey();
            int x = regionX + (index & 255), z = regionZ + (index >>> 8);
            if (x < left || z < top || x >= right || z >= bottom) continue;
            int column = tile.columnAt(x, z);
            if (tile.source[column] != 0) continue;
            // Gives the offset from the cell centre, treating cells as aligned to multiples of
            // step; with step 8 and x mod 8 = 1, dx = -3.
            int dx = Math.floorMod(x, step) - half, dz = Math.floorMod(z, step) - half;
            // Squared distance to the cell centre in the high bits, sample index in the low 16.
            int candidate = dx * dx + dz * dz << 16 | index;
            // Indices stay below 65536, so they fit in 16 bits. The minimum therefore picks the
            // closest sample, and on a tie the lowest index.
            nearest[column] = Math.min(nearest[column], candidate);
        }
        for (int column = 0; column < nearest.length; column++) {
            // Columns with no sample in range keep their current state.
            if (nearest[column] == Integer.MAX_VALUE) continue;
            // The low 16 bits recover the sample's map key.
            AccurateHeightSample sample = exact.get(nearest[column] & 0xFFFF);
            tile.set(column, sample.oceanFloorWg(), sample.worldSurfaceWg(),
                -7888531, 1, step);
        }
    }
}
