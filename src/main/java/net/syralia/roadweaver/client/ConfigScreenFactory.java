/*
 * Creates the config screen by handing the parent screen to the Fabric implementation class; the
 * annotations mark the method as supplied per platform.
 */
package net.syralia.roadweaver.client;

import dev.architectury.injectables.annotations.ExpectPlatform;

import net.minecraft.client.gui.screens.Screen;
import net.syralia.roadweaver.client.fabric.ConfigScreenFactoryImpl;

/**
 * Platform-specific config screen creation.
 */
public class ConfigScreenFactory {

    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static Screen createConfigScreen(Screen parent) {
        return ConfigScreenFactoryImpl.createConfigScreen(parent);
    }
}
