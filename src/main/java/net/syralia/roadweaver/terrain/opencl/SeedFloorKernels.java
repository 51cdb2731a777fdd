/*
 * Builds OpenCL source that finds, for each block column, the height just above its highest block
 * of positive density. The constructor walks the density tree once with point. It turns the tree
 * into a C expression over the primary lattice value pv and the secondary lattice values cv.s0 to
 * cv.s3, and records each distinct secondary lattice in order of first use. source then places
 * those lattices' inputs in the cave kernel. On the device, heads finds each column's highest
 * primary layer at or above the tolerance, cave evaluates the secondary inputs at three 8-block
 * levels around it, and floors interpolates both lattices downward until a layer settles the
 * column.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

final class SeedFloorKernels {
    /**
     * Number of 8-block cave levels kept per column; the cave kernel's slot index and
     * rw_cave_corner's bound both rely on it, so a level outside them reads as NaN.
     */
    static final int RETAINED_LEVELS = 3;
    /**
     * Capped at four because the secondary values are carried as the components of a single
     * float4.
     */
    private static final int MAX_SECONDARY = 4;
    private final InterpolatedFunction primary;
    private final List<InterpolatedFunction> secondary = new ArrayList<>();
    /**
     * C expression for the root built by point; it reads pv and cv and is pasted into the floors
     * kernel as the per-block density.
     */
    private final String expression;

    SeedFloorKernels(DensityFunction root, InterpolatedFunction primary) {
        this.primary = primary;
        // The floors kernel assumes 4-block cells: it takes x&3 and z&3 as the position inside a
        // cell and steps by a quarter per block in y, so any other lattice shape is rejected.
        if (primary.cellSizeXz() != 4 || primary.cellSizeY() != 4) {
            throw new UnsupportedOperationException("Seed floors require a 4×4 primary lattice");
        }
        // point fills secondary as a side effect, so the emptiness check must run after it.
        expression = point(root);
        if (secondary.isEmpty()) {
            throw new UnsupportedOperationException("Seed floors require another interpolation lattice");
        }
    }

    /**
     * Fills the kernel template. compile turns each secondary lattice's input into the name of a
     * device function, which is called with (x,y,z,rwP,rwO). seedParameters is appended to the
     * cave kernel's argument list. tolerance becomes RW_NEGATIVE_CORNER, the value below which a
     * density counts as plainly negative and is used without evaluating the expression.
     */
    String source(
            java.util.function.Function<DensityFunction, String> compile,
            String seedParameters,
            float tolerance) {
        // Unused components stay 0.0f, so with two secondary lattices the cave kernel stores
        // (f0(...), f1(...), 0, 0).
        var corners = new ArrayList<>(List.of("0.0f", "0.0f", "0.0f", "0.0f"));
        for (int i = 0; i < secondary.size(); i++) {
            corners.set(i, compile.apply(secondary.get(i).input()) + "(x,y,z,rwP,rwO)");
        }
        // In the template, %% yields a literal %. cave maps the highest head among a column's 3×3
        // neighbours to an 8-block level. With g[1] = -64 and top = 10, (-64+40+3)>>3 is -3, and
        // plus one gives -2. Slots 0 to 2 then hold levels -2, -3 and -4, at y = -16, -24 and -32,
        // which bracket that layer's blocks -24 to -21. floors scans layers downward from the
        // highest head and stops at the first layer with a positive block. It yields
        // RW_MISSING_FLOOR when a plane is non-finite, or when a block lies within 2^-21 of zero
        // with no positive block above it in that layer.
        return """
                #define RW_MISSING_FLOOR (-2147483648.0f)
                #define RW_NEGATIVE_CORNER %1$s
                #define RW_CAVE_LEVELS %2$d
                __kernel void heads(__global const int *g, __global const float *v, __global int *out) {
                  int p = get_global_id(0), stride = g[3]*g[8];
                  int y = g[4]-1;
                  while (y >= 0 && v[y*stride+p] < RW_NEGATIVE_CORNER) y--;
                  out[p] = y;
                }
                __kernel void cave(__global const int *g, __global int *heads,
                                   __global float4 *out%3$s) {
                  int i = get_global_id(0), w = g[3], d = g[8], stride = w*d;
                  int p = i%%stride, slot = i/stride, column = p%%w, row = p/w;
                  int top = -1;
                  for (int z = max(0,row-1); z <= min(d-1,row+1); z++)
                    for (int x = max(0,column-1); x <= min(w-1,column+1); x++)
                      top = max(top,heads[z*w+x]);
                  int high = ((g[1]+top*4+3) >> 3) + 1;
                  if (slot == 0) heads[stride+p] = high;
                  int x = g[0]+4*column, y = 8*(high-slot), z = g[2]+4*row;
                  out[i] = top < 0 ? (float4)(NAN) : (float4)(%4$s);
                }
                float4 rw_cave_corner(__global const float4 *v, __global const int *heads,
                                      int p, int y, int stride) {
                  int slot = heads[stride+p]-y;
                  return slot < 0 || slot >= RW_CAVE_LEVELS ? (float4)(NAN) : v[slot*stride+p];
                }
                float4 rw_cave_plane(__global const float4 *v, __global const int *heads,
                                     int p, int y, int w, int stride, float tx, float tz) {
                  float4 a = rw_cave_corner(v,heads,p,y,stride);
                  float4 b = rw_cave_corner(v,heads,p+w,y,stride);
                  float4 c = rw_cave_corner(v,heads,p+1,y,stride);
                  float4 d = rw_cave_corner(v,heads,p+w+1,y,stride);
                  float4 left = a+tz*(b-a), right = c+tz*(d-c);
                  return left+tx*(right-left);
                }
                float rw_main_plane(__global const float *v, int p, int w, float tx, float tz) {
                  float4 a = (float4)(v[p],v[p+w],v[p+1],v[p+w+1]);
                  if (!all(isfinite(a)) || any(fabs(a) <= -RW_NEGATIVE_CORNER)) return NAN;
                  return rw_lerp(tx,rw_lerp(tz,a.x,a.y),rw_lerp(tz,a.z,a.w));
                }
                float rw_range(float v, float lo, float hi, float selected, float other) {
                  if (!isfinite(v) || min(fabs(v-lo),fabs(v-hi)) <= 0x1p-21f) return NAN;
                  return v >= lo && v < hi ? selected : other;
                }
                float rw_squeeze(float v) {
                  float a = rw_clamp(v,-1.0f,1.0f);
                  return a/2.0f-rw_div(a*a*a,24.0f);
                }
                __kernel void floors(__global const int *g, __global const int *heads,
                                     __global const float4 *cave, __global float *v) {
                  int i = get_global_id(0), w = g[3], stride = w*g[8];
                  int x = g[9]+i%%g[11], z = g[10]+i/g[11];
                  int p = ((z-g[2])>>2)*w+((x-g[0])>>2);
                  float tx = (float)(x&3)*0.25f, tz = (float)(z&3)*0.25f;
                  int top = max(max(heads[p],heads[p+1]),max(heads[p+w],heads[p+w+1]));
                  float floor = RW_MISSING_FLOOR;
                  for (int layer = min(top,g[4]-2); layer >= 0; layer--) {
                    int lo = layer*stride+p, hi = lo+stride, y = g[1]+layer*4;
                    if (y >= g[13]) continue;
                    float4 low = (float4)(v[lo],v[lo+1],v[lo+w],v[lo+w+1]);
                    float4 high = (float4)(v[hi],v[hi+1],v[hi+w],v[hi+w+1]);
                    if (all(low < RW_NEGATIVE_CORNER) && all(high < RW_NEGATIVE_CORNER)) continue;
                    float a = rw_main_plane(v,lo,w,tx,tz), b = rw_main_plane(v,hi,w,tx,tz);
                    if (!isfinite(a) || !isfinite(b)) break;
                    if (a < RW_NEGATIVE_CORNER && b < RW_NEGATIVE_CORNER) continue;
                    int cy = y >> 3;
                    float4 c = rw_cave_plane(cave,heads,p,cy,w,stride,tx,tz);
                    float4 d = rw_cave_plane(cave,heads,p,cy+1,w,stride,tx,tz);
                    if (!all(isfinite(c)) || !all(isfinite(d))) break;
                    float step = (b-a)*0.25f;
                    float4 cstep = (d-c)*0.125f;
                    int start = max(0,g[12]-y), end = min(4,g[13]-y);
                    float pv = a+step*(float)start;
                    int caveOffset = y&7, caveStart = max(0,g[12]-(y-caveOffset));
                    float4 cv = c+cstep*(float)caveStart;
                    for (int j = caveStart; j < caveOffset+start; j++) cv += cstep;
                    int unclear = 0;
                    for (int j = start; j < end; j++, pv += step, cv += cstep) {
                      float density = pv < RW_NEGATIVE_CORNER ? pv : %5$s;
                      if (!isfinite(density) || fabs(density) <= 0x1p-21f) {
                        unclear = 1;
                        floor = RW_MISSING_FLOOR;
                      } else if (density > 0.0f) {
                        unclear = 0;
                        floor = (float)(y+j+1);
                      }
                    }
                    if (unclear || floor != RW_MISSING_FLOOR) break;
                  }
                  v[stride*g[4]+i] = floor;
                }
                """
                .formatted(literal(tolerance), RETAINED_LEVELS, seedParameters,
                        String.join(",", corners), expression);
    }

    /**
     * Recursively emits the C expression for one node. Every node other than the primary must have
     * a finite range. Any node kind not listed, including other unary types, throws
     * UnsupportedOperationException. A subtree reached twice is emitted twice.
     */
    private String point(DensityFunction node) {
        // Identity check: the primary lattice becomes the per-block interpolated value pv instead
        // of being expanded.
        if (node == primary) return "pv";
        if (!java.lang.Float.isFinite(node.range().min())
                || !java.lang.Float.isFinite(node.range().max())) throw unsupported(node);
        return switch (node) {
            case DensityFunctions.HolderHolder holder ->
                    point(holder.function().value());
            case CacheFunction cache -> point(cache.input());
            case ConstantFunction constant -> literal(constant.value());
            // A secondary lattice is not expanded; it becomes one component of the interpolated
            // cave value cv.
            case InterpolatedFunction grid -> secondaryCorner(grid);
            // rw_range yields NaN when its input is within 2^-21 of either bound, and floors
            // treats that as an unclear block.
            case RangeChoiceFunction choice ->
                    "rw_range(" + point(choice.input()) + ","
                            + literal(choice.minInclusive()) + ","
                            + literal(choice.maxExclusive()) + ","
                            + point(choice.whenInRange()) + ","
                            + point(choice.whenOutOfRange()) + ")";
            case UnaryFunction unary when unary.type() == UnaryFunction.Type.ABS ->
                    "fabs(" + point(unary.input()) + ")";
            case UnaryFunction unary when unary.type() == UnaryFunction.Type.SQUEEZE ->
                    "rw_squeeze(" + point(unary.input()) + ")";
            case ClampFunction clamp ->
                    "rw_clamp(" + point(clamp.input()) + "," + literal(clamp.min())
                            + "," + literal(clamp.max()) + ")";
            case BinaryFunction binary -> binary(binary);
            default -> throw unsupported(node);
        };
    }

    /**
     * Reuses the index of an equal lattice already recorded, so a lattice used twice takes one
     * component. For example, first A gives cv.s0, then B gives cv.s1, and A again gives cv.s0. A
     * fifth distinct lattice is rejected.
     */
    private String secondaryCorner(InterpolatedFunction grid) {
        if (grid.cellSizeXz() != 4 || grid.cellSizeY() != 8) throw unsupported(grid);
        int index = secondary.indexOf(grid);
        if (index < 0) {
            index = secondary.size();
            if (index == MAX_SECONDARY) throw unsupported(grid);
            secondary.add(grid);
        }
        return "cv.s" + index;
    }

    /**
     * Division is rejected; the other operators map to infix C operators or to the rw_min and
     * rw_max helpers.
     */
    private String binary(BinaryFunction binary) {
        String a = point(binary.left()), b = point(binary.right());
        return switch (binary.type()) {
            case ADD -> "(" + a + " + " + b + ")";
            case SUB -> "(" + a + " - " + b + ")";
            case MUL -> "(" + a + "*" + b + ")";
            case MIN -> "rw_min(" + a + "," + b + ")";
            case MAX -> "rw_max(" + a + "," + b + ")";
            case DIV -> throw unsupported(binary);
        };
    }

    /**
     * Hex float text keeps the exact float bits, so the device constant equals the Java value
     * without decimal rounding. Non-finite values are rejected because toHexString gives words
     * such as Infinity for them, not C literals.
     */
    private static String literal(float value) {
        if (!java.lang.Float.isFinite(value)) {
            throw new UnsupportedOperationException("Nonfinite seed floor constant");
        }
        return java.lang.Float.toHexString(value) + "f";
    }

    /**
     * Returns the exception rather than throwing it, so that switch arms can write throw
     * unsupported(node); the message names the node's class.
     */
    private static UnsupportedOperationException unsupported(DensityFunction node) {
        return new UnsupportedOperationException("Unsupported seed floor node: "
                + node.getClass());
    }
}
