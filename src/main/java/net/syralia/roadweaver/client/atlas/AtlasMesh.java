/*
 * Turns one atlas tile into a flat int array of eight-word face records, with all solid faces
 * first and water or lava tops after them. For a non-overlay tile, the tile is split into step ×
 * step parts. For each part, terrain writes heightfield columns as greedy-merged flat plates,
 * tilted slope quads or terraced walls, and detail snapshots add faces block by block. sections
 * keeps running face totals for each part, and coverage keeps chunk bitmasks for each part. Both
 * Builders charge one shared WordBudget. Block-state strings are resolved through a shared
 * Materials cache.
 */
package net.syralia.roadweaver.client.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.syralia.roadweaver.map.atlas.AtlasTile;
import net.syralia.roadweaver.map.atlas.SurfaceSnapshot;

/**
 * 图集几何网格：地形按矩形贪心合并，地物以方块面为单位生成。
 */
record AtlasMesh(int[] words,
                 int opaqueFaces,
                 float minY,
                 float maxY,
                 int[] sections,
                 int[] coverage) {
    /**
     * Six floats stored as raw bits, one colour word and one shape word; faceCount divides the
     * data size by this.
     */
    static final int WORDS_PER_FACE = 8;

    /**
     * Sample columns per tile side; the colour scratch grids are indexed x + z * SIZE.
     */
    private static final int SIZE = 64;
    /**
     * Four chunks per side give 16 chunk slots, used both to index detail snapshots and as
     * coverage bit positions.
     */
    private static final int CHUNKS = 4;
    /**
     * Low six bits of a packed voxel, one visibility flag per Direction ordinal; OR-ing it onto a
     * position key gives the largest packed value that position can have.
     */
    private static final int FACE_MASK = 63;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Material.cube compares by reference, so only materials given this exact array count as full
     * cubes.
     */
    private static final AABB[] UNIT_CUBE = {new AABB(0, 0, 0, 1, 1, 1)};
    private static final AABB[] NO_BOXES = new AABB[0];

    /**
     * The Builders start at +infinity and -infinity, so this is false only when no face, marker or
     * road recorded a height.
     */
    boolean drawable() {
        return minY <= maxY;
    }

    static AtlasMesh build(AtlasTile tile, Materials materials) {
        return build(tile, materials, Integer.MAX_VALUE);
    }

    static AtlasMesh build(AtlasTile tile, Materials materials, int maxWords) {
        // Solid and water words count against the same limit, and the IllegalStateException from
        // the overflowing face aborts the whole build.
        var budget = new WordBudget(maxWords);
        var solid = new Builder(budget);
        var water = new Builder(budget);
        int step = tile.key.lod().step();
        // Overlay tiles get no parts, so sections and coverage are empty and only marker and road
        // heights set the Y range; with step 2 there are four parts of 32 × 32 samples.
        int parts = tile.key.overlay() ? 0 : step * step;
        var sections = new int[parts * 2];
        var coverage = new int[parts];
        if (parts != 0) {
            // Scratch grids are reused by every part; plates zeroes each cell it consumes, so they
            // are all zero again before the next part without refilling.
            var tops = new int[SIZE * SIZE];
            var fluids = new int[SIZE * SIZE];
            var chunkCounts = new int[CHUNKS * CHUNKS];
            for (int part = 0; part < parts; part++) {
                // Parts are laid out row-major; with step 2, part 3 starts at x0 = 32, z0 = 32.
                int x0 = part % step * (SIZE / step);
                int z0 = part / step * (SIZE / step);
                coverage[part] = terrain(tile, solid, water, x0, z0, SIZE / step, tops, fluids, chunkCounts);
                if (tile.details.length != 0) {
                    // Detail faces written here fall inside the current part's running totals.
                    detailedTerrain(tile, materials, solid, water);
                }
                // Running totals rather than per-part counts: entry part holds solid faces written
                // so far, entry part + parts the water faces.
                sections[part] = solid.faceCount();
                sections[part + parts] = water.faceCount();
            }
        }
        // Markers and roads add no faces; they only widen the solid Y range.
        for (var marker : tile.markers) {
            solid.height(marker.y());
        }
        for (var road : tile.roads) {
            solid.height(road.y());
            solid.height(road.by());
        }
        // Solid words precede water words, so this is also the index of the first water face.
        int opaque = solid.faceCount();
        // Shifts the water totals to absolute face indices: with one part, 100 solid and 20 water
        // faces, sections becomes [100, 120].
        for (int i = parts; i < sections.length; i++) {
            sections[i] += opaque;
        }
        int[] words = new int[solid.data.size() + water.data.size()];
        solid.data.getElements(0, words, 0, solid.data.size());
        water.data.getElements(0, words, solid.data.size(), water.data.size());
        return new AtlasMesh(words, opaque,
                Math.min(solid.minY, water.minY), Math.max(solid.maxY, water.maxY),
                sections, coverage);
    }

    private static void detailedTerrain(AtlasTile tile, Materials materials,
                                        Builder solid, Builder water) {
        var chunks = new BlockSurface[tile.details.length];
        for (int i = 0; i < chunks.length; i++) {
            var snapshot = tile.details[i];
            if (snapshot != null) {
                var palette = snapshot.palette.stream().map(materials::get).toArray(Material[]::new);
                chunks[i] = new BlockSurface(snapshot, palette);
            }
        }
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i] != null) {
                blocks(tile, chunks, i, solid, water);
            }
        }
    }

    /**
     * 输出一个分片的地表平板，返回覆盖掩码：低 16 位标记有样本的区块，
     * 高 16 位标记样本完整的区块。
     */
    private static int terrain(AtlasTile tile, Builder solid, Builder water,
                               int x0, int z0, int cells, int[] tops, int[] fluids, int[] chunkCounts) {
        int step = tile.key.lod().step();
        boolean smooth = AtlasHeightfield.smooth(tile);
        // Reset per part so the coverage bits describe this part only.
        Arrays.fill(chunkCounts, 0);
        for (int z = z0; z < z0 + cells; z++) {
            for (int x = x0; x < x0 + cells; x++) {
                int i = AtlasTile.index(x, z);
                // Columns without a sample get no colour, are not counted, and leave a gap that
                // plates skips.
                if (tile.source[i] == 0) {
                    continue;
                }
                // Sample offset times step is the block offset inside the part's 64-block span,
                // and >> 4 picks chunk 0 to 3; with step 2 and offset 20, 40 >> 4 = 2.
                chunkCounts[((x - x0) * step >> 4) + ((z - z0) * step >> 4) * CHUNKS]++;
                // Columns under a detail snapshot still count toward coverage but get no
                // heightfield surface; detailedTerrain draws their blocks.
                boolean detailed = tile.details.length != 0
                        && tile.details[(x >> 4) + (z >> 4) * CHUNKS] != null;
                if (!detailed) {
                    // When the surface stands above ground, a water colour chosen by depth is
                    // queued; it is drawn later as a plate at surface height.
                    int depth = tile.surface[i] - tile.ground[i];
                    int color = AtlasPalette.terrainTop(tile.color[i], depth > 0);
                    // slope returns 0 for tilted columns, which plates skips, so only level
                    // columns merge into flat plates.
                    tops[x + z * SIZE] = smooth
                            ? slope(tile, solid, i, x * step, z * step, step, color)
                            : terrace(tile, solid, i, x * step, z * step, step, color);
                    if (depth > 0) {
                        fluids[x + z * SIZE] = AtlasPalette.water(depth);
                    }
                }
            }
        }
        // Solid plates sit at ground height and water plates at surface height.
        plates(solid, tops, tile.ground, x0, z0, cells, step);
        plates(water, fluids, tile.surface, x0, z0, cells, step);
        int coverage = 0;
        // A 16-block chunk holds (16 / step)² samples, for example 64 at step 2.
        int samplesPerChunk = 256 / (step * step);
        for (int i = 0; i < chunkCounts.length; i++) {
            if (chunkCounts[i] > 0) {
                // Bit i marks a chunk with any sample, bit i + 16 a chunk with every sample; a
                // full chunk 5 sets bits 5 and 21.
                coverage |= 1 << i;
            }
            if (chunkCounts[i] == samplesPerChunk) {
                coverage |= 1 << i + chunkCounts.length;
            }
        }
        return coverage;
    }

    /**
     * 平滑地形：四角高度与本格一致时返回顶面颜色交给平板合并，
     * 否则直接输出倾斜四边形并返回 0。
     */
    private static int slope(AtlasTile tile, Builder out, int column,
                             int x, int z, int step, int color) {
        // 瓦片索引每行 66 个样本
        float nw = AtlasHeightfield.corner(tile, column);
        float ne = AtlasHeightfield.corner(tile, column + 1);
        float sw = AtlasHeightfield.corner(tile, column + 66);
        float se = AtlasHeightfield.corner(tile, column + 66 + 1);
        float top = tile.ground[column];
        // All four corners equal the column's own ground, so the column is flat and its colour
        // goes to plate merging.
        if (nw == ne && nw == sw && nw == se && nw == top) {
            return AtlasPalette.lit(color, Direction.UP, 1);
        }
        // ddx averages the east-minus-west rise of the north and south edges over step blocks, and
        // ddz does the same from north to south; nw = sw = 64, ne = se = 66, step 1 gives ddx 2,
        // ddz 0.
        double ddx = (ne - nw + se - sw) / (2d * step);
        double ddz = (sw - nw + se - ne) / (2d * step);
        // Continuing the example, normal = √5 ≈ 2.236 and sun = 2 / 2.236 ≈ 0.894, which lies
        // inside the clamp.
        double normal = Math.sqrt(1d + ddx * ddx + ddz * ddz);
        double sun = (1d + (ddx + ddz) * 0.5d) / normal;
        int lit = AtlasPalette.lit(color, Direction.UP, Math.clamp(sun, 0.72d, 1.15d));
        // Returning 0 keeps plates from also drawing a flat top over this tilted quad.
        out.slope(x, z, step, nw, ne, sw, se, lit);
        return 0;
    }

    /**
     * 阶梯地形：向较低的邻格输出侧壁，返回带接触暗化的顶面颜色。
     */
    private static int terrace(AtlasTile tile, Builder solid, int i, int x, int z, int step, int color) {
        int height = tile.ground[i];
        // Offsets ±1 step west and east, and ±66 step north and south, in the tile's padded row
        // layout.
        int west = neighbor(tile, i - 1, height);
        int north = neighbor(tile, i - 66, height);
        int east = neighbor(tile, i + 1, height);
        int south = neighbor(tile, i + 66, height);
        int side = AtlasPalette.terrainSide(color);
        // Walls are drawn only toward lower neighbours, from the neighbour's height up to this
        // column's, along the shared edge in world coordinates.
        if (west < height) {
            solid.wall(x, z, x, z + step, west, height, AtlasPalette.lit(side, Direction.WEST, 1));
        }
        if (east < height) {
            solid.wall(x + step, z, x + step, z + step, east, height, AtlasPalette.lit(side, Direction.EAST, 1));
        }
        if (north < height) {
            solid.wall(x, z, x + step, z, north, height, AtlasPalette.lit(side, Direction.NORTH, 1));
        }
        if (south < height) {
            solid.wall(x, z + step, x + step, z + step, south, height, AtlasPalette.lit(side, Direction.SOUTH, 1));
        }
        // 较高的西、北邻格使顶面略微变暗
        int contact = Math.min(5, Math.max(0, west - height) + Math.max(0, north - height));
        // West 3 higher and north 4 higher gives contact min(5, 7) = 5, so the brightness factor
        // is 0.875.
        return AtlasPalette.lit(color, Direction.UP, 1 - contact * 0.025d);
    }

    /** 无数据的邻格视作低一格，使边缘出现侧壁。 */
    private static int neighbor(AtlasTile tile, int i, int height) {
        return tile.source[i] == 0 ? height - 1 : tile.ground[i];
    }

    /**
     * Greedy rectangle merge over one part's colour grid; a zero cell means no surface or already
     * consumed.
     */
    private static void plates(Builder out, int[] colors, short[] heights,
                               int x0, int z0, int size, int step) {
        for (int z = z0; z < z0 + size; z++) {
            for (int x = x0; x < x0 + size; x++) {
                int color = colors[x + z * SIZE];
                if (color == 0) {
                    continue;
                }
                // Colours use x + z * SIZE while heights use AtlasTile.index; both must name the
                // same column.
                int y = heights[AtlasTile.index(x, z)];
                // The run first extends along the row. Rows below are then added only while every
                // cell in [x, right) matches. Three equal cells on rows z and z + 1 but not z + 2
                // give one 3 × 2 plate.
                int right = x + 1;
                while (right < x0 + size && matches(colors, heights, right, z, color, y)) {
                    right++;
                }
                int bottom = z + 1;
                grow:
                while (bottom < z0 + size) {
                    for (int ix = x; ix < right; ix++) {
                        if (!matches(colors, heights, ix, bottom, color, y)) {
                            break grow;
                        }
                    }
                    bottom++;
                }
                // Sample bounds times step give world coordinates; the rectangle is level at y.
                out.horizontal(x * step, y, z * step, right * step, bottom * step, color);
                // Clearing covered cells keeps them from starting or joining later rectangles, and
                // leaves the scratch grid zeroed for the next part.
                for (int iz = z; iz < bottom; iz++) {
                    java.util.Arrays.fill(colors, x + iz * SIZE, right + iz * SIZE, 0);
                }
            }
        }
    }

    private static boolean matches(int[] colors, short[] heights, int x, int z,
                                   int color, int y) {
        // Same colour at a different height starts a separate plate.
        return colors[x + z * SIZE] == color && heights[AtlasTile.index(x, z)] == y;
    }

    /** 由方块状态解析出的几何与着色材料。 */
    private record Material(AABB[] boxes, AtlasPalette.Pigment pigment, boolean leaves,
                            float fluidHeight, boolean lava) {
        boolean cube() {
            return boxes == UNIT_CUBE;
        }
    }

    /**
     * The palette is resolved in snapshot.palette order, so snapshot.materials[i] indexes it
     * directly.
     */
    private record BlockSurface(SurfaceSnapshot snapshot, Material[] palette) {
    }

    /**
     * 跨瓦片共享的方块材料缓存，按存储的状态字符串解析。
     */
    static final class Materials {
        /**
         * Bounded to 4096 entries; get resolves a missing state once through the map view's
         * computeIfAbsent.
         */
        private final Cache<String, Material> cache = CacheBuilder.newBuilder().maximumSize(4096)
                .<String, Material>build();

        private Material get(String state) {
            return cache.asMap().computeIfAbsent(state, Materials::resolve);
        }

        private static Material resolve(String stored) {
            BlockState state;
            try {
                state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, stored, false).blockState();
            } catch (CommandSyntaxException invalid) {
                state = Blocks.STONE.defaultBlockState();
            }
            FluidState fluid = state.getFluidState();
            boolean leaves = state.is(BlockTags.LEAVES);
            AABB[] boxes;
            // These fluids and plants get no boxes and so no solid faces; water and lava still get
            // a fluid top through fluidHeight.
            if (state.is(Blocks.WATER)
                    || state.is(Blocks.LAVA)
                    || state.is(Blocks.SHORT_GRASS)
                    || state.is(Blocks.TALL_GRASS)
                    || state.is(Blocks.FERN)
                    || state.is(Blocks.LARGE_FERN)) {
                boxes = NO_BOXES;
            } else if (leaves) {
                // Leaves count as full cubes whatever their shape, which sends them through the
                // neighbour check in blocks.
                boxes = UNIT_CUBE;
            } else {
                // The shape is taken with an empty level at the origin. Full-block shapes map to
                // the shared UNIT_CUBE so that cube() recognises them.
                VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                boxes = Block.isShapeFullBlock(shape)
                        ? UNIT_CUBE
                        : shape.toAabbs().toArray(AABB[]::new);
            }
            // A non-fluid block carrying a fluid state can have both boxes and a fluid top.
            return new Material(boxes, AtlasPalette.block(state),
                    leaves, fluid.getOwnHeight(), fluid.is(FluidTags.LAVA));
        }
    }

    /**
     * 按快照标记的可见面输出区块内的方块面与流体顶面。
     */
    private static void blocks(AtlasTile tile, BlockSurface[] chunks, int index,
                               Builder solid, Builder water) {
        var surface = chunks[index];
        var snapshot = surface.snapshot;
        // Chunk slots are row-major; index 6 gives baseX 32, baseZ 16.
        int baseX = index % CHUNKS * 16;
        int baseZ = index / CHUNKS * 16;
        for (int i = 0; i < snapshot.voxels.length; i++) {
            int packed = snapshot.voxels[i];
            // Above the six face flags come 4 bits of x, 4 bits of z, and y above snapshot.minY;
            // local 0x312 gives x 2, z 1, y minY + 3.
            int local = packed >>> 6;
            int x = baseX + (local & 15);
            int z = baseZ + (local >> 4 & 15);
            int y = (local >>> 8) + snapshot.minY;
            var material = surface.palette[snapshot.materials[i]];
            // top is indexed by column (x + z * 16); a voxel more than 2 below its column top is
            // darkened, as with top 70 and y 67.
            double contact = snapshot.top[local & 0xff] - y > 2 ? 0.87d : 1d;
            if (material.cube()) {
                for (var face : DIRECTIONS) {
                    if ((packed & 1 << face.ordinal()) != 0) {
                        // Vertical faces leave nx and nz unchanged, so for non-leaf cubes they are
                        // emitted on the snapshot flag alone.
                        int nx = x + face.getStepX();
                        int nz = z + face.getStepZ();
                        // 区块内的面可见性已由快照标记；跨区块的面和树叶的面再检查邻格是否为完整方块。
                        if (!material.leaves && nx >> 4 == x >> 4 && nz >> 4 == z >> 4
                                || !cubeAt(chunks, nx, y + face.getStepY(), nz)) {
                            solid.face(UNIT_CUBE[0],
                                    x, y, z, face,
                                    AtlasPalette.lit(material.pigment.face(face), face, contact));
                        }
                    }
                }
            } else {
                for (var box : material.boxes) {
                    for (var face : DIRECTIONS) {
                        // Inset faces lie inside the cell where the boundary flags do not apply,
                        // so they are always drawn; a slab's top at 0.5 is one.
                        if ((packed & 1 << face.ordinal()) != 0 || inset(box, face)) {
                            solid.face(box, x, y, z, face,
                                    AtlasPalette.lit(material.pigment.face(face), face, contact));
                        }
                    }
                }
            }
            // The fluid top is drawn one block square at y + fluidHeight, only when the UP flag is
            // set.
            if (material.fluidHeight > 0f && (packed & 1 << Direction.UP.ordinal()) != 0) {
                // Depth counts from ground to the top of this block: y 64 over ground 62 gives 3.
                int depth = y + 1 - tile.ground[AtlasTile.index(x, z)];
                int fluid = material.lava ? 0xffea782e : AtlasPalette.water(depth);
                water.horizontal(x, y + material.fluidHeight, z, x + 1, z + 1, fluid);
            }
        }
    }

    /** 查询瓦片内某格是否为完整方块；越界或缺少细节时视为非方块。 */
    private static boolean cubeAt(BlockSurface[] chunks, int x, int y, int z) {
        // Outside the 64 × 64 tile counts as non-cube, so faces on the tile edge are drawn.
        if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) {
            return false;
        }
        var surface = chunks[(x >> 4) + (z >> 4) * CHUNKS];
        if (surface == null || y < surface.snapshot.minY) {
            return false;
        }
        // Position bits with the flags cleared; searching key | FACE_MASK hits exactly only when
        // all six flags are set.
        int key = ((y - surface.snapshot.minY) * 256 + (z & 15) * 16 + (x & 15)) << 6;
        int index = java.util.Arrays.binarySearch(surface.snapshot.voxels, key | FACE_MASK);
        if (index < 0) {
            // On a miss, insertion point minus one is the greatest voxel below key | 63, the only
            // candidate at this position. Arrays.binarySearch needs voxels sorted ascending.
            index = -index - 2;
        }
        // The index is -1 when every voxel is larger. The candidate must match the position and
        // resolve to a cube.
        return index >= 0
                && surface.snapshot.voxels[index] >>> 6 == key >>> 6
                && surface.palette[surface.snapshot.materials[index]].cube();
    }

    private static boolean inset(AABB box, Direction direction) {
        // True when the box face lies strictly inside the unit cell.
        return switch (direction) {
            case UP -> box.maxY < 1;
            case DOWN -> box.minY > 0;
            case WEST -> box.minX > 0;
            case EAST -> box.maxX < 1;
            case NORTH -> box.minZ > 0;
            case SOUTH -> box.maxZ < 1;
        };
    }

    /** 同一次构建中实心与水面网格共享的字数预算。 */
    private static final class WordBudget {
        private int remaining;

        WordBudget(int remaining) {
            this.remaining = remaining;
        }

        void face() {
            // Charged before instance writes, so the overflowing face adds no words; with maxWords
            // 16, two faces fit and the third throws.
            remaining -= WORDS_PER_FACE;
            if (remaining < 0) {
                throw new IllegalStateException("瓦片网格超出构建预算");
            }
        }
    }

    /**
     * 每个面实例占 8 个字：两个角点的 xyz、R/B 互换后的颜色和形状数据。
     */
    static final class Builder {
        /**
         * The shape word's low bits select the kind: 0 is a plain rectangle, 1 a slope top, 2 and
         * 3 walls. step is stored from bit 24, and the segment flags sit at bits 29 and 30.
         */
        private static final int HEIGHTFIELD_TOP = 1;
        private static final int HEIGHTFIELD_WALL_X = 2;
        private static final int HEIGHTFIELD_WALL_Z = 3;
        private static final int WALL_FIRST_SEGMENT = 1 << 29;
        private static final int WALL_SECOND_SEGMENT = 1 << 30;
        final IntArrayList data = new IntArrayList();
        private final WordBudget budget;
        int faceCount() {
            return data.size() / WORDS_PER_FACE;
        }

        /**
         * Infinite starts let the first height set both bounds.
         */
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        /**
         * Without a budget, instance skips the charge.
         */
        Builder() {
            this(null);
        }

        private Builder(WordBudget budget) {
            this.budget = budget;
        }

        /** 输出水平矩形。 */
        void horizontal(float x, float y, float z, float maxX, float maxZ, int argb) {
            rectangle(x, y, z, maxX, y, maxZ, argb);
        }

        void wall(float x, float z, float maxX, float maxZ,
                  float minY, float maxY, int argb) {
            rectangle(x, minY, z, maxX, maxY, maxZ, argb);
        }

        /** 输出由四个角高度定义的倾斜顶面。 */
        void slope(float x, float z, int step,
                   float northWest, float northEast,
                   float southWest, float southEast, int argb) {
            // Slope instances reuse the box slots: minY holds nw, maxX ne, maxY sw, maxZ se.
            // instance records only the minY and maxY slots, so ne and se are recorded here.
            height(northEast);
            height(southEast);
            instance(x, northWest, z, northEast, southWest, southEast, argb,
                    HEIGHTFIELD_TOP | step << 24);
        }

        /** 在两组高度之间输出连接侧壁；两组高度相同时不输出。 */
        void connect(float x, float z, int step, boolean alongX,
                     float nearStart, float nearEnd,
                     float farStart, float farEnd, int argb) {
            // Matching heights at both ends would make a zero-height wall.
            if (nearStart == farStart && nearEnd == farEnd) {
                return;
            }
            int shape = (alongX ? HEIGHTFIELD_WALL_X : HEIGHTFIELD_WALL_Z) | step << 24;
            // 两端高低关系交叉时拆成两段输出
            if (nearStart < farStart && nearEnd > farEnd
                    || nearStart > farStart && nearEnd < farEnd) {
                instance(x, nearStart, z, farStart, nearEnd, farEnd, argb, shape | WALL_FIRST_SEGMENT);
                shape |= WALL_SECOND_SEGMENT;
            }
            // The far heights sit in the maxX and maxZ slots, which instance does not record.
            height(farStart);
            height(farEnd);
            instance(x, nearStart, z, farStart, nearEnd, farEnd, argb, shape);
        }

        /** 追加单个方块面；调用方已完成同一方块内部剔除。 */
        void face(AABB box, int x, int y, int z, Direction direction, int argb) {
            // Box bounds are offset by the block position, and the direction picks the plane on
            // the box's min or max side.
            float minX = (float) (x + box.minX);
            float maxX = (float) (x + box.maxX);
            float minY = (float) (y + box.minY);
            float maxY = (float) (y + box.maxY);
            float minZ = (float) (z + box.minZ);
            float maxZ = (float) (z + box.maxZ);
            switch (direction) {
                case UP -> horizontal(minX, maxY, minZ, maxX, maxZ, argb);
                case DOWN -> horizontal(minX, minY, minZ, maxX, maxZ, argb);
                case WEST -> wall(minX, minZ, minX, maxZ, minY, maxY, argb);
                case EAST -> wall(maxX, minZ, maxX, maxZ, minY, maxY, argb);
                case NORTH -> wall(minX, minZ, maxX, minZ, minY, maxY, argb);
                case SOUTH -> wall(minX, maxZ, maxX, maxZ, minY, maxY, argb);
            }
        }

        void height(float y) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        private void rectangle(float minX, float minY, float minZ,
                               float maxX, float maxY, float maxZ, int argb) {
            // Skips rectangles that collapse to a line: both horizontal extents zero, or zero
            // height with one horizontal extent zero.
            if (Float.compare(minX, maxX) == 0 && Float.compare(minZ, maxZ) == 0
                    || Float.compare(minY, maxY) == 0
                    && (Float.compare(minX, maxX) == 0 || Float.compare(minZ, maxZ) == 0)) {
                return;
            }
            instance(minX, minY, minZ, maxX, maxY, maxZ, argb, 0);
        }

        private void instance(float minX, float minY, float minZ,
                              float maxX, float maxY, float maxZ,
                              int argb, int shape) {
            if (budget != null) {
                budget.face();
            }
            height(minY);
            height(maxY);
            this.data.add(Float.floatToRawIntBits(minX));
            this.data.add(Float.floatToRawIntBits(minY));
            this.data.add(Float.floatToRawIntBits(minZ));
            this.data.add(Float.floatToRawIntBits(maxX));
            this.data.add(Float.floatToRawIntBits(maxY));
            this.data.add(Float.floatToRawIntBits(maxZ));
            // Swaps the red and blue bytes and keeps alpha and green: 0xff112233 becomes
            // 0xff332211.
            this.data.add((argb & 0xff00ff00) | ((argb & 0xff) << 16) | ((argb >> 16) & 0xff));
            this.data.add(shape);
        }
    }
}
