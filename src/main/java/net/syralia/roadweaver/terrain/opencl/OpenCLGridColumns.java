/*
 * Iterates over column indices of a width by height request grid, where index = z * width + x,
 * grouping them by 16-block world chunk rather than by row. nextInt walks x, then z, inside one
 * chunk before moving to the next chunk along x, and then to the next band of chunks along z.
 * minX/minZ and endX/endZ bound the current chunk, and x/z mark the next column.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

import net.syralia.roadweaver.terrain.accurate.AccurateHeightGridRequest;

final class OpenCLGridColumns implements PrimitiveIterator.OfInt {
    private final AccurateHeightGridRequest request;
    private int minX;
    private int minZ;
    private int endX;
    private int endZ;
    private int x;
    private int z;

    OpenCLGridColumns(AccurateHeightGridRequest request) {
        this.request = request;
        this.endX = chunkEnd(
            request.minX(),
            0,
            request.width()
        );
        this.endZ = chunkEnd(
            request.minZ(),
            0,
            request.height()
        );
    }

    @Override
    public boolean hasNext() {
        return minZ < request.height();
    }

    @Override
    public int nextInt() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int index = z * request.width() + x;
        // With width 5, height 2, minX 5, minZ 0 and step 4, the indices come out as 0,1,2,5,6,7,
        // then 3,4,8,9.
        if (++x == endX) {
            x = minX;
            if (++z == endZ) {
                minX = endX;
                if (minX == request.width()) {
                    minX = 0;
                    minZ = endZ;
                    if (hasNext()) {
                        endZ = chunkEnd(request.minZ(), minZ, request.height());
                    }
                }
                if (hasNext()) {
                    endX = chunkEnd(request.minX(), minX, request.width());
                }
                x = minX;
                z = minZ;
            }
        }
        return index;
    }

    private int chunkEnd(int minimum, int from, int size) {
        int block = Math.addExact(minimum, Math.multiplyExact(from, request.step()));
        // Counts the columns left before the next multiple of 16. For minimum 5 and step 4, block
        // 5 gives (15-5)/4+1 = 3 (blocks 5, 9, 13), and floorMod keeps this right for negative
        // blocks.
        int columns = (15 - Math.floorMod(block, 16)) / request.step() + 1;
        return from + Math.min(columns, size - from);
    }
}
