/*
 * Holds the experimental road generator's settings: an enabled flag, an optional seed-sampling
 * backend override, and planning and pathfinding sub-configs, which sanitize refills and
 * normalizes.
 */
package net.syralia.roadweaver.config.sub;

public final class ExperimentalRoadConfig {
    public enum SeedSamplingBackend {
        CPU,
        OPENCL
    }

    // 新道路生成是否启用
    private volatile boolean enabled = true;

    // 种子采样后端；为空表示沿用 OpenCL 总开关 + 设备偏好推导
    private volatile SeedSamplingBackend seedSamplingBackend;

    // ---- 新道路生成子配置 ----
    private PlanningConfig planning = new PlanningConfig();
    private PathfindingCostConfig pathfinding = PathfindingCostConfig.forPrediction();

    public boolean enabled() { return enabled; }
    public void setEnabled(boolean value) { this.enabled = value; }

    // ---- 采样后端 ----
    public SeedSamplingBackend seedSamplingBackend(PerformanceConfig performance) {
        // Reads the volatile field once so the null check and the return see the same value.
        SeedSamplingBackend selected = seedSamplingBackend;
        if (selected != null) {
            return selected;
        }
        // With no override, OPENCL is chosen only if accurate OpenCL sampling is on and the
        // preference is not exactly "CPU"; for example, "GPU" gives OPENCL.
        return performance.openclAccurateSamplingEnabled()
                && !"CPU".equals(performance.openclDevicePreference())
                ? SeedSamplingBackend.OPENCL
                : SeedSamplingBackend.CPU;
    }

    public void setSeedSamplingBackend(SeedSamplingBackend value) {
        this.seedSamplingBackend = value;
    }

    // ---- 新道路子配置访问 ----
    public PlanningConfig planning() { return planning; }
    public PathfindingCostConfig pathfinding() { return pathfinding; }

    public void sanitize() {
        // Rebuilding null sub-configs first keeps the calls below from throwing
        // NullPointerException.
        if (planning == null) planning = new PlanningConfig();
        if (pathfinding == null) pathfinding = PathfindingCostConfig.forPrediction();
        planning.sanitize();
        pathfinding.useBlockSteps();
        pathfinding.sanitize();
    }
}
