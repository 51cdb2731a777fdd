package net.syralia.roadweaver.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.fabricmc.loader.api.FabricLoader;
import net.syralia.roadweaver.util.FileStorageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the live config that every service reads, loaded from and saved to
 * {@code config/roadweaver.json}.
 */
public final class ConfigService {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static volatile ModConfig config = defaults();

    private ConfigService() {
    }

    public static ModConfig get() {
        return config;
    }

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("roadweaver.json");
    }

    public static void load() {
        load(file());
    }

    /**
     * Reads the file, sanitizes it and writes the result back, so the file always holds every
     * setting. A missing or unreadable file gives the defaults; an unreadable one is set aside.
     */
    public static void load(Path file) {
        ModConfig loaded = null;
        if (Files.isRegularFile(file)) {
            try {
                loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), ModConfig.class);
            } catch (IOException | JsonParseException e) {
                FileStorageIO.quarantineCorrupt(file, LOGGER, "配置文件无法读取，已改用默认配置");
            }
        }
        if (loaded == null) loaded = new ModConfig();
        loaded.sanitize();
        config = loaded;
        save(file);
    }

    public static void save() {
        save(file());
    }

    public static void save(Path file) {
        ModConfig current = config;
        current.sanitize();
        try {
            FileStorageIO.writeBytesAtomic(file, GSON.toJson(current).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.warn("配置文件写入失败: {}", file, e);
        }
    }

    private static ModConfig defaults() {
        ModConfig defaults = new ModConfig();
        defaults.sanitize();
        return defaults;
    }
}
