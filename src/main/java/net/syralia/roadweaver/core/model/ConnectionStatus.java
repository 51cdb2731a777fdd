package net.syralia.roadweaver.core.model;

/**
 * Life cycle of a planned road between two structures; saved by name.
 */
public enum ConnectionStatus {
    PLANNED,
    GENERATING,
    COMPLETED,
    FAILED
}
