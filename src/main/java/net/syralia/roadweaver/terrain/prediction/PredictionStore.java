/*
 * Caches terrain prediction tiles by tile coordinate, in an access-ordered memory map and, when a
 * directory is given, in per-tile "<tx>/<tz>.rwt" files. tile() returns a memory hit, waits on
 * another thread's pending future for the same tile, or becomes that tile's owner and loads it
 * from disk or runs the Generator under the worker semaphore, then saves it. prepare() turns a
 * block rectangle into tiles and drains them on virtual-thread lanes, reporting progress as block
 * columns. The available map tracks known tiles with revisions drawn from coverageVersion, so
 * readers can notice coverage changes. close() cancels work and deletes a temporary directory.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import org.slf4j.LoggerFactory;

final class PredictionStore implements AutoCloseable {
    @FunctionalInterface
    interface Generator {
        PredictedTile predict(int tx, int tz, IntConsumer completedRows);
    }

    private final Path directory;
    private final boolean temporary;
    private final String fingerprint;
    private final int biomeCount;
    private final Generator generator;
    private final int workers;
    /**
     * Caps concurrent load-or-generate work at workers; fairness serves waiting threads in arrival
     * order.
     */
    private final Semaphore permits;
    private final ExecutorService jobs = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Access-ordered, so the iterator's first key is the least recently used tile, which the
     * eviction steps remove once the map holds more than 32. Guarded by this.
     */
    private final Map<Long, PredictedTile> memory = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * One future per tile being produced: the thread that inserted it computes the tile and any
     * other caller for that key waits on it. Guarded by this.
     */
    private final Map<Long, CompletableFuture<PredictedTile>> pending = new HashMap<>();
    /**
     * Tile key to revision: 0 means only seen by the directory index, nonzero is the
     * coverageVersion value when the tile became available. Concurrent so hasTile can read it
     * without the lock.
     */
    private final Map<Long, Long> available = new ConcurrentHashMap<>();
    /**
     * Incremented whenever the set of available tiles or their revisions changes.
     */
    private final AtomicLong coverageVersion = new AtomicLong();
    private boolean indexed;
    /**
     * Volatile so checkActive on any thread sees close() without taking the lock.
     */
    private volatile boolean closed;

    PredictionStore(Path directory, String fingerprint, int biomeCount, Generator generator, int workers) {
        this(directory, fingerprint, biomeCount, generator, workers, false);
    }

    PredictionStore(Path directory, String fingerprint, int biomeCount, Generator generator,
                    int workers, boolean temporary) {
        this.directory = directory;
        this.temporary = temporary;
        this.fingerprint = fingerprint;
        this.biomeCount = biomeCount;
        this.generator = generator;
        this.workers = workers;
        this.permits = new Semaphore(workers, true);
    }

    /**
     * A null result makes the store keep tiles only in memory, since every file step is skipped
     * when directory is null.
     */
    static Path sessionDirectory() {
        try {
            return Files.createTempDirectory("roadweaver-seed-");
        } catch (IOException exception) {
            LoggerFactory.getLogger("roadweaver")
                    .warn("种子瓦片保存在会话内存中", exception);
            return null;
        }
    }

    CompletableFuture<Void> prepare(int minX, int minZ, int maxX, int maxZ,
                                    LongConsumer progress) {
        return prepare(minX, minZ, maxX, maxZ, progress, false);
    }

    CompletableFuture<Void> prepare(int minX, int minZ, int maxX, int maxZ,
                                    LongConsumer progress, boolean missingOnly) {
        return prepare(minX, minZ, maxX, maxZ, progress, missingOnly, null);
    }

    /**
     * Rectangle bounds are inclusive block coordinates; the returned future completes when every
     * lane has stopped and fails if any tile failed.
     */
    CompletableFuture<Void> prepare(int minX, int minZ, int maxX, int maxZ,
                                    LongConsumer progress, boolean missingOnly,
                                    SeedGpuWait.Batch batch) {
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("Invalid prediction rectangle");
        }
        // Shifting by 8 divides by 256 rounding toward negative infinity, e.g. minX -10 and maxX
        // 600 give x0 -1, last tile 2, width 4.
        int x0 = minX >> 8;
        int z0 = minZ >> 8;
        int width = (maxX >> 8) - x0 + 1;
        long total = (long) width * ((maxZ >> 8) - z0 + 1);
        // Shared cursor: each lane claims the next tile index, so no tile is handed out twice and
        // tiles go row by row along Z.
        AtomicLong cursor = new AtomicLong();
        CompletableFuture<?>[] lanes = new CompletableFuture<?>[(int) Math.min(workers, total)];
        ArrayList<Future<?>> tasks = new ArrayList<>(lanes.length);
        for (int i = 0; i < lanes.length; i++) {
            var lane = new CompletableFuture<Void>();
            lanes[i] = lane;
            Runnable task = () -> {
                try {
                    long n;
                    while ((n = cursor.getAndIncrement()) < total) {
                        checkActive();
                        // Index to tile: with width 4, n 9 gives tx x0 + 1 and tz z0 + 2.
                        int tx = x0 + (int) (n % width);
                        int tz = z0 + (int) (n / width);
                        boolean cached = (missingOnly || batch != null) && hasTile(tx, tz);
                        // In missingOnly mode tiles already listed as available are skipped and
                        // report no progress.
                        if (missingOnly && cached) {
                            continue;
                        }
                        prepareTile(tx, tz, minX, minZ, maxX, maxZ, progress);
                        // The batch is told only about tiles that were not already available.
                        if (batch != null && !cached) {
                            batch.tileFinished();
                        }
                    }
                    lane.complete(null);
                } catch (RuntimeException | Error failure) {
                    // Pushing the cursor to the end makes the other lanes stop after their current
                    // tile.
                    cursor.set(total);
                    lane.completeExceptionally(failure);
                }
            };
            tasks.add(jobs.submit(batch == null ? task : () -> batch.run(task)));
        }
        var prepared = CompletableFuture.allOf(lanes);
        // Cancelling the returned future interrupts the submitted tasks, and checkActive then
        // turns the interrupt into a CancellationException.
        prepared.whenComplete((result, failure) -> {
            if (batch != null) {
                batch.stop();
            }
            if (prepared.isCancelled()) {
                tasks.forEach(submitted -> submitted.cancel(true));
            }
        });
        return prepared;
    }

    private void prepareTile(int tx, int tz, int minX, int minZ, int maxX, int maxZ,
                             LongConsumer progress) {
        int size = PredictedTile.SIZE;
        int x = tx * size;
        int z = tz * size;
        // Intersection of the tile with the rectangle: tile blocks 256 to 511 with minX 300 and
        // maxX 1000 give width 212. Rows are local Z offsets in the tile.
        int width = Math.min(maxX, x + size - 1) - Math.max(minX, x) + 1;
        int firstRow = Math.max(minZ, z) - z;
        int endRow = Math.min(maxZ, z + size - 1) - z + 1;
        // Reports only newly finished rows inside the rectangle, so across a whole prepare the
        // reported amounts add up to the rectangle's area in blocks.
        var reportRows = new IntConsumer() {
            private int reportedRow = firstRow;

            @Override
            public void accept(int rows) {
                int throughRow = Math.min(endRow, rows);
                if (throughRow > reportedRow) {
                    progress.accept((long) width * (throughRow - reportedRow));
                    reportedRow = throughRow;
                }
            }
        };
        // Callbacks with rows of size or more are left to the final report; a tile served from
        // memory or disk makes no callbacks, so all its area is reported at once below.
        tile(tx, tz, rows -> {
            if (rows < size) {
                reportRows.accept(rows);
            }
        });
        // Stops a closed or interrupted session from reporting the tile as done.
        checkActive();
        reportRows.accept(size);
    }

    boolean hasTile(int tx, int tz) {
        return available.containsKey(key(tx, tz));
    }

    /**
     * Takes tile coordinates, unlike uncachedTiles, which takes block coordinates.
     */
    boolean hasMissingTile(int minX, int minZ, int maxX, int maxZ) {
        for (int tz = minZ; tz <= maxZ; tz++) {
            for (int tx = minX; tx <= maxX; tx++) {
                if (!hasTile(tx, tz)) {
                    return true;
                }
            }
        }
        return false;
    }

    long uncachedTiles(int minX, int minZ, int maxX, int maxZ) {
        int x0 = minX >> 8;
        int z0 = minZ >> 8;
        int x1 = maxX >> 8;
        int z1 = maxZ >> 8;
        long count = (x1 - x0 + 1L) * (z1 - z0 + 1L);
        // Under 16 tiles the disk index is not built and every tile counts as uncached.
        if (count < 16) {
            return count;
        }
        indexExistingTiles();
        return count - available.keySet().stream()
                .filter(position -> {
                    // Key decoding: the high 32 bits are tx and intValue restores the signed tz.
                    int x = (int) (position >>> 32);
                    int z = position.intValue();
                    return x >= x0 && x <= x1 && z >= z0 && z <= z1;
                })
                .count();
    }

    boolean hasAnyTile(int minX, int minZ, int maxX, int maxZ) {
        // Scans the map when the tile rectangle has more cells than the map has entries, otherwise
        // probes each cell.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > available.size()) {
            return available.keySet().stream().anyMatch(pos -> {
                int tx = (int) (pos >> 32);
                int tz = (int) pos.longValue();
                return tx >= minX && tx <= maxX && tz >= minZ && tz <= maxZ;
            });
        }
        for (int tz = minZ; tz <= maxZ; tz++) {
            for (int tx = minX; tx <= maxX; tx++) {
                if (hasTile(tx, tz)) {
                    return true;
                }
            }
        }
        return false;
    }

    long coverageVersion() {
        return coverageVersion.get();
    }

    /**
     * Highest revision among the tiles in the tile rectangle, 0 if none or only indexed ones; a
     * memory-only store reports the global version instead.
     */
    synchronized long cachedRevision(int minX, int minZ, int maxX, int maxZ) {
        if (directory == null) {
            return coverageVersion.get();
        }
        long revision = 0L;
        for (int tz = minZ; tz <= maxZ; tz++) {
            for (int tx = minX; tx <= maxX; tx++) {
                revision = Math.max(revision, available.getOrDefault(key(tx, tz), 0L));
            }
        }
        return revision;
    }

    /**
     * Runs once per store; if the scan throws, indexed stays false and the next call scans again.
     */
    synchronized void indexExistingTiles() {
        if (indexed) {
            return;
        }
        checkActive();
        if (directory != null && Files.isDirectory(directory)) {
            try (var files = Files.find(directory, 2, (path, attrs) -> attrs.isRegularFile()
                    && path.getFileName().toString().endsWith(".rwt"))) {
                files.forEach(path -> {
                    String name = path.getFileName().toString();
                    try {
                        // Expects "<tx>/<tz>.rwt" at depth 2; names that are not integers are
                        // skipped.
                        int tx = Integer.parseInt(path.getParent().getFileName().toString());
                        int tz = Integer.parseInt(name.substring(0, name.length() - 4));
                        // putIfAbsent with 0 keeps revisions already given to tiles produced in
                        // this session.
                        available.putIfAbsent(key(tx, tz), 0L);
                    } catch (NumberFormatException ignored) {
                    }
                });
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        indexed = true;
        coverageVersion.incrementAndGet();
    }

    private static long key(int tx, int tz) {
        // tz is widened unsigned so a negative tz does not fill the tx bits, e.g. key(1, -1) is
        // 0x00000001_FFFFFFFF.
        return ((long) tx << 32) | Integer.toUnsignedLong(tz);
    }

    /**
     * Returns a tile from memory or disk without generating one, or null when there is no
     * directory or the file cannot be read.
     */
    PredictedTile readExisting(int tx, int tz) {
        long key = key(tx, tz);
        Long indexedRevision;
        synchronized (this) {
            checkActive();
            PredictedTile cached = memory.get(key);
            if (cached != null) {
                return cached;
            }
            // Captured before the file read so a failed read only drops the entry if its revision
            // is unchanged and no computation for it is pending.
            indexedRevision = available.get(key);
        }
        if (directory == null) {
            return null;
        }
        Path file = directory.resolve(Integer.toString(tx)).resolve(tz + ".rwt");
        try {
            PredictedTile value = PredictedTile.load(file, fingerprint, tx, tz, biomeCount);
            synchronized (this) {
                checkActive();
                memory.putIfAbsent(key, value);
                markAvailable(key);
                if (memory.size() > 32) {
                    memory.remove(memory.keySet().iterator().next());
                }
            }
            return value;
        } catch (IOException unreadable) {
            synchronized (this) {
                if (indexedRevision != null && !pending.containsKey(key)
                        && available.remove(key, indexedRevision)) {
                    coverageVersion.incrementAndGet();
                }
            }
            return null;
        }
    }

    PredictedTile tile(int tx, int tz) {
        return tile(tx, tz, rows -> {
        });
    }

    /**
     * Loops because a waiter whose owner was interrupted gets a CancellationException; if this
     * session is still active it retries and may become the owner itself.
     */
    private PredictedTile tile(int tx, int tz, IntConsumer completedRows) {
        long key = key(tx, tz);
        while (true) {
            CompletableFuture<PredictedTile> future;
            boolean owner;
            synchronized (this) {
                checkActive();
                PredictedTile cached = memory.get(key);
                if (cached != null) {
                    return cached;
                }
                future = pending.get(key);
                owner = future == null;
                if (owner) {
                    future = new CompletableFuture<>();
                    pending.put(key, future);
                }
            }
            if (owner) {
                return completeTile(tx, tz, completedRows, key, future);
            }
            try {
                return future.get();
            } catch (CancellationException cancelled) {
                checkActive();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Terrain prediction interrupted");
            } catch (ExecutionException failure) {
                // The owner's failure is rethrown unwrapped from ExecutionException.
                throw new CompletionException(failure.getCause());
            }
        }
    }

    private PredictedTile completeTile(int tx, int tz, IntConsumer completedRows,
                                      long key, CompletableFuture<PredictedTile> future) {
        try {
            permits.acquire();
            try {
                checkActive();
                var result = loadOrPredict(tx, tz, completedRows);
                synchronized (this) {
                    checkActive();
                    // The tile is stored and marked available before the future completes, so
                    // waiters and later callers see the same state.
                    memory.put(key, result);
                    markAvailable(key);
                    // A memory-only store never evicts, because memory is its only copy.
                    if (directory != null && memory.size() > 32) {
                        memory.remove(memory.keySet().iterator().next());
                    }
                }
                future.complete(result);
                return result;
            } finally {
                permits.release();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            var cancelled = new CancellationException("Terrain prediction interrupted");
            failTile(key, future, cancelled);
            throw cancelled;
        } catch (RuntimeException | Error failure) {
            failTile(key, future, failure);
            throw failure;
        } finally {
            synchronized (this) {
                // Removes only this attempt's future, leaving any newer one for the same key.
                pending.remove(key, future);
            }
        }
    }

    private synchronized void failTile(long key, CompletableFuture<PredictedTile> future,
                                       Throwable failure) {
        pending.remove(key, future);
        future.completeExceptionally(failure);
    }

    private PredictedTile loadOrPredict(int tx, int tz, IntConsumer completedRows) {
        if (directory == null) {
            return predict(tx, tz, completedRows);
        }
        // A missing file means generate; any other read error on a readable regular file is
        // treated as a corrupt tile that is dropped from available and regenerated over.
        Path file = directory.resolve(Integer.toString(tx)).resolve(tz + ".rwt");
        try {
            return PredictedTile.load(file, fingerprint, tx, tz, biomeCount);
        } catch (NoSuchFileException missing) {
        } catch (IOException invalid) {
            if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
                throw new UncheckedIOException(invalid);
            }
            synchronized (this) {
                if (available.remove(key(tx, tz)) != null) {
                    coverageVersion.incrementAndGet();
                }
            }
            LoggerFactory.getLogger("roadweaver")
                    .warn("重新生成损坏的预测瓦片 {}", file, invalid);
        }
        PredictedTile result = predict(tx, tz, completedRows);
        // For a temporary store the save holds the lock that close() also holds, so the directory
        // cannot be deleted mid-write.
        if (temporary) {
            synchronized (this) {
                save(result, file, tx, tz);
            }
        } else {
            save(result, file, tx, tz);
        }
        return result;
    }

    private void save(PredictedTile result, Path file, int tx, int tz) {
        // A closed or interrupted session writes nothing.
        checkActive();
        try {
            result.save(file, fingerprint, tx, tz);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * Called under the lock. A fresh revision is given only to unknown or index-only tiles, so
     * reloading an evicted tile leaves coverageVersion unchanged.
     */
    private void markAvailable(long key) {
        Long revision = available.get(key);
        if (revision == null || revision == 0L) {
            available.put(key, coverageVersion.incrementAndGet());
        }
    }

    private PredictedTile predict(int tx, int tz, IntConsumer completedRows) {
        // Checks for close or interrupt on every row callback, so generation aborts mid-tile.
        return generator.predict(tx, tz, rows -> {
            checkActive();
            completedRows.accept(rows);
        });
    }

    private void checkActive() {
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Terrain prediction session closed");
        }
    }

    @Override
    public synchronized void close() {
        // Set first so work running elsewhere fails at its next checkActive.
        closed = true;
        jobs.shutdownNow();
        memory.clear();
        // Cancelled futures wake waiters in tile(), whose checkActive then throws.
        for (CompletableFuture<PredictedTile> task : pending.values()) {
            task.cancel(false);
        }
        if (temporary && directory != null) {
            try (var paths = Files.walk(directory)) {
                // Reverse path order deletes files before their parent directories; failures are
                // only logged.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException exception) {
                LoggerFactory.getLogger("roadweaver")
                        .debug("无法清理种子瓦片会话目录 {}", directory, exception);
            }
        }
    }
}
