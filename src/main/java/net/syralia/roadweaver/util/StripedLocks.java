package net.syralia.roadweaver.util;

import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed pool of striped locks, split into namespaces of 128 stripes each.
 * Keys are mixed before masking so that nearby keys land on different stripes.
 */
public final class StripedLocks {
    /** Namespace for coordinate-derived lock keys. */
    public static final int NS_COORDINATE = 0;

    /** Namespace for per-file write locks. */
    public static final int NS_FILE_WRITE = 1;

    private static final int STRIPES_PER_NAMESPACE = 128;
    private static final int NAMESPACE_COUNT = 2;
    /**
     * Masking needs STRIPES_PER_NAMESPACE to be a power of two. Namespace 1 maps to stripes
     * 128..255.
     */
    private static final int STRIPE_MASK = STRIPES_PER_NAMESPACE - 1;

    private static final ReentrantLock[] LOCKS = new ReentrantLock[STRIPES_PER_NAMESPACE * NAMESPACE_COUNT];

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new ReentrantLock();
        }
    }

    private StripedLocks() {
    }

    /**
     * Returns the lock stripe for a key within the given namespace.
     */
    public static Object lockFor(int namespace, int hashKey) {
        // Unknown namespaces fail instead of mapping onto another namespace's stripes
        if (namespace < 0 || namespace >= NAMESPACE_COUNT) {
            throw new IllegalArgumentException("unknown lock namespace: " + namespace);
        }
        // Callers that synchronize on the returned object use its monitor, which is separate from
        // the ReentrantLock's own lock state.
        return LOCKS[namespacedIndex(namespace, hashKey)];
    }

    /** Namespace-0 convenience. */
    public static Object lockFor(int hashKey) {
        return lockFor(NS_COORDINATE, hashKey);
    }

    /** Namespace-0 convenience for string keys. */
    public static Object lockFor(String hashKey) {
        // A null key maps to the same stripe as hash code 0.
        return lockFor(hashKey == null ? 0 : hashKey.hashCode());
    }

    /** Namespace-1 convenience: serializes writes into the same file. */
    public static Object lockForPath(Path path) {
        // A null path shares the stripe of hash 0 within the file-write namespace.
        return lockFor(NS_FILE_WRITE, path == null ? 0 : path.hashCode());
    }

    private static int namespacedIndex(int namespace, int hashKey) {
        return namespace * STRIPES_PER_NAMESPACE + (spread(hashKey) & STRIPE_MASK);
    }

    // Integer hash that mixes all input bits into the low bits used by the mask
    private static int spread(int value) {
        int h = value;
        // Without mixing, keys differing only above the low seven bits would share a stripe.
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return h;
    }
}
