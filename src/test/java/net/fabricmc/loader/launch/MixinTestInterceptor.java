// Test-side stand-in for Fabric Loader's launch: JUnit loads test classes through MixinLaunch's class loader,
// so tests see the mixins applied.
package net.fabricmc.loader.launch;

import org.junit.platform.launcher.LauncherInterceptor;

public final class MixinTestInterceptor implements LauncherInterceptor {
    @Override
    public <T> T intercept(Invocation<T> invocation) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(MixinLaunch.classLoader());
        try {
            return invocation.proceed();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {}
}
