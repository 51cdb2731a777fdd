/*
 * Priority levels for OpenCL submissions; interpolated stage sampling uses ACCURATE.
 */
package net.syralia.roadweaver.terrain.opencl;

/** OpenCL 提交使用的优先级。 */
enum OpenCLSubmissionPriority {
    ACCURATE,
    COARSE,
    MAINTENANCE
}
