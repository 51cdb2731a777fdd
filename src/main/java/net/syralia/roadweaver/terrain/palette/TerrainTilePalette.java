/*
 * Computes one packed ARGB colour per map column for terrain tiles. Water columns get a blue
 * blended from shallow to deep by how far the ocean floor sits below sea level. Land columns get a
 * colour from their biome category, or from height above sea level when there is none. Land is
 * tinted toward sand near water and then scaled by HeightShader.multiplyRgb. Categories come from
 * substring tests on the biome key path and are memoized in a copy-on-write map that readers
 * consult without locking.
 */
package net.syralia.roadweaver.terrain.palette;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Terrain colors picked by biome category, height and water depth.
 * Unknown biomes fall back to a height ramp; water depth shifts the blue.
 */
public final class TerrainTilePalette {

    /**
     * Indexed by the CAT_ constants 0 to 6, so the entry order must match those values.
     */
    private static final int[] BIOME_BASE_COLORS = {
            0xFFE9EEF2,   // Snow: near-white
            0xFFC6784A,   // Badlands: terracotta
            0xFFD5C089,   // Desert/beach: sandy
            0xFFB9AE64,   // Savanna: dry gold-green
            0xFF516D42,   // Swamp/mangrove: murky green
            0xFF3A7643,   // Jungle: dense green
            0xFF5B775F,   // Taiga/spruce: dark green
    };

    private static final int CAT_SNOW = 0;
    private static final int CAT_BADLANDS = 1;
    private static final int CAT_DESERT = 2;
    private static final int CAT_SAVANNA = 3;
    private static final int CAT_SWAMP = 4;
    private static final int CAT_JUNGLE = 5;
    private static final int CAT_TAIGA = 6;
    /**
     * Any negative category skips the table in landBaseColor and uses the height ramp.
     */
    private static final int CAT_BY_HEIGHT = -1; // color comes from the height ramp

    /**
     * Replaced whole on each new entry and never changed in place, so the volatile read in
     * biomeCategory always sees a complete map. Lookups compare keys by reference, so an equal but
     * distinct key instance misses and gets its own entry.
     */
    private static volatile Map<ResourceKey<Biome>, Integer> BIOME_CATEGORY_CACHE = Map.of();
    private static final Object BIOME_CATEGORY_MUTEX = new Object();

    private TerrainTilePalette() {
    }

    /**
     * Water columns return before the biome is read and are not scaled by heightShade.
     */
    public static int colorFor(Holder<Biome> biome,
                               int height,
                               int seaLevel,
                               int oceanFloor,
                               boolean columnWater,
                               boolean nearWater,
                               double heightShade) {
        if (columnWater) {
            return waterColor(seaLevel, oceanFloor, nearWater);
        }
        int category = biomeCategory(biome);
        int colour = landBaseColor(category, height, seaLevel, nearWater);
        return HeightShader.multiplyRgb(colour, heightShade);
    }

    public static int colorFor(Holder<Biome> biome,
                               int height,
                               int seaLevel,
                               int oceanFloor,
                               boolean columnWater,
                               boolean nearWater) {
        return colorFor(biome, height, seaLevel, oceanFloor, columnWater, nearWater, 1.0D);
    }

    private static int waterColor(int seaLevel, int oceanFloor, boolean nearWater) {
        // Depth is clamped at zero, so a floor above sea level reads as shallow, and the blend is
        // fully deep from 32 blocks on. For example, sea level 63 and floor 47 give depth 16 and t
        // = 0.5, halfway between the two blues.
        int depth = Math.max(0, seaLevel - oceanFloor);
        double t = clamp(depth / 32.0D, 0.0D, 1.0D);
        int shallow = nearWater ? 0xFF4F82CB : 0xFF4676C0;
        int deep = 0xFF244D97;
        return mix(shallow, deep, t);
    }

