/*
 * Which OpenCL device kind a runtime requests: AUTO, GPU or CPU.
 */
package net.syralia.roadweaver.terrain.opencl;

public enum OpenCLDevicePreference {
    AUTO,
    GPU,
    CPU
}
