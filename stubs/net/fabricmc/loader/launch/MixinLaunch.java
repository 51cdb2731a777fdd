// Stand-in for Fabric Loader's launcher: bootstraps sponge-mixin with the mods' configs and starts the host
// through a class loader that applies the mixins.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class MixinLaunch {
    static volatile ClassLoader loader;
    /** A dedicated server: the mixin side is the server's, so the configs' client mixins do not apply. */
    static volatile boolean dedicated;

    private MixinLaunch() {}

    /** The single class loader that defines game, mod and test classes with the mixins applied. */
    public static synchronized ClassLoader classLoader() {
        if (loader != null) return loader;
        ClassLoader parent = MixinLaunch.class.getClassLoader();
        // Named outright: sponge-mixin's own service entries break the lookup when its jar comes first on the class path.
        if (System.getProperty("mixin.service") == null) System.setProperty("mixin.service", LaunchMixinService.class.getName());
        MixinBootstrap.init();
        for (JsonObject mod : mods()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        LaunchMixinService service = (LaunchMixinService) MixinService.getService();
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        loader = new TransformingClassLoader(parent, service.createTransformer());
        return loader;
    }

    /** Every fabric.mod.json on the class path, parsed. */
    public static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return mods;
    }

    /** Starts net.fabricmc.loader.host.Host#main(String[]) through {@link #classLoader()}. */
    public static void main(String[] args) throws Throwable {
        dedicated = List.of(args).contains("--dedicated");
        ClassLoader loader = classLoader();
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> host = Class.forName("net.fabricmc.loader.host.Host", true, loader);
        try {
            host.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
