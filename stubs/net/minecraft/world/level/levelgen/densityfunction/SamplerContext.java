// Stand-in for Minecraft's SamplerContext: per-task state for sampling (user fields, buffer pool, caches).
package net.minecraft.world.level.levelgen.densityfunction;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.IdentityHashMap;

import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;

public final class SamplerContext {
    private final DensityBufferPool pool;
    private final ContextMap fields;
    private final IdentityHashMap<Object, Long2FloatOpenHashMap> caches;

    private SamplerContext(boolean caches, DensityBufferPool pool, ContextMap fields) {
        this.pool = pool;
        this.fields = fields;
        this.caches = caches ? new IdentityHashMap<>() : null;
    }

    public static Builder builder() { return new Builder(); }

    public <T> T getField(ContextKey<T> key) { return fields.getOptional(key); }

    public ScopedDensityBuffer acquireBuffer(DensityVolume volume) {
        int size = volume.size();
        return pool != null ? pool.acquire(size) : new ScopedDensityBuffer(new float[size], size, null);
    }

    public Long2FloatOpenHashMap columnCache(Object owner) {
        return caches == null ? null : caches.computeIfAbsent(owner, o -> new Long2FloatOpenHashMap());
    }

    public static final class Builder {
        private boolean caches;
        private DensityBufferPool pool;
        private ContextMap fields = ContextMap.EMPTY;

        public Builder enableCaches() {
            caches = true;
            return this;
        }

        public Builder useBufferArena(DensityBufferPool pool) {
            this.pool = pool;
            return this;
        }

        public Builder setUserFields(ContextMap fields) {
            this.fields = fields;
            return this;
        }

        public SamplerContext build() { return new SamplerContext(caches, pool, fields); }
    }
}
