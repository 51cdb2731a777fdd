// Stand-in for Minecraft's CubicSpline: a piecewise cubic Hermite curve over a coordinate, with nested splines as values.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

public interface CubicSpline<C> {
    float apply(ToDoubleFunction<C> coordinates);

    <D> CubicSpline<D> mapCoordinates(Function<C, D> mapper);

    Interval range(Function<C, Interval> coordinates);

    static <C> CubicSpline<C> constant(float value) { return new Constant<>(value); }

    /**
     * Lengths of locations, values and derivatives go unchecked here, unlike the game, whose
     * multipoint spline throws on mismatched sizes or an empty point list.
     */
    static <C> CubicSpline<C> multipoint(C coordinate, float[] locations, float[] values, float[] derivatives) {
        List<CubicSpline<C>> points = new ArrayList<>();
        for (float value : values) points.add(constant(value));
        return new Multipoint<>(coordinate, locations, points, derivatives);
    }

    record Constant<C>(float value) implements CubicSpline<C> {
        public float apply(ToDoubleFunction<C> coordinates) { return value; }

        public <D> CubicSpline<D> mapCoordinates(Function<C, D> mapper) { return new Constant<>(value); }

        public Interval range(Function<C, Interval> coordinates) { return Interval.ofExact(value); }
    }

    record Multipoint<C>(C coordinate, float[] locations, List<CubicSpline<C>> values, float[] derivatives)
            implements CubicSpline<C> {
        public float apply(ToDoubleFunction<C> coordinates) {
            float t = (float) coordinates.applyAsDouble(coordinate);
            float[] loc = locations;
            if (t < loc[0]) return values.getFirst().apply(coordinates) + (t - loc[0]) * derivatives[0];
            for (int i = 0; i < loc.length - 1; i++) {
                if (t < loc[i + 1]) {
                    float h = loc[i + 1] - loc[i], a = (t - loc[i]) / h;
                    float v0 = values.get(i).apply(coordinates), v1 = values.get(i + 1).apply(coordinates);
                    float delta = v1 - v0;
                    return Mth.lerp(a, v0, v1) + a * (1.0F - a)
                            * Mth.lerp(a, derivatives[i] * h - delta, -derivatives[i + 1] * h + delta);
                }
            }
            int last = loc.length - 1;
            return values.get(last).apply(coordinates) + (t - loc[last]) * derivatives[last];
        }

        @Override
        public String toString() {
            return "Multipoint[" + coordinate + ", " + Arrays.toString(locations) + ", " + values + ", " + Arrays.toString(derivatives) + "]";
        }

        public <D> CubicSpline<D> mapCoordinates(Function<C, D> mapper) {
            return new Multipoint<>(mapper.apply(coordinate), locations,
                    values.stream().map(v -> v.mapCoordinates(mapper)).toList(), derivatives);
        }

        public Interval range(Function<C, Interval> coordinates) {
            Interval t = coordinates.apply(coordinate);
            if (t.isNaI()) return Interval.NaI;
            int last = locations.length - 1;
            List<Interval> vs = values.stream().map(v -> v.range(coordinates)).toList();
            if (vs.stream().anyMatch(Interval::isNaI)) return Interval.NaI;
            float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < last; i++) {
                Interval a = vs.get(i), b = vs.get(i + 1);
                float min = Math.min(a.min(), b.min()), max = Math.max(a.max(), b.max());
                float slope = Math.max(Math.abs(derivatives[i]), Math.abs(derivatives[i + 1]));
                float bulge = 0.25F * (slope * (locations[i + 1] - locations[i]) + (max - min));
                lo = Math.min(lo, min - bulge);
                hi = Math.max(hi, max + bulge);
            }
            float below = derivatives[0] == 0.0F ? 0.0F : (Math.min(t.min(), locations[0]) - locations[0]) * derivatives[0];
            float above = derivatives[last] == 0.0F ? 0.0F : (Math.max(t.max(), locations[last]) - locations[last]) * derivatives[last];
            lo = Math.min(Math.min(lo, vs.getFirst().min() + Math.min(0.0F, below)), vs.get(last).min() + Math.min(0.0F, above));
            hi = Math.max(Math.max(hi, vs.getFirst().max() + Math.max(0.0F, below)), vs.get(last).max() + Math.max(0.0F, above));
            return Interval.of(lo, hi).widen();
        }
    }
}
