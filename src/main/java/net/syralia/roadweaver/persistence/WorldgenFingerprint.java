package net.syralia.roadweaver.persistence;

/**
 * Identifies a level's world-generation setup: a hex namespace that names its stored terrain, the
 * version of the scheme that made it, and the game data version (0 for a session-only identity).
 */
public record WorldgenFingerprint(String namespace, int version, int dataVersion) {
}
