package net.syralia.roadweaver.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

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
    void theDataGeneratorWritesOneFilePerPlacedFeatureWithItsContent(@TempDir Path dir) throws Exception {
        String line = Host.datagen(dir);

        List<Holder.Reference<PlacedFeature>> features =
                RegistryAccess.BUILTIN.lookupOrThrow(Registries.PLACED_FEATURE).listElements().toList();
        assertFalse(features.isEmpty());
        try (Stream<Path> files = Files.list(dir.resolve("data/minecraft/worldgen/placed_feature"))) {
            assertEquals(features.size(), files.count());
        }
        assertTrue(line.startsWith("datagen " + dir + ": Fabric Dynamic Registry Provider wrote " + features.size() + " files"), line);
        for (Holder.Reference<PlacedFeature> feature : features) {
            Identifier id = feature.key().identifier();
            String relative = "data/" + id.namespace() + "/worldgen/placed_feature/" + id.getPath() + ".json";
            JsonElement written = JsonParser.parseString(Files.readString(dir.resolve(relative)));
            // The file holds the entry encoded through its codec, and decodes back to the entry.
            assertEquals(PlacedFeature.DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, feature.value()).getOrThrow(), written);
            assertEquals(feature.value(), PlacedFeature.DIRECT_CODEC.parse(JsonOps.INSTANCE, written).getOrThrow());
            assertTrue(line.contains(relative), line);
        }
    }
}
