// Stand-in for Minecraft's Interval: a closed float range bounding density values, or NaI when unknown.
package net.minecraft.util;

public record Interval(float min, float max) {
    public static final Interval NaI = new Interval(Float.NaN, Float.NaN);
    private static final Interval ALL = new Interval(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);

    public interface FloatMap { float apply(float value); }

    public static Interval of(float min, float max) {
        return Float.isNaN(min) || Float.isNaN(max) || min > max ? NaI : new Interval(min, max);
    }

    public static Interval ofExact(float value) { return of(value, value); }

    public boolean isNaI() { return Float.isNaN(min) || Float.isNaN(max); }

    public static Interval add(Interval a, Interval b) {
        return a.isNaI() || b.isNaI() ? NaI : of(a.min + b.min, a.max + b.max);
    }

    public static Interval sub(Interval a, Interval b) {
        return a.isNaI() || b.isNaI() ? NaI : of(a.min - b.max, a.max - b.min);
    }

    public static Interval mul(Interval a, Interval b) {
        if (a.isNaI() || b.isNaI()) return NaI;
        if (!a.finite() || !b.finite()) return ALL;
        float p = a.min * b.min, q = a.min * b.max, r = a.max * b.min, s = a.max * b.max;
        return of(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
    }

    public static Interval div(Interval a, Interval b) {
        if (a.isNaI() || b.isNaI()) return NaI;
        if (!(b.min > 0 || b.max < 0) || !a.finite() || !b.finite()) return ALL;
        float p = a.min / b.min, q = a.min / b.max, r = a.max / b.min, s = a.max / b.max;
        return of(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
    }

    public static Interval min(Interval a, Interval b) {
        return a.isNaI() || b.isNaI() ? NaI : of(Math.min(a.min, b.min), Math.min(a.max, b.max));
    }

    public static Interval max(Interval a, Interval b) {
        return a.isNaI() || b.isNaI() ? NaI : of(Math.max(a.min, b.min), Math.max(a.max, b.max));
    }

    public static Interval lerp(Interval alpha, Interval a, Interval b) {
        return add(a, mul(alpha, sub(b, a)));
    }

    public static Interval clamp(Interval a, float min, float max) {
        return mapMonotonic(a, v -> Math.min(Math.max(v, min), max));
    }

    public static Interval abs(Interval a) {
        if (a.isNaI()) return NaI;
        if (a.min >= 0) return a;
        return a.max <= 0 ? of(-a.max, -a.min) : of(0.0F, Math.max(-a.min, a.max));
    }

    public static Interval square(Interval a) {
        Interval m = abs(a);
        return m.isNaI() ? NaI : of(m.min * m.min, m.max * m.max);
    }

    public static Interval mapMonotonic(Interval a, FloatMap f) {
        return a.isNaI() ? NaI : of(f.apply(a.min), f.apply(a.max));
    }

    public Interval widen() {
        if (isNaI()) return this;
        return of(min - Math.abs(min) * 1.0E-5F - Float.MIN_NORMAL, max + Math.abs(max) * 1.0E-5F + Float.MIN_NORMAL);
    }

    private boolean finite() { return Float.isFinite(min) && Float.isFinite(max); }
}
