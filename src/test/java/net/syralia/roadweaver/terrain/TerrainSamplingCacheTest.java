/*
 * Checks TerrainSamplingCache.getBiome on a seed-42 level. Sampled along a long diagonal, it
 * returns more than one biome. Repeated lookups within one quart return the identical holder
 * object.
 */
package net.syralia.roadweaver.terrain;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainSamplingCacheTest {
    @Test
    void biomeLookupsAreCachedPerQuart(@TempDir Path dir) {
        ServerLevel level = new MinecraftServer(dir, 42L, (ready, total) -> { }).overworld();
        TerrainSamplingCache cache = new TerrainSamplingCache();
        Set<Holder<Biome>> seen = new HashSet<>();
        for (int x = -4000; x < 4000; x += 200) seen.add(cache.getBiome(level, x, 3 * x));
        assertTrue(seen.size() > 1, "one biome everywhere: " + seen);

        // Blocks -4..-1 share quart -1; the later lookups give the same holder.
        Holder<Biome> first = cache.getBiome(level, -4, 9);
        // i % 4 cycles x through -1..-4 and z through 8..11. 8..11 >> 2 is 2, the same quart as z
        // 9 at the first lookup.
        for (int i = 0; i < 50; i++) assertSame(first, cache.getBiome(level, -1 - i % 4, 8 + i % 4));
    }
}
