/*
 * Keeps two process-wide registries, one of column providers keyed by a chunk generator's
 * data-fixer type name and one of density adapters keyed by a density function's codec.
 * Registration is first-come: a second entry for the same key throws, and the first one stays.
 * Lookups return empty at once while a registry is empty, so levels and functions are not queried
 * when nothing is registered.
 */
package net.syralia.roadweaver.api;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * Registry of seed terrain extensions: column providers keyed by chunk generator
 * type and density adapters keyed by density function codec.
 */
public final class SeedTerrainExtensions {
    private static final ConcurrentHashMap<Identifier, ColumnProvider> GENERATORS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MapCodec<?>, DensityAdapter> DENSITIES =
            new ConcurrentHashMap<>();

    private SeedTerrainExtensions() {}

    public static void registerGenerator(Identifier type, ColumnProvider provider) {
        // putIfAbsent checks and inserts in one atomic step, so concurrent registrations of one
        // key cannot both succeed.
        if (GENERATORS.putIfAbsent(type, provider) != null) {
            throw new IllegalArgumentException("Duplicate seed column provider: " + type);
        }
    }

    public static void registerDensity(MapCodec<?> type, DensityAdapter adapter) {
        if (DENSITIES.putIfAbsent(type, adapter) != null) {
            throw new IllegalArgumentException("Duplicate seed density adapter: " + type);
        }
    }

    /** Looks up the column provider registered for the level's generator data type. */
    public static Optional<ColumnProvider> generator(ServerLevel level) {
        if (GENERATORS.isEmpty()) return Optional.empty();
        // Empty if the generator reports no type name or no provider is registered for it, since
        // mapping to a null get yields an empty Optional.
        return level.getChunkSource().getGenerator().getTypeNameForDataFixer()
                .map(GENERATORS::get);
    }

    public static Optional<DensityAdapter> density(DensityFunction function) {
        if (DENSITIES.isEmpty()) return Optional.empty();
        MapCodec<?> codec;
        try {
            codec = function.codec();
        } catch (UnsupportedOperationException unregistered) {
            // No serializer means no codec to look an adapter up by.
            return Optional.empty();
        }
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return codec == null ? Optional.empty() : Optional.ofNullable(DENSITIES.get(codec));
    }

    public interface Extension {
        String version();

        Optional<String> configurationFingerprint(ServerLevel level);
    }

    public interface DensityAdapter extends Extension {
        DensityFunction equivalent(DensityFunction density);

        /**
         * Adapters must override this to opt in; by default they are treated as not safe for
         * parallel queries.
         */
        default boolean supportsParallelQueries() { return false; }
    }

    public interface ColumnProvider extends Extension {
        void sample(ServerLevel level, int blockX, int blockZ, int width, int rows, Column[] out);

        default boolean supportsParallelQueries() { return false; }
    }

    public record Column(int ground, int surface, boolean water) {}
}
