package net.syralia.roadweaver.core.model;

/**
 * Direction-independent identity of an edge: the packed endpoint positions, smaller first.
 */
public record PlannedPathKey(long first, long second) {
    public static PlannedPathKey of(StructureConnection connection) {
        long a = connection.from().asLong();
        long b = connection.to().asLong();
        return new PlannedPathKey(Math.min(a, b), Math.max(a, b));
    }
}
