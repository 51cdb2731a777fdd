/*
 * Immutable link between two block positions with a status and optional road-task settings,
 * serialized through CODEC. Settings may be null; the codec writes them only when present and
 * decodes an absent field back to null. The with methods return modified copies and leave the
 * original unchanged.
 */
package net.syralia.roadweaver.core.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.RoadTaskSettings;

public record StructureConnection(
        BlockPos from,
        BlockPos to,
        ConnectionStatus status,
        RoadTaskSettings settings) {

    public static final Codec<StructureConnection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockPos.CODEC.fieldOf("from").forGetter(StructureConnection::from),
            BlockPos.CODEC.fieldOf("to").forGetter(StructureConnection::to),
            Codec.STRING.optionalFieldOf("status", "PLANNED")
                    .xmap(ConnectionStatus::valueOf, Enum::name)
                    .forGetter(StructureConnection::status),
            RoadTaskSettings.CODEC.optionalFieldOf("road_task")
                    .forGetter(c -> Optional.ofNullable(c.settings())))
            .apply(instance, (BlockPos from, BlockPos to, ConnectionStatus status,
                              Optional<RoadTaskSettings> task) -> new StructureConnection(
                    from, to, status, task.orElse(null))));

    public StructureConnection(BlockPos from, BlockPos to, ConnectionStatus status) {
        this(from, to, status, null);
    }

    public StructureConnection(BlockPos from, BlockPos to) {
        this(from, to, ConnectionStatus.PLANNED, null);
    }

    public StructureConnection withStatus(ConnectionStatus status) {
        return new StructureConnection(from, to, status, settings);
    }

    public StructureConnection withSettings(RoadTaskSettings settings) {
        return new StructureConnection(from, to, status, settings);
    }
}
