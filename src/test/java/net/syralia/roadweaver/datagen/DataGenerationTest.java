/*
 * Runs the host's data generation into a temporary folder and checks that the mod's dynamic
 * registry provider wrote one JSON file for each placed feature in the built-in registry lookup.
 */
package net.syralia.roadweaver.datagen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.host.Host;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataGenerationTest {

    @Test
    void theModsProviderWritesEveryPlacedFeatureOfTheLookup(@TempDir Path dir) throws Exception {
        String line = Host.datagen(dir);

        List<Holder.Reference<PlacedFeature>> features =
                RegistryAccess.BUILTIN.lookupOrThrow(Registries.PLACED_FEATURE).listElements().toList();
        assertFalse(features.isEmpty());
        // The summary line must report exactly as many files as the lookup lists, so a missed or
        // extra feature changes the count.
        assertTrue(line.startsWith("datagen " + dir + ": Fabric Dynamic Registry Provider wrote " + features.size() + " files"), line);
        for (Holder.Reference<PlacedFeature> feature : features) {
            Identifier id = feature.key().identifier();
            // Each file sits at data/<namespace>/worldgen/placed_feature/<path>.json; a feature
            // a:b goes to data/a/worldgen/placed_feature/b.json.
            assertTrue(Files.isRegularFile(dir.resolve("data/" + id.namespace() + "/worldgen/placed_feature/" + id.getPath() + ".json")), id.toString());
        }
    }
}
