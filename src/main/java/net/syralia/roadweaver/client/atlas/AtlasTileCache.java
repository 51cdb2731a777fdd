/*
 * Keeps compressed tile payloads in memory by tile key, bounded by an estimated byte weight, and
 * provides helpers to size and read them. A payload is a Version plus gzip data split across
 * several byte arrays; open reads the arrays back to back as one stream and decompresses it.
 * Prepared holds a decoded tile with its mesh and road words and estimates their upload and memory
 * size, while Version carries the revision state that goes with a payload.
 */
package net.syralia.roadweaver.client.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import net.syralia.roadweaver.map.atlas.AtlasTile;

final class AtlasTileCache {
    private final Cache<AtlasTile.Key, Payload> payloads;

    AtlasTileCache(long payloadBytes) {
        payloads = CacheBuilder.newBuilder()
                .concurrencyLevel(1)
                .maximumWeight(payloadBytes)
                .weigher((AtlasTile.Key key, Payload payload) -> payload.cacheWeight())
                .build();
    }

    Payload payload(AtlasTile.Key key) {
        return payloads.getIfPresent(key);
    }

    static int bytes(byte[][] parts) {
        // Rough heap estimate of 64 bytes of overhead, 8 per array reference and 24 of header per
        // array; two parts of 100 bytes give 64 + 16 + 2 * 124, which is 328.
        int bytes = 64 + parts.length * 8;
        for (byte[] part : parts) bytes += part.length + 24;
        return bytes;
    }

    static DataInputStream open(byte[][] parts) throws IOException {
        ArrayList<ByteArrayInputStream> streams = new ArrayList<>(parts.length);
        for (byte[] bytes : parts) streams.add(new ByteArrayInputStream(bytes));
        SequenceInputStream combined = new SequenceInputStream(Collections.enumeration(streams));
        // The parts must be in order so that together they form valid gzip data; a bad header
        // makes this call throw IOException.
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(combined)));
    }

    void remember(AtlasTile.Key key, Version version, byte[][] parts) {
        payloads.put(key, new Payload(version, parts));
    }

    void forget(AtlasTile.Key key) {
        payloads.invalidate(key);
    }

    void clear() {
        payloads.invalidateAll();
    }

    record Payload(Version version, byte[][] parts) {
        int cacheWeight() {
            // Every payload weighs at least 512, so even tiny entries count against the limit.
            return Math.max(512, bytes(parts));
        }
    }

    record Prepared(Version version, AtlasTile tile, AtlasMesh mesh, int[] roads) {
        long uploadBytes() {
            // Mesh words and road entries are ints, so each takes 4 bytes; the long cast keeps
            // large sums from overflowing.
            return ((long) mesh.words().length + roads.length) * 4L;
        }

        long decodedBytes() {
            // A mesh that cannot be drawn counts as zero bytes.
            if (!mesh.drawable()) return 0L;
            long size = 512L
                    + tile.source.length * 11L
                    + mesh.sections().length * 4L
                    + mesh.coverage().length * 4L
                    + tile.roads.size() * 96L;
            for (AtlasTile.Marker marker : tile.markers) {
                // Each marker adds a fixed 128 plus 2 bytes per char of its name and status, so
                // both must be non-null here.
                size += 128L + (marker.name().length() + marker.status().length()) * 2L;
            }
            return size;
        }
    }

    static final class Version {
        /**
         * revision and refreshAt can change after creation, while checksum and awaitingSurface are
         * fixed.
         */
        long revision;
        final long checksum;
        final boolean awaitingSurface;
        long refreshAt;

        Version(long revision, long checksum, boolean awaitingSurface) {
            this.revision = revision;
            this.checksum = checksum;
            this.awaitingSurface = awaitingSurface;
        }
    }
}
