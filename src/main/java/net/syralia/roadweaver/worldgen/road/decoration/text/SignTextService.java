package net.syralia.roadweaver.worldgen.road.decoration.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Writes road sign text. Signs are placed with the road; their text waits until their chunk is
 * reported ready, and is then written a few signs a tick.
 */
public final class SignTextService {
    static final int SIGNS_PER_TICK = 16;
    private static final Map<ServerLevel, List<Pending>> PENDING = Collections.synchronizedMap(new WeakHashMap<>());

    private SignTextService() {
    }

    private static final class Pending {
        final BlockPos pos;
        final List<String> lines;
        boolean ready;

        Pending(BlockPos pos, List<String> lines) {
            this.pos = pos;
            this.lines = lines;
        }
    }

    /** Keeps the lines (at most four) for the sign at the position until its chunk is ready. */
    public static void queue(ServerLevel level, BlockPos pos, List<String> lines) {
        synchronized (PENDING) {
            PENDING.computeIfAbsent(level, key -> new ArrayList<>()).add(new Pending(pos, List.copyOf(lines)));
        }
    }

    public static void onChunkReady(ServerLevel level, ChunkPos chunk) {
        synchronized (PENDING) {
            for (Pending sign : PENDING.getOrDefault(level, List.of())) {
                if (sign.pos.getX() >> 4 == chunk.x() && sign.pos.getZ() >> 4 == chunk.z()) sign.ready = true;
            }
        }
    }

    /** Writes the text of up to {@link #SIGNS_PER_TICK} ready signs; a sign that is gone is dropped. */
    public static void tick(ServerLevel level) {
        List<Pending> ready = new ArrayList<>();
        synchronized (PENDING) {
            Iterator<Pending> it = PENDING.getOrDefault(level, new ArrayList<>()).iterator();
            while (it.hasNext() && ready.size() < SIGNS_PER_TICK) {
                Pending sign = it.next();
                if (sign.ready) {
                    ready.add(sign);
                    it.remove();
                }
            }
        }
        for (Pending sign : ready) {
            if (level.getBlockEntity(sign.pos) instanceof SignBlockEntity entity) {
                SignText text = entity.getText(true);
                for (int line = 0; line < Math.min(4, sign.lines.size()); line++) {
                    text = text.setMessage(line, Component.literal(sign.lines.get(line)));
                }
                entity.setText(text, true);
            }
        }
    }

    public static void clearPending() {
        PENDING.clear();
    }
}
