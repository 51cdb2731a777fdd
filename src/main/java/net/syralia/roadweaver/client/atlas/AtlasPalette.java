/*
 * Turns block states and sampled terrain into packed RGB colors for the atlas view, then shades
 * them per face. `block` picks a top and side color by testing leaves, specific blocks, tags and
 * registry path prefixes in a fixed order. If nothing matches, it falls back to the block's map
 * color pulled toward stone. `terrainTop`, `terrainSide` and `water` derive colors for sampled
 * ground and water, and `lit` scales a color by sky light with a per-face tint. All blending runs
 * through `mix`, `blend` and `channel`, which work on each 8-bit channel separately and clamp to
 * 0..255.
 */
package net.syralia.roadweaver.client.atlas;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** Block face pigments composed from vanilla block data. */
final class AtlasPalette {

    private static final int GRASS = 0x82A75A;
    private static final int EARTH = 0x916E52;
    private static final int STONE = 0x8B8989;
    private static final int SAND = 0xD8BC86;

    /**
     * The top color is used only for UP; every other direction, DOWN included, gets the side
     * color.
     */
    record Pigment(int top, int side) {

        Pigment(int color) { this(color, color); }

        int face(Direction face) {
            return face == Direction.UP ? this.top : this.side;
        }
    }

    /**
     * The `id` is the registry path without its namespace, so the prefix tests below match any
     * namespace. The order of the tests decides overlaps: for example "stone_bricks" is caught by
     * the stone test before the "brick" prefix test is reached.
     */
    static Pigment block(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (state.is(BlockTags.LEAVES)) {
            return new Pigment(switch (id) {
                case "spruce_leaves" -> 0x436E54;
                case "birch_leaves" -> 0x90AD62;
                case "jungle_leaves" -> 0x5F984B;
                case "dark_oak_leaves" -> 0x526F3E;
                case "mangrove_leaves" -> 0x568457;
                case "cherry_leaves" -> 0xCF899D;
                case "pale_oak_leaves" -> 0x839288;
                case "azalea_leaves", "flowering_azalea_leaves" -> 0x77A056;
                default -> 0x6B943E;
            });
        }
        // The side color is EARTH moved 16% of the way toward GRASS.
        if (state.is(Blocks.GRASS_BLOCK)) return new Pigment(GRASS, mix(EARTH, GRASS, 0.16));
        if (state.is(Blocks.DIRT_PATH)) return new Pigment(0xB69764, EARTH);
        // GRASS_BLOCK and DIRT_PATH are tested first, so their two-tone pigments win over this
        // single-color dirt case.
        if (state.is(BlockTags.DIRT)) return new Pigment(state.is(Blocks.PODZOL) ? 0x826148 : EARTH);
        if (state.is(BlockTags.SAND)) return new Pigment(state.is(Blocks.RED_SAND) ? 0xC48550 : SAND);
        if (state.is(Blocks.GRAVEL)) return new Pigment(0xA29A8D);
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) return new Pigment(0xE5EDEC);
        if ("stone".equals(id) || id.startsWith("stone_") || id.startsWith("cobblestone")) {
            return new Pigment(STONE);
        }
        if (id.startsWith("brick")) return new Pigment(0xB76651);
        if (state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)) {
            return new Pigment(0xB2D6D7, 0x87B4BD);
        }

        // The "stripped_" prefix is removed so that, for example, "stripped_oak_log" is looked up
        // as "oak_log".
        boolean stripped = id.startsWith("stripped_");
        int wood = wood(stripped ? id.substring("stripped_".length()) : id);
        // `wood` returns 0 when no prefix matches, so zero means "not wood". Only unstripped logs
        // get a darker side, which is the wood color moved 62% toward 0x524136.
        if (wood != 0) {
            return state.is(BlockTags.LOGS) && !stripped
                    ? new Pigment(wood, mix(wood, 0x524136, 0.62))
                    : new Pigment(wood);
        }

        // The map color is queried with an empty getter at the origin, so any position-dependent
        // map color is not reflected. NONE falls back to plain STONE; any other color is moved 22%
        // toward STONE.
        MapColor color = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        return new Pigment(
                color == MapColor.NONE ? STONE : mix(color.col, STONE, 0.22));
    }

    /**
     * None of the prefixes starts another: "dark_oak_" and "pale_oak_" do not begin with "oak_".
     * That makes the order of the tests irrelevant to the result.
     */
    private static int wood(String id) {
        if (id.startsWith("oak_")) return 0xC69C65;
        if (id.startsWith("spruce_")) return 0x9A6946;
        if (id.startsWith("birch_")) return 0xDBBF91;
        if (id.startsWith("dark_oak_")) return 0x825B44;
        if (id.startsWith("jungle_")) return 0xB78560;
        if (id.startsWith("acacia_")) return 0xC2825C;
        if (id.startsWith("mangrove_")) return 0xAD6251;
        if (id.startsWith("cherry_")) return 0xD7A292;
        if (id.startsWith("pale_oak_")) return 0xC9BEB0;
        if (id.startsWith("bamboo_")) return 0xC9B279;
        if (id.startsWith("crimson_")) return 0xA6657C;
        if (id.startsWith("warped_")) return 0x5A968C;
        return 0;
    }

    /**
     * Underwater terrain ignores `sample` and gets a fixed mix of SAND and STONE. Dry terrain is
     * `sample` pulled 19% toward GRASS.
     */
    static int terrainTop(int sample, boolean underwater) {
        return underwater ? mix(SAND, STONE, 0.26) : mix(sample, GRASS, 0.19);
    }

    static int terrainSide(int top) { return mix(top, EARTH, 0.4); }

    /**
     * Depth is scaled over 15 and clamped, so a negative depth acts as 0 and anything at or beyond
     * 15 acts as 15. Alpha runs from 0xAA at depth 0 up to 0xAA+0x3C at depth 15. For example,
     * depth 5 gives t = 1/3, so alpha is 170 + 20 = 190.
     */
    static int water(int depth) {
        double t = Math.clamp(depth / 15.0, 0.0, 1.0);
        return ((int) (0xAA + 0x3C * t)) << 24 | mix(0x67BECB, 0x31769D, t);
    }

    /**
     * Green is never tinted. The result is always opaque, because `shade` drops the input's top
     * byte and sets alpha to 0xFF.
     */
    static int lit(int color, Direction face, double skyLight) {
        return switch (face) {
            case UP -> shade(color, skyLight * 1.045, 1.03, 1.0, 0.96);
            case NORTH -> shade(color, skyLight * 0.91, 1.035, 1.0, 0.95);
            case SOUTH -> shade(color, skyLight * 0.75, 0.97, 1.0, 1.08);
            case WEST -> shade(color, skyLight * 0.84, 1.02, 1.0, 0.98);
            case EAST -> shade(color, skyLight * 0.70, 0.94, 1.0, 1.11);
            case DOWN -> shade(color, skyLight * 0.60, 0.94, 1.0, 1.10);
        };
    }

    private static int shade(int color, double light,
            double red, double green, double blue) {
        int r = channel(((color >> 16) & 0xFF) * light * red);
        int g = channel(((color >> 8) & 0xFF) * light * green);
        int b = channel((color & 0xFF) * light * blue);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Linear interpolation per channel: ratio 0 yields `left` and ratio 1 yields `right`. The
     * result has a zero alpha byte. For example, blending red values 0 and 255 at 0.5 gives 127.5,
     * which rounds to 128.
     */
    private static int mix(int left, int right, double ratio) {
        int red = blend((left >> 16) & 0xFF, (right >> 16) & 0xFF, ratio);
        int green = blend((left >> 8) & 0xFF, (right >> 8) & 0xFF, ratio);
        int blue = blend(left & 0xFF, right & 0xFF, ratio);
        return red << 16 | green << 8 | blue;
    }

    private static int blend(int left, int right, double ratio) {
        return channel(left + (right - left) * ratio);
    }

    /**
     * The clamp matters for bright faces. A channel of 250 under UP with full light becomes 250 ×
     * 1.045 × 1.03 ≈ 269, which is capped at 255.
     */
    private static int channel(double value) {
        return Math.clamp((int) Math.round(value), 0, 255);
    }

    private AtlasPalette() {}
}
