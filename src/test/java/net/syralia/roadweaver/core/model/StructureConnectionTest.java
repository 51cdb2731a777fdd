package net.syralia.roadweaver.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.ModConfig;
import net.syralia.roadweaver.config.RoadTaskSettings;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;

import org.junit.jupiter.api.Test;

class StructureConnectionTest {

    @Test
    void savedConnectionReadsBackWithStatusAndSettings() {
        ModConfig config = new ModConfig();
        config.sanitize();
        StructureConnection connection = new StructureConnection(new BlockPos(10, 64, -20), new BlockPos(300, 70, 45))
                .withStatus(ConnectionStatus.COMPLETED)
                .withSettings(RoadTaskSettings.capture(config, true));

        JsonElement saved = StructureConnection.CODEC.encodeStart(JsonOps.INSTANCE, connection).getOrThrow();
        StructureConnection read = StructureConnection.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow();

        assertEquals(connection.from(), read.from());
        assertEquals(connection.to(), read.to());
        assertEquals(ConnectionStatus.COMPLETED, read.status());
        PathfindingCostConfig costs = read.settings().generation().pathfinding();
        // The experimental config forces block steps on sanitize, and the capture keeps them.
        assertEquals(1, costs.effectiveAStarStep());
        assertEquals(config.experimental().pathfinding().aStarMaxSteps(), costs.aStarMaxSteps());
    }

    @Test
    void absentFieldsTakeTheirDefaultsAndUnknownStatusFails() {
        JsonElement bare = JsonParser.parseString("{\"from\":[1,2,3],\"to\":[4,5,6]}");
        StructureConnection read = StructureConnection.CODEC.parse(JsonOps.INSTANCE, bare).getOrThrow();
        assertEquals(ConnectionStatus.PLANNED, read.status());
        assertNull(read.settings());
        assertFalse(StructureConnection.CODEC.encodeStart(JsonOps.INSTANCE, read).getOrThrow()
                .getAsJsonObject().has("road_task"));

        assertFalse(StructureConnection.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"from\":[1,2,3]}")).isSuccess());
        JsonElement unknown = JsonParser.parseString("{\"from\":[1,2,3],\"to\":[4,5,6],\"status\":\"LOST\"}");
        assertThrows(IllegalArgumentException.class, () -> StructureConnection.CODEC.parse(JsonOps.INSTANCE, unknown));
    }
}
