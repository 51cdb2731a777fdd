package net.syralia.roadweaver.config.sub;

public final class PerformanceConfig {
    // 后台寻路线程占空比（百分比）
    private int threadDutyCycle = 50;

    // 初始生成的种子采样线程数
    private int initialGenerationThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    // OpenCL 精确采样总开关
    private boolean openclAccurateSamplingEnabled = true;

    // OpenCL 设备偏好：AUTO、GPU 或 CPU；为空等同 AUTO
    private String openclDevicePreference = "AUTO";

    // 用 CPU 结果校验 OpenCL 采样
    private boolean openclValidateSamples = false;

    public int threadDutyCycle() { return threadDutyCycle; }

    public int initialGenerationThreads() { return initialGenerationThreads; }

    public boolean openclAccurateSamplingEnabled() { return openclAccurateSamplingEnabled; }

    public String openclDevicePreference() { return openclDevicePreference; }

    public boolean openclValidateSamples() { return openclValidateSamples; }

    public void sanitize() {
        // A duty cycle is a percentage; 0 would stall every throttled search.
        threadDutyCycle = Math.clamp(threadDutyCycle, 1, 100);
        // Bounded seed sampling takes min(threads, processors) workers with no floor of its own.
        initialGenerationThreads = Math.clamp(initialGenerationThreads, 1, 64);
    }
}
