package net.syralia.roadweaver.terrain.opencl;

import java.lang.reflect.Field;

/** Reads the private fields of the game's seeded noises and samplers that the compiler translates. */
final class DensityGraphReflection {
    private DensityGraphReflection() {
    }

    /** The named field of the target or of a superclass; null when there is none or it cannot be read. */
    static Object read(Object target, String fieldName) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException missing) {
                // Look in the superclass.
            } catch (ReflectiveOperationException | RuntimeException inaccessible) {
                return null;
            }
        }
        return null;
    }
}
