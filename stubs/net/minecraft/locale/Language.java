// Stand-in for Minecraft's Language: the en_us texts of every mod on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.launch.MixinLaunch;

public final class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        for (JsonObject mod : MixinLaunch.mods()) {
            // Only en_us files are read, so texts are always English; in the game, the client
            // swaps in its selected language and falls back to English.
            String path = "/assets/" + mod.get("id").getAsString() + "/lang/en_us.json";
            try (InputStream in = Language.class.getResourceAsStream(path)) {
                if (in == null) continue;
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    texts.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable " + path, e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
