/*
 * Maps a structure marker to the sprite drawn for it, using sprites in the roadweaver namespace
 * under atlas/structures and falling back to a generic place sprite. A static table is built once:
 * each listed name gets its own sprite, some extra names reuse another entry's sprite, and every
 * abandoned camp biome variant points at one shared camp sprite. Each key is stored both bare and
 * with a minecraft: prefix, so a lookup matches either form.
 */
package net.syralia.roadweaver.client.atlas;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.syralia.roadweaver.map.atlas.AtlasTile;

final class AtlasStructureIcons {
    private static final Identifier PLACE = sprite("place");
    /**
     * Static initialisers run in declaration order, so PLACE exists before the table is built;
     * Map.copyOf leaves the finished table unmodifiable.
     */
    private static final Map<String, Identifier> SPRITES = sprites();

    private static Identifier sprite(String name) {
        return Identifier.fromNamespaceAndPath("roadweaver", "atlas/structures/" + name);
    }

    private static Map<String, Identifier> sprites() {
        Map<String, Identifier> sprites = new HashMap<>();
        for (String name : new String[] {
                "ancient_city", "bastion_remnant", "buried_treasure", "desert_pyramid", "end_city",
                "fortress", "igloo", "jungle_pyramid", "mansion", "monument",
                "nether_fossil", "ocean_ruin_cold", "ocean_ruin_warm", "pillager_outpost", "stronghold",
                "swamp_hut", "trail_ruins", "trial_chambers", "village_desert", "village_savanna",
                "village_snowy", "village_taiga"
        }) add(sprites, name);
        // The first argument names the sprite and the rest are extra keys for it, so both
        // village_plains and village resolve to the village_plains sprite.
        add(sprites, "village_plains", "village");
        add(sprites, "mineshaft", "mineshaft_mesa");
        add(sprites, "shipwreck", "shipwreck_beached");
        add(sprites, "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain",
                "ruined_portal_nether", "ruined_portal_ocean", "ruined_portal_swamp");
        Identifier camp = sprite("abandoned_camp");
        for (String biome : new String[] {
                "bamboo_jungle", "birch_forest", "cherry_grove", "dappled_forest", "flower_forest",
                "forest", "meadow", "old_growth_birch_forest", "old_growth_pine_taiga", "old_growth_spruce_taiga",
                "pale_garden", "savanna", "snowy_taiga", "sparse_jungle", "swamp",
                "taiga", "windswept_forest", "wooded_badlands"
        }) bind(sprites, "abandoned_camp_" + biome, camp);
        return Map.copyOf(sprites);
    }

    private static void add(Map<String, Identifier> sprites, String name, String... aliases) {
        Identifier sprite = sprite(name);
        bind(sprites, name, sprite);
        for (String alias : aliases) bind(sprites, alias, sprite);
    }

    private static void bind(Map<String, Identifier> sprites, String name, Identifier sprite) {
        sprites.put("minecraft:" + name, sprite);
        sprites.put(name, sprite);
    }

    static Identifier get(AtlasTile.Marker marker) {
        // A marker with no name or with status manual gets the place sprite, as does any name
        // missing from the table.
        if (marker.name() == null || "manual".equals(marker.status())) return PLACE;
        return SPRITES.getOrDefault(marker.name(), PLACE);
    }

    private AtlasStructureIcons() {
    }
}
