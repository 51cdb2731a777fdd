/*
 * Chooses the accurate-height backend for a level: an OpenCL backend when the config enables it
 * and one can be created, otherwise the given CPU backend.
 */
package net.syralia.roadweaver.terrain;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightBackend;
import net.syralia.roadweaver.terrain.accurate.CpuAccurateHeightBackend;
import net.syralia.roadweaver.terrain.opencl.OpenCLAccurateHeightBackend;

/** 按配置选择精确高度后端；GPU 不可用时回退到 CPU。 */
public final class AccurateHeightBackends {
    private AccurateHeightBackends() {
    }

    public static AccurateHeightBackend create(ServerLevel level, CpuAccurateHeightBackend cpu) {
        if (ConfigService.get().performance().openclAccurateSamplingEnabled()) {
            // tryCreate is also handed the CPU backend; a null result means no OpenCL backend
            // could be made, and the code falls through to returning the CPU backend.
            AccurateHeightBackend gpu = OpenCLAccurateHeightBackend.tryCreate(level, cpu);
            if (gpu != null) {
                return gpu;
            }
        }
        return cpu;
    }
}
