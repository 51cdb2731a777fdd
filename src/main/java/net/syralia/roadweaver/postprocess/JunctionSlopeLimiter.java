/*
 * Limits how fast integer centerline heights may change, capping each single step and each span of
 * two segments, while fixed points keep their heights. Bounds from the nearest fixed point on each
 * side are built first, each free point is then pulled into its bounds or interpolated when they
 * conflict, and a forward and a backward pass finally clamp each point against its already
 * adjusted neighbours one and two positions away.
 */
package net.syralia.roadweaver.postprocess;

import java.util.Arrays;

/**
 * 相邻连接交汇处高差约束：在中线层对高度变化做硬上限。
 */
public final class JunctionSlopeLimiter {
    private JunctionSlopeLimiter() {
    }

    /**
     * @param heights        中线下落后的目标整数 y（原地修改；{@code fixed} 的条目保持不变）
     * @param fixed          各点是否定高（不可改动）
     * @param stepPerTwoSegs 每 2 段中线的最大爬升
     */
    public static void limit(int[] heights, boolean[] fixed, int stepPerTwoSegs) {
        int n = heights.length;
        // Fewer than two points or a negative limit leaves heights unchanged; fixed must be at
        // least as long as heights.
        if (n < 2 || stepPerTwoSegs < 0) {
            return;
        }
        // 单段上限：stepPerTwoSegs 的一半，向上取整
        int perSeg = (stepPerTwoSegs + 1) / 2;

        // 双向上下界：距最近定点 d 个点处允许 ceil(d/2)×stepPerTwoSegs 的偏差
        int[] lower = new int[n];
        int[] upper = new int[n];
        Arrays.fill(lower, Integer.MIN_VALUE);
        Arrays.fill(upper, Integer.MAX_VALUE);
        // -1 means no fixed point has been seen yet, so points before the first fixed point get no
        // bound from this pass.
        int anchor = -1;
        for (int i = 0; i < n; i++) {
            if (fixed[i]) {
                anchor = i;
            }
            if (anchor >= 0) {
                bound(lower, upper, i, heights[anchor], i - anchor, stepPerTwoSegs);
            }
        }
        anchor = -1;
        for (int i = n - 1; i >= 0; i--) {
            if (fixed[i]) {
                anchor = i;
            }
            if (anchor >= 0) {
                bound(lower, upper, i, heights[anchor], anchor - i, stepPerTwoSegs);
            }
        }
        // 逐点落入可行区间；上下界矛盾（两侧定点高差过大）→ 在两侧定点间线性插值
        for (int i = 0; i < n; i++) {
            if (fixed[i]) {
                continue;
            }
            // Lower can only exceed upper when the bounds from two different fixed points cannot
            // both be met.
            if (lower[i] > upper[i]) {
                heights[i] = interpolate(heights, fixed, i);
            } else {
                heights[i] = clamp(heights[i], lower[i], upper[i]);
            }
        }
        // 局部约束：相邻 ±perSeg、隔点 ±stepPerTwoSegs，正反各原地扫描一遍。
        for (int i = 1; i < n; i++) {
            if (fixed[i]) {
                continue;
            }
            heights[i] = clamp(heights[i], heights[i - 1] - perSeg, heights[i - 1] + perSeg);
            if (i >= 2) {
                heights[i] = clamp(heights[i], heights[i - 2] - stepPerTwoSegs, heights[i - 2] + stepPerTwoSegs);
            }
        }
        // The backward pass applies the same limits against right-hand neighbours, so a constraint
        // coming from a fixed point on the right is also enforced.
        for (int i = n - 2; i >= 0; i--) {
            if (fixed[i]) {
                continue;
            }
            heights[i] = clamp(heights[i], heights[i + 1] - perSeg, heights[i + 1] + perSeg);
            if (i + 2 < n) {
                heights[i] = clamp(heights[i], heights[i + 2] - stepPerTwoSegs, heights[i + 2] + stepPerTwoSegs);
            }
        }
    }

    private static void bound(int[] lower, int[] upper, int i, int anchorY, int distance, int stepPerTwoSegs) {
        // 距离的一半向上取整，乘以每 2 段允许的变化
        int allow = ((distance + 1) / 2) * stepPerTwoSegs;
        lower[i] = Math.max(lower[i], anchorY - allow);
        upper[i] = Math.min(upper[i], anchorY + allow);
    }

    /**
     * Finds the nearest fixed point on each side and copies its height when only one exists;
     * otherwise rounds linearly, e.g. left=2 at y=10, right=6 at y=20, i=3 gives t=0.25 and 12.5,
     * which rounds to 13.
     */
    private static int interpolate(int[] heights, boolean[] fixed, int i) {
        int left = i;
        while (left >= 0 && !fixed[left]) {
            left--;
        }
        int right = i;
        while (right < heights.length && !fixed[right]) {
            right++;
        }
        if (left < 0) {
            return heights[right];
        }
        if (right >= heights.length) {
            return heights[left];
        }
        double t = (double) (i - left) / (right - left);
        return (int) Math.round(heights[left] + (heights[right] - heights[left]) * t);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
