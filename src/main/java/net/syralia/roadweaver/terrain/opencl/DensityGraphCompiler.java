/*
 * Translates a density-function graph into OpenCL C source: each node becomes a small float
 * function, memoized by object identity and appended to one source buffer after the functions it
 * calls, and the roots are then wrapped in __kernel entry points. Plain compiles bake each noise's
 * permutation table and offsets into the source as constants. Seed-grid compiles pass them in
 * packed buffers returned with the source, use exact-rounding helpers, and refuse nodes they
 * cannot reproduce. Partitioned compiles move y-independent subgraphs into a per-column kernel
 * whose results the per-sample kernel reads back. They can also prepend an interval bound so
 * samples proven below a tolerance skip full evaluation.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.DistanceToPointFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.EndIslandFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.ShiftNoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.SimpleDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BlendDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.FindTopSurfaceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.IntervalSelectFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.PowFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RoundFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SliceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NoiseStack;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.level.levelgen.synth.SmearedPerlinNoise;

final class DensityGraphCompiler {
    /**
     * Bytes in one noise permutation table; appendSeed packs exactly this many bytes from each
     * table.
     */
    private static final int PERMUTATION_SIZE = 256;
    /**
     * Four permutation bytes pack into each uint word, so one table takes 256 / 4 = 64 words;
     * rw_seed_perm and appendSeed both depend on this layout.
     */
    private static final int WORDS_PER_PERMUTATION = 64;
    /**
     * Each seeded noise stores its x, y and z offsets as three consecutive doubles in the offsets
     * buffer.
     */
    private static final int OFFSETS_PER_NOISE = 3;

    /**
     * Appended to every generated signature in seed-grid mode: rwP holds packed permutation words
     * and rwO the noise offsets, both addressed through a noise's seed index.
     */
    private static final String SEED_PARAMETERS =
            ", __global const uint *rwP, __global const double *rwO";
    /**
     * Appended in partitioned mode: rwCols holds precomputed column values one row per column
     * function, rwColumn and rwStride select an entry, rwAxes holds per-axis lattice data and
     * rwGeometry the grid description.
     */
    private static final String COLUMN_PARAMETERS =
            ", __global const float *rwCols, int rwColumn, int rwStride, "
                    + "__global const float4 *rwAxes, __global const int *rwGeometry";
    /**
     * Device helpers emitted in every program. rw_mod is a floor modulo, so rw_mod(-1,4) is 3.
     * rw_mirror reflects odd tiles: for rw_mirror(5,4), r=1 falls in tile 1 and 3 is returned.
     * rw_wrap leaves moderate coordinates alone and subtracts the nearest multiple of 33554432
     * from large ones. rw_smooth is the fade 6t^5-15t^4+10t^3, and rw_p masks indices to 0..255.
     * rw_simplex hashes three corners into 12 gradients and scales their sum by 70. rw_perlin
     * blends eight corner gradient dots, taking its y fade from oy so a smeared ry can differ from
     * the fade input.
     */
    private static final String HELPERS = """
            int rw_mod(int a,int b){int r=a%b;return r!=0&&((r<0)!=(b<0))?r+b:r;}
            int rw_mirror(int a,int b){int r=rw_mod(a,b);int tile=(a-r)/b;return (tile&1)==0?r:b-r;}
            float rw_lerp(float t,float a,float b){return a+t*(b-a);}
            double rw_wrap(double x){return x>=-0x1.fffffffffffffp23&&x<0x1.fffffffffffffp23?x:x-floor(x/33554432.0+0.5)*33554432.0;}
            float rw_smooth(float t){return t*t*t*(t*(t*6.0f-15.0f)+10.0f);}
            __constant int rw_grad[48]={1,1,0,-1,1,0,1,-1,0,-1,-1,0,1,0,1,-1,0,1,1,0,-1,-1,0,-1,0,1,1,0,-1,1,0,1,-1,0,-1,-1,1,1,0,0,-1,1,-1,1,0,0,-1,-1};
            float rw_dot(int h,float x,float y,float z){int i=(h&15)*3;return (float)rw_grad[i]*x+(float)rw_grad[i+1]*y+(float)rw_grad[i+2]*z;}
            int rw_p(__constant uchar *p,int i){return p[i&255];}
            double rw_corner(int h,double x,double y){double t=0.5-x*x-y*y;if(t<0.0)return 0.0;t*=t;int i=h*3;return t*t*((double)rw_grad[i]*x+(double)rw_grad[i+1]*y+0.0);}
            float rw_simplex(__constant uchar *p,double x,double y){
                double f=(sqrt(3.0)-1.0)*0.5,g=(3.0-sqrt(3.0))/6.0,s=(x+y)*f;int i=(int)floor(x+s),j=(int)floor(y+s);double t=(double)(i+j)*g;
                double a=x-((double)i-t),b=y-((double)j-t);int dx=a>b?1:0,dy=a>b?0:1;
                int h0=rw_p(p,i+rw_p(p,j))%12,h1=rw_p(p,i+dx+rw_p(p,j+dy))%12,h2=rw_p(p,i+1+rw_p(p,j+1))%12;
                return (float)(70.0*(rw_corner(h0,a,b)+rw_corner(h1,a-(double)dx+g,b-(double)dy+g)+rw_corner(h2,a-1.0+2.0*g,b-1.0+2.0*g)));
            }
            // Keep the shared Perlin body out of hundreds of seeded call sites on Clang drivers.
            #if defined(__clang__)
            __attribute__((noinline))
            #endif
            float rw_perlin(__constant uchar *p,int x,int y,int z,float rx,float ry,float rz,float oy){
              int x0=rw_p(p,x),x1=rw_p(p,x+1),a=rw_p(p,x0+y),b=rw_p(p,x0+y+1),c=rw_p(p,x1+y),d=rw_p(p,x1+y+1);
              float ax=rw_smooth(rx),ay=rw_smooth(oy),az=rw_smooth(rz);
              return rw_lerp(az,rw_lerp(ay,rw_lerp(ax,rw_dot(rw_p(p,a+z),rx,ry,rz),rw_dot(rw_p(p,c+z),rx-1.0f,ry,rz)),rw_lerp(ax,rw_dot(rw_p(p,b+z),rx,ry-1.0f,rz),rw_dot(rw_p(p,d+z),rx-1.0f,ry-1.0f,rz))),rw_lerp(ay,rw_lerp(ax,rw_dot(rw_p(p,a+z+1),rx,ry,rz-1.0f),rw_dot(rw_p(p,c+z+1),rx-1.0f,ry,rz-1.0f)),rw_lerp(ax,rw_dot(rw_p(p,b+z+1),rx,ry-1.0f,rz-1.0f),rw_dot(rw_p(p,d+z+1),rx-1.0f,ry-1.0f,rz-1.0f))));
            }
            """;
    /**
     * Emitted only for seed grids. rw_div divides in double and rounds once to float. rw_min and
     * rw_max return a NaN operand and order signed zeros: rw_min ORs the bits of -0 and +0 into
     * -0, and rw_max ANDs them into +0. The interval_* functions work on float2 (lo,hi).
     * interval_valid widens a NaN or inverted pair to the whole line, interval_sub pairs a.x with
     * b.y, and interval_div gives the whole line unless the divisor lies strictly on one side of
     * zero. rw_seed_perm reads byte i&3 of word (i&255)>>2, so index 5 is bits 8..15 of word 1.
     */
    private static final String SEED_HELPERS = """
            float rw_div(float x,float y) { return (float)((double)x/(double)y); }
            float rw_min(float a,float b) {
              if (isnan(a)) return a;
              if (isnan(b)) return b;
              if (a == b && a == 0.0f) return as_float(as_uint(a) | as_uint(b));
              return a < b ? a : b;
            }
            float rw_max(float a,float b) {
              if (isnan(a)) return a;
              if (isnan(b)) return b;
              if (a == b && a == 0.0f) return as_float(as_uint(a) & as_uint(b));
              return a > b ? a : b;
            }
            float rw_clamp(float a,float lo,float hi) { return rw_min(rw_max(a,lo),hi); }
            float2 interval_valid(float2 v) {
              return any(isnan(v)) || v.x > v.y ? (float2)(-INFINITY,INFINITY) : v;
            }
            float2 interval_add(float2 a,float2 b) { return interval_valid(a+b); }
            float2 interval_sub(float2 a,float2 b) { return interval_valid(a-b.yx); }
            float2 interval_min(float2 a,float2 b) {
              return interval_valid((float2)(rw_min(a.x,b.x),rw_min(a.y,b.y)));
            }
            float2 interval_max(float2 a,float2 b) {
              return interval_valid((float2)(rw_max(a.x,b.x),rw_max(a.y,b.y)));
            }
            float2 interval_clamp(float2 a,float lo,float hi) {
              return interval_valid((float2)(rw_clamp(a.x,lo,hi),rw_clamp(a.y,lo,hi)));
            }
            float2 interval_union(float2 a,float2 b) {
              return interval_valid((float2)(rw_min(a.x,b.x),rw_max(a.y,b.y)));
            }
            float2 interval_mul(float2 a,float2 b) {
              if (!all(isfinite(a)) || !all(isfinite(b))) return (float2)(-INFINITY,INFINITY);
              float2 lo=a.x*b, hi=a.y*b;
              return (float2)(fmin(fmin(lo.x,lo.y),fmin(hi.x,hi.y)),
                              fmax(fmax(lo.x,lo.y),fmax(hi.x,hi.y)));
            }
            float2 interval_div(float2 a,float2 b) {
              if (!(b.x>0 || b.y<0) || !all(isfinite(a)) || !all(isfinite(b)))
                return (float2)(-INFINITY,INFINITY);
              float2 lo=(float2)(rw_div(a.x,b.x),rw_div(a.x,b.y));
              float2 hi=(float2)(rw_div(a.y,b.x),rw_div(a.y,b.y));
              return (float2)(fmin(fmin(lo.x,lo.y),fmin(hi.x,hi.y)),
                              fmax(fmax(lo.x,lo.y),fmax(hi.x,hi.y)));
            }
            int rw_seed_perm(__global const uint *p,int i) {
              return (p[(i & 255) >> 2] >> ((i & 3) * 8)) & 255;
            }
            #if defined(__clang__)
            __attribute__((noinline))
            #endif
            float rw_seed_perlin(__global const uint *p, int x, int y, int z,
                                 float rx, float ry, float rz, float oy) {
              int x0 = rw_seed_perm(p,x), x1 = rw_seed_perm(p,x+1);
              int a = rw_seed_perm(p,x0+y), b = rw_seed_perm(p,x0+y+1);
              int c = rw_seed_perm(p,x1+y), d = rw_seed_perm(p,x1+y+1);
              float ax = rw_smooth(rx), ay = rw_smooth(oy), az = rw_smooth(rz);
              float rx1 = rx-1.0f, ry1 = ry-1.0f, rz1 = rz-1.0f;
              float a0 = rw_lerp(ax, rw_dot(rw_seed_perm(p,a+z),rx,ry,rz),
                                     rw_dot(rw_seed_perm(p,c+z),rx1,ry,rz));
              float b0 = rw_lerp(ax, rw_dot(rw_seed_perm(p,b+z),rx,ry1,rz),
                                     rw_dot(rw_seed_perm(p,d+z),rx1,ry1,rz));
              float a1 = rw_lerp(ax, rw_dot(rw_seed_perm(p,a+z+1),rx,ry,rz1),
                                     rw_dot(rw_seed_perm(p,c+z+1),rx1,ry,rz1));
              float b1 = rw_lerp(ax, rw_dot(rw_seed_perm(p,b+z+1),rx,ry1,rz1),
                                     rw_dot(rw_seed_perm(p,d+z+1),rx1,ry1,rz1));
              return rw_lerp(az, rw_lerp(ay,a0,b0), rw_lerp(ay,a1,b1));
            }
            """;
    /**
     * Emitted only when blended noise reuses per-axis lattice data. For one grid coordinate on one
     * axis, rw_axis_parameter does what a Perlin noise body does per sample: scale, wrap, add that
     * axis's offset, split into lattice and fraction, and apply the smear on y. It packs lattice
     * bits, displacement and raw fraction into a float4. rw_axis_perlin reads x, y and z entries
     * from three rows pitch apart and passes the y row's raw fraction as oy, as the per-sample
     * path does.
     */
    private static final String SEED_AXIS_HELPERS = """
            float4 rw_axis_parameter(int block, int axis, double horizontal, double vertical,
                                     double frequency, double smear, __global const double *offsets) {
              double coord = (double)block * (axis == 1 ? vertical : horizontal) * frequency;
              double position = rw_wrap(coord) + offsets[axis];
              int lattice = (int)floor(position);
              double relative = position-lattice;
              float fraction = (float)relative;
              float displacement = fraction;
              if (axis == 1) {
                double limit = coord >= 0.0 && coord < relative ? coord : relative;
                displacement = (float)(relative - floor(limit/smear + 0x1.ad7f2ap-24) * smear);
              }
              return (float4)(as_float(lattice),displacement,fraction,0.0f);
            }
            #if defined(__clang__)
            __attribute__((noinline))
            #endif
            float rw_axis_perlin(__global const uint *p, __global const float4 *grid,
                                 int pitch, int x, int y, int z) {
              float4 a = grid[x], b = grid[pitch+y], c = grid[2*pitch+z];
              return rw_seed_perlin(p,as_int(a.x),as_int(b.x),as_int(c.x),a.y,b.y,c.y,b.z);
            }
            """;

    /**
     * Supplies the seeded samplers from which noise tables, offsets and constant values are read.
     */
    private final RandomState state;
    /**
     * Identity-keyed memo from nodes, noises, splines and samplers to generated function names, so
     * equal but distinct objects each get their own function; compilePartitioned clears it before
     * recompiling columns.
     */
    private final IdentityHashMap<Object, String> names = new IdentityHashMap<>();
    /**
     * Function definitions in emission order; a body is built by compiling its children first, so
     * every definition follows the functions it calls and no forward declarations are needed.
     */
    private final StringBuilder source = new StringBuilder();
    /**
     * Memo of interval-bound function names; unlike names it is never cleared.
     */
    private final IdentityHashMap<DensityFunction, String> bounds = new IdentityHashMap<>();
    /**
     * Nodes that vary in x or z but not y, gathered while partitioning; a node's list index is its
     * row in the column buffer.
     */
    private final List<DensityFunction> columns = new ArrayList<>();
    /**
     * Column rows whose standalone compile threw, keyed by row index in insertion order; the
     * columns kernel has no case for them.
     */
    private final Map<Integer, DensityFunction> cpuColumns = new LinkedHashMap<>();
    /**
     * One entry per layer of reused blended noise; a layer's position selects its block of three
     * pitch-long rows in the axis buffer.
     */
    private final List<SeedAxisLayer> axisLayers = new ArrayList<>();
    /**
     * Seed index per Perlin noise in first-use order, shared by the per-sample and per-axis paths
     * so each noise is packed once.
     */
    private final IdentityHashMap<Noise, Integer> noiseIndices = new IdentityHashMap<>();
    /**
     * Packed permutation words, grown by doubling in appendSeed and trimmed to the used length in
     * seedSource.
     */
    private int[] permutations = new int[0];
    private double[] offsets = new double[0];
    /**
     * Single counter behind every rw, iv and perm name, keeping them unique across the whole
     * source.
     */
    private int next;
    /**
     * Set by the seed-grid entry points and never cleared; switches signatures, helper blocks and
     * arithmetic to their seed forms for all later compiles on this instance.
     */
    private boolean seedGrid;
    /**
     * True only while the partitioned sample and bound functions are compiled; adds column
     * parameters and turns on column extraction.
     */
    private boolean partition;
    /**
     * The surface-scan root, exempt from column extraction so it compiles as its scan loop rather
     * than as a column read.
     */
    private DensityFunction surfaceScan;
    /**
     * Extra kernels for floor sampling; discarded when no finite pruning tolerance exists.
     */
    private SeedFloorKernels floorKernels;

    DensityGraphCompiler(RandomState state) {
        this.state = state;
    }

    String compile(DensityFunction root) {
        return compile(List.of(root));
    }

    /**
     * Emits one kernel per root, named by kernelName. Each work item reads x, y and z from three
     * consecutive ints and stores the result's float bits with as_int into an int buffer. Roots
     * share one source buffer and memo, so common subgraphs are emitted once.
     */
    String compile(List<DensityFunction> roots) {
        StringBuilder kernels = new StringBuilder();
        for (int i = 0; i < roots.size(); i++) {
            String entry = function(roots.get(i));
            kernels.append("\n__kernel void ").append(kernelName(i))
                .append("(__global const int *p, __global int *out) {")
                .append("int i=get_global_id(0); out[i]=as_int(").append(entry)
                .append("(p[i*3],p[i*3+1],p[i*3+2]));}\n");
        }
        return withKernels(kernels.toString());
    }

    SeedGrid compileSeedGrid(DensityFunction root, boolean partitioned) {
        return compileSeedGrid(root, partitioned, 0.0F);
    }

    /**
     * maximum is the level below which a sample may be pruned; the two-argument overload passes 0,
     * which turns pruning on in partitioned mode whenever the root's range is finite.
     */
    SeedGrid compileSeedGrid(
            DensityFunction root, boolean partitioned, float maximum) {
        seedGrid = true;
        if (partitioned) return compilePartitioned(root, maximum);
        String entry = function(root);
        // Work items run y fastest, then x, then z. With g[4]=2 y values and g[3]=3 x values, item
        // 7 has y index 1, x index 7/2%3=0 and z index 7/6=1. The doubled %% survives formatted as
        // a single C modulo.
        return seedSource(
            """
            __kernel void sample(__global const int *grid, __global float *out%s) {
              int i = get_global_id(0);
              int stride = grid[3] * grid[4];
              int x = grid[0] + (i / grid[4] %% grid[3]) * grid[5];
              int y = grid[1] + (i %% grid[4]) * grid[6];
              int z = grid[2] + (i / stride) * grid[7];
              out[i] = %s(x, y, z, rwP, rwO);
            }
            """.formatted(SEED_PARAMETERS, entry), false, Float.NaN);
    }

    SeedGrid compileSeedFloors(
            DensityFunction root, DensityFunction density, InterpolatedFunction shared) {
        // Registers floor kernels before compiling the partitioned grid; compilePartitioned drops
        // them again if pruning proves impossible.
        floorKernels = new SeedFloorKernels(density, shared);
        return compileSeedGrid(root, true);
    }

    /**
     * Unwraps holder and cache wrappers down to a vertical scan and rejects anything else. The
     * scan is compiled partitioned with a NaN maximum, which makes the tolerance NaN and turns
     * pruning off.
     */
    SeedGrid compileSeedSurface(DensityFunction root) {
        if (root instanceof DensityFunctions.HolderHolder holder) {
            return compileSeedSurface(holder.function().value());
        }
        if (root instanceof CacheFunction cache) return compileSeedSurface(cache.input());
        if (!(root instanceof FindTopSurfaceFunction)) {
            throw new UnsupportedOperationException(
                "Seed surface does not scan vertical density");
        }
        seedGrid = true;
        surfaceScan = root;
        return compilePartitioned(root, Float.NaN);
    }

    private SeedGrid compilePartitioned(DensityFunction root, float maximum) {
        // magnitude is the root range's largest absolute bound, and tolerance sits 32 float ulps
        // of it below maximum. With range [-1,1] and maximum 0, ulp(1f) is 2^-23, so tolerance is
        // about -3.8e-6. An infinite bound gives an infinite ulp, and a NaN maximum gives NaN;
        // either disables pruning.
        float magnitude = Math.max(
            Math.abs(root.range().min()), Math.abs(root.range().max()));
        float tolerance = maximum - 32.0F * Math.ulp(magnitude);
        boolean prune = Float.isFinite(tolerance);
        if (!prune) floorKernels = null;
        partition = true;
        // Compiling with partition set turns every y-independent subgraph into a read from rwCols
        // and records it in columns.
        String detail = function(root);
        // Argument order matches COLUMN_PARAMETERS: values becomes rwCols, followed by the column
        // index, the stride, the axis grid and the geometry.
        String args = "(x,y,z,rwP,rwO,values,col,stride,axes,g)";
        String sample = "output[i] = " + detail + args + ";";
        if (prune) {
            // The bound function gives an interval for the root at this point. When its upper end
            // is below tolerance the sample is stored as -INFINITY and the full density is never
            // evaluated.
            String proof = densityBounds(root);
            sample = "float upper = " + proof + args + ".y;\n"
                + "  output[i] = upper < " + f(tolerance) + " ? -INFINITY : "
                + detail + args + ";";
        }
        // The earlier definitions of column nodes only read from the buffer, so names is cleared
        // to make each column compile again as a standalone function without column parameters.
        partition = false;
        names.clear();
        StringBuilder choices = new StringBuilder();
        // Case i of the columns kernel evaluates column row i with y fixed at 0, which holds
        // because column nodes do not vary with y.
        for (int i = 0; i < columns.size(); i++) {
            DensityFunction column = columns.get(i);
            try {
                String name = function(column);
                choices.append("case ").append(i).append(": value = ")
                    .append(name).append("(x, 0, z, rwP, rwO); break;\n");
            } catch (UnsupportedOperationException unsupported) {
                cpuColumns.put(i, column);
            }
        }
        // Work items for those rows take this default and exit without writing output.
        if (!cpuColumns.isEmpty()) choices.append("default: return;\n");
        String axisKernel = axisLayers.isEmpty() ? "" : compileAxes();
        // Both kernels index items as row * stride + column, with stride = g[3]*g[8] columns per
        // row, x = col % g[3] and z = col / g[3]. In columns the row is the column function,
        // matching the rwCols[index*rwStride+rwColumn] reads; in sample the row is the y step.
        String kernels = """
            __kernel void columns(__global const int *g, __global float *output%s) {
              int i = get_global_id(0);
              int stride = g[3] * g[8];
              int col = i %% stride;
              int x = g[0] + (col %% g[3]) * g[5];
              int z = g[2] + (col / g[3]) * g[7];
              float value = 0.0f;
              switch (i / stride) {
              %s
              }
              output[i] = value;
            }
            __kernel void sample(__global const int *g, __global float *output,
                                 __global const float *values%s,
                                 __global const float4 *axes) {
              int i = get_global_id(0);
              int stride = g[3] * g[8];
              int col = i %% stride;
              int x = g[0] + (col %% g[3]) * g[5];
              int y = g[1] + (i / stride) * g[6];
              int z = g[2] + (col / g[3]) * g[7];
              %s
            }
            """.formatted(SEED_PARAMETERS, choices, SEED_PARAMETERS, sample);
        // Floor kernels are built after names was cleared and partition reset, so the functions
        // they request are compiled standalone.
        String floors = floorKernels == null ? "" : floorKernels.source(
            this::function, SEED_PARAMETERS, tolerance);
        return seedSource(axisKernel + kernels + floors, true,
            prune ? tolerance : Float.NaN);
    }

    /**
     * Trims growth slack from the seed buffers. With three noises the word array has grown to 256,
     * but only 3*64=192 words and 9 offsets are returned. Map.copyOf gives the result an immutable
     * snapshot of cpuColumns.
     */
    private SeedGrid seedSource(String kernels, boolean partitioned, float tolerance) {
        int noises = noiseIndices.size();
        return new SeedGrid(withKernels(kernels), columns.size(), axisLayers.size(),
            partitioned, tolerance, floorKernels != null, Map.copyOf(cpuColumns),
            Arrays.copyOf(permutations, noises * WORDS_PER_PERMUTATION),
            Arrays.copyOf(offsets, noises * OFFSETS_PER_NOISE));
    }

    /**
     * Everything a caller needs to run a seed-grid program: source, column row and axis layer
     * counts, partitioning, the pruning tolerance (NaN when off), whether floor kernels exist,
     * rows left to the CPU, and the packed seed buffers.
     */
    record SeedGrid(String source, int columns, int axisLayers,
            boolean partitioned, float negativeTolerance, boolean hasFloors,
            Map<Integer, DensityFunction> cpuColumns, int[] permutations,
            double[] offsets) {}

    /**
     * Builds a function returning lower and upper bounds for node at the current point. A node
     * that does not vary with y, or varies only with y, is evaluated exactly as a point interval,
     * so column reads stay exact. A node mixing y with x or z recurses through arithmetic, clamp,
     * lerp, range choice and negative scaling. Anything else falls back to its static range().
     */
    private String densityBounds(DensityFunction node) {
        String cached = bounds.get(node);
        if (cached != null) return cached;
        int axes = node.domainAxes();
        // Holder and cache wrappers are skipped only when the node varies with y; otherwise the
        // exact branch calls the wrapper, and function() unwraps it there.
        if (node instanceof DensityFunctions.HolderHolder holder
                && (axes & 2) != 0) {
            return densityBounds(holder.function().value());
        }
        if (node instanceof CacheFunction cache && (axes & 2) != 0) {
            return densityBounds(cache.input());
        }
        if (node instanceof BlendDensityFunction blend) {
            return densityBounds(blend.input());
        }
        String body;
        // Bit value 2 of domainAxes is the y dependence that partitioning keys on; without it, or
        // with it alone, a direct call gives an exact point interval.
        if ((axes & 2) == 0 || axes == 2) {
            body = "float v=" + call(node)
                + ";return interval_valid((float2)(v,v));";
        } else if (node instanceof BinaryFunction binary) {
            String a = densityBounds(binary.left()) + arguments("x,y,z");
            String b = densityBounds(binary.right()) + arguments("x,y,z");
            body = "return interval_"
                + binary.type().name().toLowerCase(Locale.ROOT)
                + "(" + a + "," + b + ");";
        } else if (node instanceof ClampFunction clamp) {
            String a = densityBounds(clamp.input()) + arguments("x,y,z");
            body = "return interval_clamp(" + a + ","
                + f(clamp.min()) + "," + f(clamp.max()) + ");";
        } else if (node instanceof LerpFunction lerp) {
            String alpha = densityBounds(lerp.alpha()) + arguments("x,y,z");
            String first = densityBounds(lerp.first()) + arguments("x,y,z");
            String second = densityBounds(lerp.second()) + arguments("x,y,z");
            body = "float2 t=" + alpha + "; if(t.x==0&&t.y==0)return "
                + first + ";if(t.x==1&&t.y==1)return " + second
                + ";float2 a=" + first + ",b=" + second
                + ";return interval_add(a,interval_mul(t,interval_sub(b,a)));";
        } else if (node instanceof RangeChoiceFunction choice) {
            // An input wholly inside [min, max) bounds only whenInRange, one wholly outside only
            // whenOutOfRange, and a straddling input takes the union of both.
            String test = densityBounds(choice.input()) + arguments("x,y,z");
            String inside = densityBounds(choice.whenInRange()) + arguments("x,y,z");
            String outside = densityBounds(choice.whenOutOfRange()) + arguments("x,y,z");
            body = "float2 t=" + test + ";if(t.x>=" + f(choice.minInclusive())
                + "&&t.y<" + f(choice.maxExclusive()) + ")return " + inside
                + ";if(t.y<" + f(choice.minInclusive()) + "||t.x>="
                + f(choice.maxExclusive()) + ")return " + outside
                + ";float2 a=" + inside + ",b=" + outside
                + ";return interval_union(a,b);";
        } else if (node instanceof UnaryFunction unary
                && (unary.type() == UnaryFunction.Type.HALF_NEGATIVE
                    || unary.type() == UnaryFunction.Type.QUARTER_NEGATIVE)) {
            // Both negative-scaling functions are monotone, so mapping each endpoint is enough:
            // [-2,1] under half-negative becomes [-1,1].
            String a = densityBounds(unary.input()) + arguments("x,y,z");
            String k = unary.type() == UnaryFunction.Type.HALF_NEGATIVE
                ? "0.5f" : "0.25f";
            body = "float2 a=" + a + ";return (float2)(a.x>0?a.x:a.x*" + k
                + ",a.y>0?a.y:a.y*" + k + ");";
        } else {
            // The static range is the fallback; infinite ends are written as C infinities because
            // f() cannot express them as hex literals.
            Interval range = node.range();
            body = "return (float2)(" + (Float.isFinite(range.min())
                    ? f(range.min()) : "(-INFINITY)") + ","
                + (Float.isFinite(range.max()) ? f(range.max()) : "INFINITY") + ");";
        }
        // Bound functions always take seed and column parameters, because densityBounds is only
        // reached from a partitioned seed compile.
        String name = "iv" + next++;
        bounds.put(node, name);
        source.append("float2 ").append(name)
            .append("(int x,int y,int z")
            .append(SEED_PARAMETERS).append(COLUMN_PARAMETERS).append("){")
            .append(body).append("}\n");
        return name;
    }

    /**
     * Builds call arguments matching define's signature: coordinates, then seed buffers in seed
     * mode, then column parameters in partitioned mode. A caller and its callee must be compiled
     * under the same flags or their C signatures disagree.
     */
    private String arguments(String xyz) {
        String grid = partition ? ", rwCols, rwColumn, rwStride, rwAxes, rwGeometry" : "";
        return "(" + xyz + seedArguments() + grid + ")";
    }

    private String seedArguments() {
        return seedGrid ? ", rwP, rwO" : "";
    }

    /**
     * FP_CONTRACT OFF keeps the device compiler from fusing multiplies and adds, so each step
     * rounds as written; fp64 is needed because coordinates are handled in double. Helper blocks
     * come before source because generated functions call them.
     */
    private String withKernels(String kernels) {
        return "#pragma OPENCL EXTENSION cl_khr_fp64 : enable\n"
            + "#pragma OPENCL FP_CONTRACT OFF\n"
            + HELPERS
            + (seedGrid ? SEED_HELPERS : "")
            + (axisLayers.isEmpty() ? "" : SEED_AXIS_HELPERS)
            + source + kernels;
    }

    static String kernelName(int index) {
        return index == 0 ? "sample" : "sample" + index;
    }

    /**
     * The body string is complete before the definition is appended, so every function it names
     * already precedes it in source.
     */
    private String define(Object key, String body, String parameters) {
        String name = "rw" + next++;
        names.put(key, name);
        source.append("float ").append(name).append('(').append(parameters)
            .append("){ ").append(body).append(" }\n");
        return name;
    }

    private String define(Object key, String body) {
        return define(key, body, "int x,int y,int z"
            + (seedGrid ? SEED_PARAMETERS : "")
            + (partition ? COLUMN_PARAMETERS : ""));
    }

    private String call(DensityFunction f) {
        return function(f) + arguments("x,y,z");
    }

    /**
     * A hex literal carries the exact float with no decimal rounding: 0.5 becomes (0x1.0p-1f).
     * Doubles are narrowed to float first.
     */
    private static String f(double v) {
        return "(" + Float.toHexString((float) v) + "f)";
    }

    private static String d(double v) {
        return "(" + Double.toHexString(v) + ")";
    }

    /**
     * Reads a field by reflection and turns a missing value into UnsupportedOperationException,
     * the same signal callers use to fall back.
     */
    private static Object read(Object o, String field) {
        Object v = DensityGraphReflection.read(o, field);
        if (v == null) throw new UnsupportedOperationException(
            "Missing 26.3 field " + o.getClass().getName() + "." + field);
        return v;
    }

    /**
     * Returns the name of a float function of the node, compiling it on first use, and throws
     * UnsupportedOperationException for shapes it cannot emit. Noise nodes obtain their seeded
     * noise by sampling a copy with unit scales and zero shifts, then apply scale and shifts in
     * the generated code. Shift noises sample at quarter coordinates and multiply by 4. The
     * end-island branch walks the sampler's input chain to its island noise and bakes that table
     * as a constant.
     */
    private String function(DensityFunction node) {
        String cached = names.get(node);
        if (cached != null) return cached;
        // Axis-free nodes stay inline, and the surface root is exempt; any other node varying in x
        // or z but not y becomes a read of its precomputed row.
        if (partition && node != surfaceScan && node.domainAxes() != 0
                && (node.domainAxes() & 2) == 0) {
            int index = columns.size();
            columns.add(node);
            return define(node,
                "return rwCols[" + index + "*rwStride + rwColumn];");
        }
        String body;
        // Wrappers return their target's name without defining anything, so a holder and its
        // target share one function. A simple function is the constant 1 for blend alpha and 0
        // otherwise.
        if (node instanceof ConstantFunction constantNode) body = "return " + f(constantNode.value()) + ";";
        else if (node instanceof DensityFunctions.HolderHolder holder) return function(holder.function().value());
        else if (node instanceof CacheFunction cache) return function(cache.input());
        else if (node instanceof BlendDensityFunction blendFunction) return function(blendFunction.input());
        else if (node instanceof SimpleDensityFunction simple) body = "return " + (simple == SimpleDensityFunction.BLEND_ALPHA ? "1.0f" : "0.0f") + ";";
        else if (node instanceof BinaryFunction binary) {
            // Both operands are evaluated before the operator, with no short-circuit. In seed
            // mode, division, min and max use the exact helpers.
            String a = call(binary.left()), b = call(binary.right());
            String expr = switch (binary.type()) {
                case ADD -> "a+b"; case SUB -> "a-b"; case MUL -> "a*b";
                case DIV -> seedGrid ? "rw_div(a,b)" : "a/b";
                case MIN -> seedGrid ? "rw_min(a,b)" : "fmin(a,b)";
                case MAX -> seedGrid ? "rw_max(a,b)" : "fmax(a,b)"; };
            body = "float a=" + a + ",b=" + b + ";return " + expr + ";";
        } else if (node instanceof UnaryFunction unary) {
            // Seed mode refuses log and sqrt before building anything.
            if (seedGrid && (unary.type() == UnaryFunction.Type.LOG
                    || unary.type() == UnaryFunction.Type.SQRT)) {
                throw new UnsupportedOperationException(
                    "Exact seed sampling requires portable math");
            }
            String expr = switch (unary.type()) {
                case ABS -> "fabs(a)"; case SQUARE -> "a*a"; case CUBE -> "a*a*a";
                case SQRT -> "sqrt(a)"; case HALF_NEGATIVE -> "a>0.0f?a:a*0.5f";
                case QUARTER_NEGATIVE -> "a>0.0f?a:a*0.25f"; case RECIPROCAL -> seedGrid ? "rw_div(1.0f,a)" : "1.0f/a";
                case NEGATE -> "-a"; case SQUEEZE -> seedGrid ? "a/2.0f-rw_div(a*a*a,24.0f)" : "a/2.0f-a*a*a/24.0f";
                case LOG -> "log(a)"; case SIGN -> "(a>0.0f?1.0f:(a<0.0f?-1.0f:a))"; };
            // Squeeze clamps its input to [-1,1] first, so a=3 becomes 1 and yields 1/2 - 1/24 ≈
            // 0.4583. Sign returns its input unchanged for zero and NaN.
            body = "float a=" + call(unary.input()) + ";" + (unary.type() == UnaryFunction.Type.SQUEEZE ? "a=clamp(a,-1.0f,1.0f);" : "") + "return " + expr + ";";
        } else if (node instanceof ClampFunction clamp) body = "return " + (seedGrid ? "rw_clamp(" : "clamp(") + call(clamp.input()) + "," + f(clamp.min()) + "," + f(clamp.max()) + ");";
        else if (node instanceof LerpFunction lerp) {
            // In seed mode an alpha of exactly 0 or 1 returns that endpoint, since a + t*(b-a) at
            // t=1 can round away from b; only the chosen branch's child is then evaluated.
            String first = call(lerp.first()), second = call(lerp.second());
            String expression = "rw_lerp(a," + first + "," + second + ")";
            body = "float a=" + call(lerp.alpha()) + ";return "
                + (seedGrid ? "a==0.0f?" + first + ":a==1.0f?"
                    + second + ":" : "") + expression + ";";
        } else if (node instanceof RangeChoiceFunction choice) body = "float a=" + call(choice.input()) + ";return a>=" + f(choice.minInclusive()) + "&&a<" + f(choice.maxExclusive()) + "?" + call(choice.whenInRange()) + ":" + call(choice.whenOutOfRange()) + ";";
        else if (node instanceof IntervalSelectFunction select) { StringBuilder b=new StringBuilder("float a="+call(select.input())+";"); for(int i=0;i<select.thresholds().size();i++) b.append("if(a<").append(f(select.thresholds().getFloat(i))).append(")return ").append(call(select.functions().get(i))).append(';'); body=b+"return "+call(select.functions().getLast())+";"; }
        else if (node instanceof DistanceToPointFunction distance) {
            // Refused in seed mode; the offset from the point is computed in int before conversion
            // to float.
            requireScalarMode(node);
            String expr = switch (distance.metric()) {
                case EUCLIDEAN -> "sqrt(a*a+b*b+c*c)"; case EUCLIDEAN_SQUARED -> "a*a+b*b+c*c";
                case MANHATTAN -> "fabs(a)+fabs(b)+fabs(c)"; case CHEBYSHEV -> "fmax(fmax(fabs(a),fabs(b)),fabs(c))"; };
            body = "float a=(float)(" + distance.point().getX() + "-x),b=(float)(" + distance.point().getY() + "-y),c=(float)(" + distance.point().getZ() + "-z);return " + expr + ";";
        } else if (node instanceof GradientFunction gradient) {
            // factor is the value change per block: from 0 to 64 with values 1 to -1 gives -2/64 =
            // -0.03125, so y=32 yields 1 + 32*-0.03125 = 0. Clamp limits the coordinate to the
            // span, while repeat and mirror fold it with rw_mod and rw_mirror.
            String axis = gradient.axis().name().toLowerCase(Locale.ROOT);
            int span = gradient.toCoordinate() - gradient.fromCoordinate();
            float factor = (gradient.toValue() - gradient.fromValue()) / span;
            String coord = switch (gradient.tiling()) {
                case CLAMP_TO_EDGE -> "clamp(" + axis + "," + Math.min(gradient.fromCoordinate(), gradient.toCoordinate()) + "," + Math.max(gradient.fromCoordinate(), gradient.toCoordinate()) + ")-(" + gradient.fromCoordinate() + ")";
                case REPEAT -> "rw_mod(" + axis + "-(" + gradient.fromCoordinate() + ")," + span + ")";
                case MIRRORED_REPEAT -> "rw_mirror(" + axis + "-(" + gradient.fromCoordinate() + ")," + span + ")"; };
            body = "return " + f(gradient.fromValue()) + "+(float)(" + coord + ")*" + f(factor) + ";";
        } else if (node instanceof SliceFunction slice) {
            // Partitioned code keeps x and z as column coordinates, so only slices along y are
            // accepted there.
            if (partition && slice.axis().ordinal() != 1) {
                throw new UnsupportedOperationException(
                    "Partitioned grid requires Y slices");
            }
            // The slice axis's coordinate is replaced by the fixed value, so a y slice at 64 calls
            // its input with (x,64,z).
            String[] xyz = {"x", "y", "z"};
            xyz[slice.axis().ordinal()] = Integer.toString(slice.coordinate());
            body = "return " + function(slice.input()) + arguments(String.join(",", xyz)) + ";";
        } else if (node instanceof FindTopSurfaceFunction topSurface) {
            // The scan starts at the upper bound rounded down to a cell multiple and steps down
            // one cell at a time, returning the first y with positive density. Upper 100 with cell
            // 8 starts at 96. If nothing is positive down to lowerBound, lowerBound is returned.
            String density = function(topSurface.density());
            String upper = function(topSurface.upperBound());
            String bound = upper + arguments("x,y,z");
            String cell = f(topSurface.cellHeight());
            body = "int top=(int)floor("
                + (seedGrid ? "rw_div(" + bound + "," + cell + ")" : bound + "/" + cell)
                + ")*" + topSurface.cellHeight() + ";"
                + "for(int yy=top;yy>=" + topSurface.lowerBound() + ";yy-=" + topSurface.cellHeight() + ")"
                + "if(" + density + arguments("x,yy,z") + ">0.0f)return (float)yy;"
                + "return " + f(topSurface.lowerBound()) + ";";
        } else if (node instanceof InterpolatedFunction interpolated) {
            // Trilinear interpolation between the child's values at the eight corners of the
            // enclosing cell. With w=4 and x=-1, rw_mod gives dx=3, so the cell starts at xx=-4
            // and weight a=0.75. The child is called with coordinates only, which is why this is
            // scalar-mode only.
            requireScalarMode(node);
            String child = function(interpolated.input()); int w = interpolated.cellSizeXz(), h = interpolated.cellSizeY();
            body = "int dx=rw_mod(x," + w + "),dy=rw_mod(y," + h + "),dz=rw_mod(z," + w + ");int xx=x-dx,yy=y-dy,zz=z-dz;"
                + "float a=(float)dx/" + f(w) + ",b=(float)dy/" + f(h) + ",c=(float)dz/" + f(w) + ";"
                + "return rw_lerp(c,rw_lerp(b,rw_lerp(a," + child + "(xx,yy,zz)," + child + "(xx+" + w + ",yy,zz)),rw_lerp(a," + child + "(xx,yy+" + h + ",zz)," + child + "(xx+" + w + ",yy+" + h + ",zz)))"
                + ",rw_lerp(b,rw_lerp(a," + child + "(xx,yy,zz+" + w + ")," + child + "(xx+" + w + ",yy,zz+" + w + "))"
                + ",rw_lerp(a," + child + "(xx,yy+" + h + ",zz+" + w + ")," + child + "(xx+" + w + ",yy+" + h + ",zz+" + w + "))));";
        }
        else if (node instanceof EndIslandFunction) { requireScalarMode(node); Object seeded=state.getSampler(node); while(DensityGraphReflection.read(seeded,"islandNoise")==null) seeded=read(seeded,"input"); SimplexNoise island=(SimplexNoise)read(seeded,"islandNoise"); String perm="perm"+next++; byte[] table=(byte[])read(island,"perms"); source.append("__constant uchar ").append(perm).append("[256]={"); for(byte v:table) source.append(v&255).append(','); source.append("};\n"); body="int sx=x/8,sz=z/8,cx=sx/2,cz=sz/2,subx=sx%2,subz=sz%2;float best=clamp(100.0f-sqrt((float)((long)sx*sx+(long)sz*sz))*8.0f,-100.0f,80.0f);for(int dx=-12;dx<=12;dx++)for(int dz=-12;dz<=12;dz++){long xx=(long)cx+dx,zz=(long)cz+dz;if(xx*xx+zz*zz<=4096L||rw_simplex("+perm+",(double)xx,(double)zz)>=-0.9f)continue;float size=fmod(fabs((float)xx)*3439.0f+fabs((float)zz)*147.0f,13.0f)+9.0f;float a=(float)(subx-dx*2),b=(float)(subz-dz*2);best=fmax(best,clamp(100.0f-sqrt(a*a+b*b)*size,-100.0f,80.0f));}return (best-8.0f)/128.0f;"; }
        else if (node instanceof NoiseFunction noiseNode) { NoiseFunction plain=new NoiseFunction(noiseNode.noise(),1.0,1.0,DensityFunctions.zero(),DensityFunctions.zero(),DensityFunctions.zero()); Noise noise=(Noise)read(state.getSampler(plain),"noise"); body="return "+noise(noise)+"((double)x*"+d(noiseNode.xzScale())+"+(double)"+call(noiseNode.shiftX())+",(double)y*"+d(noiseNode.yScale())+"+(double)"+call(noiseNode.shiftY())+",(double)z*"+d(noiseNode.xzScale())+"+(double)"+call(noiseNode.shiftZ())+seedArguments()+");"; }
        else if (node instanceof ShiftNoiseFunction shiftNoise) { NoiseFunction plain=new NoiseFunction(shiftNoise.offsetNoise(),1.0,1.0,DensityFunctions.zero(),DensityFunctions.zero(),DensityFunctions.zero()); Noise noise=(Noise)read(state.getSampler(plain),"noise"); String xyz=node instanceof ShiftNoiseFunction.ShiftA?"(double)x*0.25,0.0,(double)z*0.25":node instanceof ShiftNoiseFunction.ShiftB?"(double)z*0.25,(double)x*0.25,0.0":"(double)x*0.25,(double)y*0.25,(double)z*0.25"; body="return "+noise(noise)+"("+xyz+seedArguments()+")*4.0f;"; }
        else if (node instanceof SplineFunction splineNode) return spline(splineNode.spline());
        else if (node instanceof BlendedNoise blend) {
            // Blended noise compiles its seeded sampler tree. Only in partitioned mode, and only
            // when the sampler is a lerp of two noise-stack samplers, does it switch to the
            // per-axis path, which computes lattice data once per grid axis instead of per sample.
            DensitySampler nativeSampler = state.getSampler(blend);
            if (!partition
                    || !(nativeSampler instanceof LerpFunction.Sampler mix)
                    || !(mix.first() instanceof NoiseFunction.Sampler first)
                    || !(mix.second() instanceof NoiseFunction.Sampler second)
                    || !(first.noise() instanceof NoiseStack)
                    || !(second.noise() instanceof NoiseStack)) {
                return sampler(nativeSampler);
            }
            body = sampleBlendedAxes(mix, first, second);
        } else if (node instanceof PowFunction pow) {
            requireScalarMode(node);
            body = "return (float)pow((double)" + call(pow.base()) + ",(double)" + call(pow.exponent()) + ");";
        }
        else if (node instanceof RoundFunction round) {
            // A zero multiple returns the input unchanged; otherwise the input snaps to a
            // multiple, so ROUND with a=7, b=5 gives floor(1.4+0.5)*5 = 5.
            requireScalarMode(node);
            String op = switch (round.type()) {
                case FLOOR -> "floor(a/b)"; case CEIL -> "ceil(a/b)";
                case ROUND -> "floor(a/b+0.5f)"; case TRUNCATE -> "trunc(a/b)";
            };
            body = "float a=" + call(round.input()) + ",b=" + call(round.multiple()) + ";return b==0.0f?a:" + op + "*b;";
        }
        else if (seedGrid && node.domainAxes() == 0
                && state.getSampler(node)
                    instanceof ConstantFunction.Sampler constant
                && Float.isFinite(constant.value())) {
            // In seed mode an axis-free node whose seeded sampler is a finite constant is emitted
            // as that constant, covering node types with no branch above.
            body = "return " + f(constant.value()) + ";";
        }
        else throw new UnsupportedOperationException("Unsupported 26.3 density node: " + node.getClass().getName());
        return define(node, body);
    }

    /**
     * Throws in seed mode, which leaves the caller's column fallback or the compile failure to
     * decide.
     */
    private void requireScalarMode(DensityFunction node) {
        if (seedGrid) {
            throw new UnsupportedOperationException(
                "Exact seed sampling cannot compile "
                    + node.getClass().getSimpleName());
        }
    }

    /**
     * Compiles a seeded sampler tree, keyed by sampler identity; only noise, constant-add, clamp
     * and lerp samplers are supported.
     */
    private String sampler(DensitySampler s) {
        if (s instanceof NoiseFunction.Sampler noiseSampler) return define(s, "return " + noise(noiseSampler.noise()) + "((double)x*" + d(noiseSampler.xzScale()) + ",(double)y*" + d(noiseSampler.yScale()) + ",(double)z*" + d(noiseSampler.xzScale()) + seedArguments() + ");");
        if (s instanceof BinaryFunction.ConstAddSampler addSampler) return define(s, "return " + sampler(addSampler.left()) + arguments("x,y,z") + "+" + f(addSampler.right()) + ";");
        if (s instanceof ClampFunction.Sampler clampSampler) return define(s, "return clamp(" + sampler(clampSampler.input()) + arguments("x,y,z") + "," + f(clampSampler.min()) + "," + f(clampSampler.max()) + ");");
        // As with lerp nodes, an alpha of exactly 0 or 1 returns the matching endpoint unchanged.
        if (s instanceof LerpFunction.Sampler lerpSampler) { String first = sampler(lerpSampler.first()) + arguments("x,y,z"), second = sampler(lerpSampler.second()) + arguments("x,y,z"); return define(s, "float a=" + sampler(lerpSampler.alpha()) + arguments("x,y,z") + "; return a==0.0f ? " + first + " : a==1.0f ? " + second + " : rw_lerp(a," + first + "," + second + ");"); }
        throw new UnsupportedOperationException("Unsupported blended sampler " + s.getClass());
    }

    private String spline(CubicSpline<?> spline) {
        if (spline instanceof CubicSpline.Constant<?> constantSpline) return define(spline, "return " + f(constantSpline.value()) + ";");
        if (spline instanceof CubicSpline.Multipoint<?> multipoint && multipoint.coordinate() instanceof SplineFunction.Coordinate splineCoordinate) {
            // Each control value is itself a spline, compiled first and called with the current
            // arguments.
            String input = call(splineCoordinate.function()); float[] loc=multipoint.locations(), der=multipoint.derivatives(); List<String> vals=new ArrayList<>(); for(CubicSpline<?> v:multipoint.values()) vals.add(spline(v)+arguments("x,y,z"));
            // Below the first location the spline extends linearly along the first derivative.
            StringBuilder b=new StringBuilder("float t="+input+";"); b.append("if(t<").append(f(loc[0])).append(")return ").append(vals.getFirst()).append("+(t-").append(f(loc[0])).append(")*").append(f(der[0])).append(';');
            // Cubic Hermite segments in lerp form. With locations 0 and 1, values 0 and 1, and
            // derivatives 0 and 0, t=0.5 gives a=0.5, delta=1 and rw_lerp(0.5,0,1)=0.5. The
            // correction term is 0.25*rw_lerp(0.5,-1,1)=0, so 0.5 is returned. Seed mode divides
            // with rw_div.
            for(int i=0;i<loc.length-1;i++) b.append("if(t<").append(f(loc[i+1])).append("){float h=").append(f(loc[i+1]-loc[i])).append(seedGrid ? ",a=rw_div(t-" : ",a=(t-").append(f(loc[i])).append(seedGrid ? ",h),v0=" : ")/h,v0=").append(vals.get(i)).append(",v1=").append(vals.get(i+1)).append(",delta=v1-v0;return rw_lerp(a,v0,v1)+a*(1.0f-a)*rw_lerp(a,").append(f(der[i])).append("*h-delta,-").append(f(der[i+1])).append("*h+delta);}");
            // Above the last location the spline extends linearly along the last derivative.
            int last=loc.length-1; b.append("return ").append(vals.getLast()).append("+(t-").append(f(loc[last])).append(")*").append(f(der[last])).append(';'); return define(spline,b.toString());
        }
        throw new UnsupportedOperationException("spline coordinate");
    }

    private String noise(Noise noise) {
        String cached = names.get(noise); if(cached != null) return cached;
        // A stack sums amplitude times each layer, evaluated at the coordinates multiplied by that
        // layer's frequency; layers are read reflectively and compiled recursively.
        if (noise instanceof NoiseStack) { Object[] layers=(Object[])read(noise,"layers"); StringBuilder b=new StringBuilder("float v=0.0f;"); for(Object layer:layers) b.append("v+=").append(f(((Number)read(layer,"amplitude")).floatValue())).append('*').append(noise((Noise)read(layer,"noise"))).append("(x*").append(d(((Number)read(layer,"frequency")).doubleValue())).append(",y*").append(d(((Number)read(layer,"frequency")).doubleValue())).append(",z*").append(d(((Number)read(layer,"frequency")).doubleValue())).append(seedArguments()).append(");"); return defineNoise(noise,b+"return v;"); }
        if (!(noise instanceof PerlinNoise)) throw new UnsupportedOperationException("Unsupported noise " + noise.getClass());
        String perm, ox, oy, oz;
        // Seed mode points at this noise's 64-word block in rwP and its three slots in rwO; plain
        // mode bakes the table and offsets below as constants.
        if (seedGrid) {
            int index = noiseIndices.computeIfAbsent(noise, this::appendSeed);
            int offset = index * OFFSETS_PER_NOISE;
            perm = "rwP+" + index * WORDS_PER_PERMUTATION;
            ox = "rwO[" + offset + "]";
            oy = "rwO[" + (offset + 1) + "]";
            oz = "rwO[" + (offset + 2) + "]";
        } else {
            perm = "perm" + next++;
            byte[] p = (byte[]) read(noise, "perms");
            source.append("__constant uchar ").append(perm).append("[256]={");
            for (byte value : p) source.append(value & 255).append(',');
            source.append("};\n");
            ox = d(((Number) read(noise, "offsetX")).doubleValue());
            oy = d(((Number) read(noise, "offsetY")).doubleValue());
            oz = d(((Number) read(noise, "offsetZ")).doubleValue());
        }
        // Each coordinate is wrapped, offset and split into floor lattice and float fraction; oy
        // keeps the unsmeared y fraction for the fade weight.
        String body = "double xx=rw_wrap(x)+" + ox + ",yy=rw_wrap(y)+" + oy
            + ",zz=rw_wrap(z)+" + oz + ";"
            + "int ix=(int)floor(xx),iy=(int)floor(yy),iz=(int)floor(zz);"
            + "float rx=(float)(xx-ix),ry=(float)(yy-iy),rz=(float)(zz-iz),oy=ry;";
        // limit is y when 0 <= y < rel and rel otherwise, and ry becomes rel minus the largest
        // multiple of fudgeYScale at or below limit, after a small nudge. With scale 0.5, rel 0.8
        // and y=5, limit is 0.8, floor(1.6)=1, so ry is 0.3.
        if (noise instanceof SmearedPerlinNoise) {
            double scale = ((Number) read(noise, "fudgeYScale")).doubleValue();
            body += "double rel=yy-iy,lim=y>=0.0&&y<rel?y:rel;"
                + "ry=(float)(rel-floor(lim/" + d(scale) + "+" + d(1.0000000116860974e-07) + ")*" + d(scale) + ");";
        }
        body += "return " + (seedGrid ? "rw_seed_perlin(" : "rw_perlin(")
            + perm + ",ix,iy,iz,rx,ry,rz,oy);";
        return defineNoise(noise, body);
    }

    /**
     * Builds the kernel that fills rwAxes, with one switch case per recorded layer, each passing
     * that layer's scales, frequency, smear and offset slots.
     */
    private String compileAxes() {
        StringBuilder cases = new StringBuilder();
        for (int i = 0; i < axisLayers.size(); i++) {
            SeedAxisLayer layer = axisLayers.get(i);
            cases.append("case ").append(i).append(": out[i]=rw_axis_parameter(block,axis,")
                .append(d(layer.horizontal())).append(',')
                .append(d(layer.vertical())).append(',')
                .append(d(layer.frequency())).append(',')
                .append(d(layer.smear())).append(",rwO+")
                .append(layer.seedIndex() * OFFSETS_PER_NOISE).append("); break;\n");
        }
        // Items form per-layer blocks of 3*pitch, where pitch is the largest axis count so every
        // axis fits. Within a block, axis = (i/pitch)%3 and pos = i%pitch, and positions past that
        // axis's own count exit. The coordinate is origin g[axis] plus pos times step g[axis+5].
        return """
            __kernel void axes(__global const int *g, __global float4 *out%s) {
              int i = get_global_id(0);
              int pitch = max(g[3],max(g[4],g[8]));
              int axis = (i / pitch) %% 3, pos = i %% pitch;
              int size = axis == 0 ? g[3] : axis == 1 ? g[4] : g[8];
              if (pos >= size) return;
              int block = g[axis] + pos*g[axis+5];
              switch (i / (pitch*3)) {
              %s
              }
            }
            """.formatted(SEED_PARAMETERS, cases);
    }

    /**
     * Produces the body of a blended-noise function whose two noise stacks read per-axis lattice
     * data instead of recomputing it.
     */
    private String sampleBlendedAxes(
            LerpFunction.Sampler mix, NoiseFunction.Sampler first, NoiseFunction.Sampler second) {
        String alpha = sampler(mix.alpha()) + arguments("x,y,z");
        String fallback = sampler(mix) + arguments("x,y,z");
        String low = sampleAxisStack(first, "a");
        String high = sampleAxisStack(second, "b");
        // Axis data exists only at grid points, so the column index and y are turned back into
        // grid indices and checked, and any other point uses the generic sampler. Each stack is
        // summed only when its weight is nonzero. gx, gy, gz and pitch are the names the stack
        // code refers to.
        return """
            __global const int *g = rwGeometry;
            int gx = rwColumn %% g[3], gz = rwColumn / g[3], gy = (y - g[1]) / g[6];
            if (x != g[0]+gx*g[5] || y != g[1]+gy*g[6] || gy < 0 || gy >= g[4]
                || z != g[2]+gz*g[7]) return %s;
            int pitch = max(g[3],max(g[4],g[8]));
            float t = %s, a = 0.0f, b = 0.0f;
            if (t != 1.0f) { %s }
            if (t != 0.0f) { %s }
            return t == 0.0f ? a : t == 1.0f ? b : rw_lerp(t,a,b);
            """.formatted(fallback, alpha, low, high);
    }

    /**
     * Every layer must be smeared Perlin noise, since the axis helper always applies the smear on
     * y. Each layer registers its seed and an axis layer, then adds amplitude times
     * rw_axis_perlin.
     */
    private String sampleAxisStack(NoiseFunction.Sampler stack, String accumulator) {
        Object[] layers = (Object[]) read(stack.noise(), "layers");
        StringBuilder body = new StringBuilder();
        for (Object layer : layers) {
            Noise noise = (Noise) read(layer, "noise");
            if (!(noise instanceof SmearedPerlinNoise)) {
                throw new UnsupportedOperationException(
                    "Seed axis reuse requires smeared Perlin noise");
            }
            int key = noiseIndices.computeIfAbsent(noise, this::appendSeed);
            // Layer k's rows start at rwAxes + pitch*(k*3), matching compileAxes, where layer k
            // occupies items k*3*pitch onward.
            int offset = axisLayers.size() * OFFSETS_PER_NOISE;
            axisLayers.add(new SeedAxisLayer(key, stack.xzScale(), stack.yScale(),
                ((Number) read(layer, "frequency")).doubleValue(),
                ((Number) read(noise, "fudgeYScale")).doubleValue()));
            body.append(accumulator).append("+=")
                .append(f(((Number) read(layer, "amplitude")).floatValue())).append('*')
                .append("rw_axis_perlin(rwP+").append(key * WORDS_PER_PERMUTATION)
                .append(",rwAxes+pitch*").append(offset)
                .append(",pitch,gx,gy,gz);");
        }
        return body.toString();
    }

    /**
     * One reused noise layer: its seed index, the stack's horizontal and vertical scales, the
     * layer frequency and the smear scale.
     */
    private record SeedAxisLayer(int seedIndex, double horizontal,
            double vertical, double frequency, double smear) {}

    /**
     * Noise functions take double coordinates and never column parameters, so column and sample
     * code can both call them.
     */
    private String defineNoise(Noise noise, String body) {
        return define(noise, body, "double x,double y,double z"
            + (seedGrid ? SEED_PARAMETERS : ""));
    }

    /**
     * Assigns the next seed index, then packs that noise's table and offsets into the growing
     * buffers.
     */
    private int appendSeed(Noise noise) {
        int index = noiseIndices.size();
        int firstWord = index * WORDS_PER_PERMUTATION;
        // Growth happens when the next table would start at the array's end. Capacities go 64,
        // 128, 256 words and 3, 6, 12 offsets, staying in step so offset slots exist for every
        // table.
        if (firstWord == permutations.length) {
            permutations = Arrays.copyOf(
                permutations, Math.max(WORDS_PER_PERMUTATION, permutations.length * 2));
            offsets = Arrays.copyOf(offsets, Math.max(
                OFFSETS_PER_NOISE, offsets.length * 2));
        }
        byte[] bytes = (byte[]) read(noise, "perms");
        for (int i = 0; i < PERMUTATION_SIZE; i++) {
            // Byte i goes into word i/4 at bit 8*(i%4), the layout rw_seed_perm reads. Freshly
            // grown words are zero, so OR is enough.
            permutations[firstWord + i / 4] |=
                (bytes[i] & 255) << (8 * (i % 4));
        }
        int offset = index * OFFSETS_PER_NOISE;
        offsets[offset] = ((Number) read(noise, "offsetX")).doubleValue();
        offsets[offset + 1] = ((Number) read(noise, "offsetY")).doubleValue();
        offsets[offset + 2] = ((Number) read(noise, "offsetZ")).doubleValue();
        return index;
    }

}