    private static int landBaseColor(int biomeCategory, int height, int seaLevel, boolean nearWater) {
        int base;
        // Categories 0 to 6 index the table directly. Otherwise, with sea level 63, heights of 153
        // and up take the first ramp colour, 123 to 152 the second, and anything lower the third.
        if (biomeCategory >= 0) {
            base = BIOME_BASE_COLORS[biomeCategory];
        } else {
            // Unknown biome: fall back to height ramp.
            if (height >= seaLevel + 90) {
                base = 0xFF7B7A76;
            } else if (height >= seaLevel + 60) {
                base = 0xFF749060;
            } else {
                base = 0xFF6B9B52;
            }
        }
        if (nearWater) {
            // Moves 14% of the way toward a sandy tone on every channel, alpha included.
            base = mix(base, 0xFFB0A06C, 0.14D);
        }
        return base;
    }

    private static int biomeCategory(Holder<Biome> biome) {
        // Null holders and holders without a key use the height ramp and are never cached.
        if (biome == null) return CAT_BY_HEIGHT;
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        if (key == null) return CAT_BY_HEIGHT;
        Integer cached = BIOME_CATEGORY_CACHE.get(key);
        if (cached != null) return cached;
        return cacheAndResolve(key);
    }

    private static int cacheAndResolve(ResourceKey<Biome> key) {
        int resolved = resolveCategory(key.identifier().getPath());
        // The category is resolved outside the lock, so two threads missing the same key may both
        // resolve it; the later copy just stores the same value again. Copying under the mutex
        // keeps concurrent writers from dropping each other's entries.
        synchronized (BIOME_CATEGORY_MUTEX) {
            IdentityHashMap<ResourceKey<Biome>, Integer> next = new IdentityHashMap<>();
            next.putAll(BIOME_CATEGORY_CACHE);
            next.put(key, resolved);
            BIOME_CATEGORY_CACHE = Collections.unmodifiableMap(next);
        }
        return resolved;
    }

    private static int resolveCategory(String biomePath) {
        // Tests run in order and the first match wins, so "snowy_taiga" is snow, not taiga, and
        // "ice_spikes" matches through "ice".
        if (biomePath.isEmpty()) return CAT_BY_HEIGHT;
        if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("ice")) {
            return CAT_SNOW;
        }
        if (biomePath.contains("badlands")) {
            return CAT_BADLANDS;
        }
        if (biomePath.contains("desert") || biomePath.contains("beach")) {
            return CAT_DESERT;
        }
        if (biomePath.contains("savanna")) {
            return CAT_SAVANNA;
        }
        if (biomePath.contains("swamp") || biomePath.contains("mangrove")) {
            return CAT_SWAMP;
        }
        if (biomePath.contains("jungle")) {
            return CAT_JUNGLE;
        }
        if (biomePath.contains("taiga") || biomePath.contains("spruce")) {
            return CAT_TAIGA;
        }
        return CAT_BY_HEIGHT;
    }

    /**
     * Interpolates each 8-bit channel, alpha included, with t clamped to 0..1 and the result
     * rounded. For example, blue 0xCB (203) toward 0x97 (151) at t = 0.5 gives 177.
     */
    private static int mix(int from, int to, double t) {
        double clamped = clamp(t, 0.0D, 1.0D);
        int a0 = (from >>> 24) & 0xFF;
        int r0 = (from >>> 16) & 0xFF;
        int g0 = (from >>> 8) & 0xFF;
        int b0 = from & 0xFF;
        int a1 = (to >>> 24) & 0xFF;
        int r1 = (to >>> 16) & 0xFF;
        int g1 = (to >>> 8) & 0xFF;
        int b1 = to & 0xFF;
        int a = HeightShader.clampChannel((int) Math.round(a0 + (a1 - a0) * clamped));
        int r = HeightShader.clampChannel((int) Math.round(r0 + (r1 - r0) * clamped));
        int g = HeightShader.clampChannel((int) Math.round(g0 + (g1 - g0) * clamped));
        int b = HeightShader.clampChannel((int) Math.round(b0 + (b1 - b0) * clamped));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
