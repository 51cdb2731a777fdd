/*
 * Drives the client end to end through HostClient actions (keys, clicks, drags, scrolls, named
 * buttons, the structure marker and waits) against one server started for the whole class, then
 * checks what was drawn or shown: gui texts and sprites, toasts, chat messages and gizmos. The
 * server, player and client are static and shared, so tests see each other's world and config
 * changes. After each test the screen is cleared and the player's permission set back to 4. Each
 * test opens the atlas itself with openAtlas, and tickUntil bounds every wait so that a hang fails
 * the test instead of blocking it.
 */
package net.syralia.roadweaver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.host.Host;
import net.fabricmc.loader.host.HostClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.syralia.roadweaver.client.atlas.AtlasScreen;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.PlanningConfig;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.persistence.StructureFileStorage;
import net.syralia.roadweaver.planning.path.RawPathDebugService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** The client as its entry point joins it, on a world of seed 42, with the server behind the in-memory network. */
class AtlasClientTest {
    /** The info bar: name, block x, y, z, then source or status. */
    private static final Pattern SELECTION = Pattern.compile("^(.+)  (-?\\d+), (-?\\d+), (-?\\d+)  (.*)$");
    /**
     * A screen point used for picks, drags and zooms; the tests compare picks taken relative to it
     * rather than expecting given block coordinates.
     */
    private static final int CENTER_X = 213;
    private static final int CENTER_Y = 100;

    /** Kept: a prediction job may still finish writing a tile after the server stops. */
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    /**
     * Set up once in joinAWorldWithRawPathsCaptured and shared by all tests.
     */
    static MinecraftServer server;
    static ServerPlayer player;
    static HostClient client;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void joinAWorldWithRawPathsCaptured() throws Exception {
        Host.initialize(dir);
        Path config = Files.createDirectories(dir.resolve("config")).resolve("roadweaver.json");
        // Raw-path capture is switched on before the server starts; the raw-path test later
        // rewrites this same file to turn it off.
        Files.writeString(config, "{\"planning\": {\"debugRawPaths\": true}, \"experimental\": {\"seedSamplingBackend\": \"CPU\"}}");
        ConfigService.load(config);
        // Seed 42 with a progress listener that ignores its updates.
        server = new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { });
        server.startServer();
        player = server.joinPlayer("Player");
        player.setPermissionLevel(4);
        client = new HostClient(server, server.overworld(), player);
        // Attaches this player to the in-memory networking; leave passes null to detach it again.
        ServerPlayNetworking.connect(server, player);
    }

    @AfterAll
    static void leave() {
        // The client disconnects before the networking is detached and the server stops.
        mc.disconnect();
        ServerPlayNetworking.connect(server, null);
        server.stopServer();
    }

    @AfterEach
    void closeTheScreen() {
        mc.gui.setScreen(null);
        player.setPermissionLevel(4);
    }

    private static void tickUntil(BooleanSupplier done, String what) {
        // Ticks the client at most 400 times and stops early once the condition holds; a condition
        // already true costs no tick.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) client.tick();
        assertTrue(done.getAsBoolean(), "timed out waiting for " + what);
    }

    private static List<String> texts() {
        return mc.gameRenderer.gui().texts();
    }

    private static boolean iconsDrawn() {
        // True when any drawn sprite lies under atlas/structures/, the path of the structure
        // icons.
        return mc.gameRenderer.gui().sprites().stream().anyMatch(s -> s.id().getPath().startsWith("atlas/structures/"));
    }

    /** Opens the atlas with its key and waits until the overlays have put structure icons on it. */
    private static AtlasScreen openAtlas() {
        client.act("key:M");
        AtlasScreen screen = assertInstanceOf(AtlasScreen.class, mc.gui.screen());
        // Opening the atlas is not enough for tests that use the marker; they need the icons drawn
        // first.
        tickUntil(AtlasClientTest::iconsDrawn, "structure icons");
        return screen;
    }

    /** Picks at the point with the left button and returns the info bar's block x, y, z. */
    private static int[] pick(int x, int y) {
        client.act("click:" + x + "," + y + ",0");
        // Takes the first text shaped like the info bar and fails the test when there is none; for
        // "Village  12, 64, -30  Predicted" groups 2 to 4 give {12, 64, -30}.
        Matcher info = texts().stream().map(SELECTION::matcher).filter(Matcher::matches).findFirst().orElseThrow();
        return new int[] {Integer.parseInt(info.group(2)), Integer.parseInt(info.group(3)), Integer.parseInt(info.group(4))};
    }

    @Test
    void theAtlasStreamsTilesFromTheServerDrawsThemAndPicksTheGround() {
        // Baseline of instances drawn so far, so only drawing after the atlas opens counts toward
        // the 100,000 awaited below.
        long drawn = RenderSystem.getDevice().instancesDrawn();
        openAtlas();
        tickUntil(() -> RenderSystem.getDevice().instancesDrawn() > drawn + 100_000, "terrain drawn");

        // Below the player the ground is explored; a pick finds it, a road or a structure near the player.
        client.act("button:2D");
        int[] at = pick(CENTER_X, 120);
        // The picked block must be within 24 blocks of the player in both x and z.
        assertTrue(Math.abs(at[0] - player.getBlockX()) < 24 && Math.abs(at[2] - player.getBlockZ()) < 24, List.of(at[0], at[2]).toString());
        assertTrue(texts().stream().anyMatch(t -> SELECTION.matcher(t).matches()
                && (t.endsWith("every 1 blocks") || t.startsWith("Roads") || t.endsWith("Predicted"))), texts().toString());
    }

    @Test
    void dragPansTheWheelZoomsTheButtonCentresAndTheViewSwitches() {
        // 2D offers no structure menu; the view key switches back to 3D, where it does.
        openAtlas();
        client.act("button:2D");
        tickUntil(AtlasClientTest::iconsDrawn, "structure icons in 2D");
        // In 2D the marker must not offer the teleport entry.
        client.act("marker");
        assertFalse(texts().contains("Teleport here"));
        // P switches the view back to 3D, after which the text "2D" is shown.
        client.act("key:P");
        assertTrue(texts().contains("2D"));
        tickUntil(AtlasClientTest::iconsDrawn, "structure icons in 3D");
        client.act("marker");
        assertTrue(texts().contains("Teleport here"));

        // In 2D the picks look straight down, so tiles that arrive meanwhile do not move them.
        client.act("key:P");
        int[] start = pick(CENTER_X, CENTER_Y);
        // Drags from the centre by 120 pixels along x; the check accepts a move of more than 20
        // blocks in x or in z.
        client.act("drag:" + CENTER_X + "," + CENTER_Y + ",120,0,0");
        int[] panned = pick(CENTER_X, CENTER_Y);
        assertTrue(panned[0] < start[0] - 20 || Math.abs(panned[2] - start[2]) > 20, "moved " + start[0] + " → " + panned[0]);
        client.act("button:Center");
        // Center brings the centre pick back to the starting x within 2 blocks.
        assertEquals(start[0], pick(CENTER_X, CENTER_Y)[0], 2);

        // Zoom keeps the point under the cursor, so a point away from it comes closer in.
        int[] far = pick(CENTER_X + 150, CENTER_Y);
        // Zooms in by 3 at the centre, then waits 10 ticks before picking again.
        client.act("scroll:" + CENTER_X + "," + CENTER_Y + ",3");
        client.act("wait:10");
        int[] zoomed = pick(CENTER_X + 150, CENTER_Y);
        // The point 150 pixels right of the centre must now pick a block nearer the starting pick
        // than before the zoom.
        assertTrue(Math.hypot(zoomed[0] - start[0], zoomed[2] - start[2]) < Math.hypot(far[0] - start[0], far[2] - start[2]),
                "zoom in brings " + far[0] + "," + far[2] + " to " + zoomed[0] + "," + zoomed[2]);
    }

    @Test
    void theStructureMenuTeleportsAnOperatorAndTellsOthersTheyMayNot() {
        openAtlas();
        // Permission 0 still shows the menu entry; the server refuses the request and the atlas
        // stays open.
        player.setPermissionLevel(0);
        client.act("marker");
        assertTrue(texts().contains("Teleport here"), texts().toString());
        client.act("button:Teleport");
        tickUntil(() -> mc.gui.toastManager().showing().containsValue("Teleport: You may not teleport from the map"), "denied");
        assertInstanceOf(AtlasScreen.class, mc.gui.screen());

        player.setPermissionLevel(4);
        client.act("marker");
        client.act("button:Teleport");
        assertTrue(mc.gui.toastManager().showing().containsValue("Teleport: Teleport requested…"));
        tickUntil(() -> mc.gui.screen() == null, "the atlas closing");
        // Once the teleport is done the request toast is gone and the chat reports it.
        assertTrue(mc.gui.toastManager().showing().isEmpty());
        assertTrue(mc.player.messages().getLast().getString().startsWith("Teleported to "));
        // The player must have landed on the x and z of a stored structure.
        assertTrue(StructureFileStorage.getStructureSnapshot(server.overworld()).locations().structureInfos().stream()
                .anyMatch(s -> s.pos().getX() == player.getBlockX() && s.pos().getZ() == player.getBlockZ()));
    }

    @Test
    void layersToggleAndEscapeClosesTheSettingsPanelBeforeTheAtlas() {
        openAtlas();
        client.act("button:Places: on");
        assertTrue(texts().contains("Places: off"));
        // Turning places off removes every structure icon.
        assertFalse(iconsDrawn());
        client.act("button:Map settings");
        // The settings panel shows the same places toggle under a different label; switching it
        // there brings the icons back.
        assertTrue(texts().contains("View: 3D") && texts().contains("Places: options.off"), texts().toString());
        client.act("button:Places: options.off");
        assertTrue(iconsDrawn());
        // The first escape only closes the panel; the second closes the atlas.
        client.act("key:ESC");
        assertInstanceOf(AtlasScreen.class, mc.gui.screen());
        assertTrue(texts().contains("Places: on") && !texts().contains("View: 3D"));
        client.act("key:ESC");
        assertNull(mc.gui.screen());
    }

    @Test
    void modSettingsEditsTheConfigAndSavesItOnDone() throws Exception {
        AtlasScreen atlas = openAtlas();
        client.act("button:Mod settings");
        assertEquals("ConfigScreen", mc.gui.screen().getClass().getSimpleName());
        boolean captured = ConfigService.get().planning().debugRawPaths();
        int maxSteps = ConfigService.get().pathfinding().aStarMaxSteps();
        // Flips raw-path capture, so the saved value must be the opposite of the one read above.
        client.act("button:Planning: Capture raw paths");
        // A choice steps to the next value.
        client.act("button:Planning: Planning algorithm: RNG");
        assertTrue(texts().contains("Planning: Planning algorithm: MST"), texts().toString());
        // A number that does not parse is ignored.
        ((EditBox) widget("Pathfinding: A* max steps")).setValue("many");
        // Scrolls down at most 16 times until the duty cycle field comes into view; widget returns
        // null while it is hidden.
        for (int i = 0; i < 16 && widget("Performance: Thread duty cycle") == null; i++) client.act("scroll:200,100,-1");
        // A value out of range is saved sanitized.
        ((EditBox) widget("Performance: Thread duty cycle")).setValue("150");
        client.act("button:gui.done");
        assertEquals(atlas, mc.gui.screen());

        // Loads the file again, so the checks below read what was written to disk, not the values
        // held in memory.
        ConfigService.load(dir.resolve("config/roadweaver.json"));
        assertEquals(!captured, ConfigService.get().planning().debugRawPaths());
        assertEquals(PlanningConfig.PlanningAlgorithm.MST, ConfigService.get().planning().planningAlgorithm());
        // "many" did not parse, so the stored step limit is unchanged.
        assertEquals(maxSteps, ConfigService.get().pathfinding().aStarMaxSteps());
        assertEquals(100, ConfigService.get().performance().threadDutyCycle());
    }

    private static AbstractWidget widget(String text) {
        // First child of the current screen whose message starts with the text, or null.
        return mc.gui.screen().children().stream().filter(w -> w.getMessage().getString().startsWith(text)).findFirst().orElse(null);
    }

    @Test
    void revokedAccessOrAnotherLevelClosesTheAtlasAndADisconnectForgetsTheTeleport() {
        openAtlas();
        // Access denied: a chat message at once, the atlas closed on the next tick, and the map
        // key no longer opens it.
        ServerPlayNetworking.send(player, new AtlasPackets.Access(false));
        assertEquals("The server no longer lets you use the map", mc.player.messages().getLast().getString());
        client.tick();
        assertNull(mc.gui.screen());
        client.act("key:M");
        client.tick();
        assertNull(mc.gui.screen());
        // Joining again, the player is told that the map is open to it.
        ServerPlayNetworking.connect(server, player);

        openAtlas();
        ClientLevel overworld = mc.level;
        // For one tick the client seems to be in the nether; the atlas closes even though the
        // overworld is then restored.
        mc.level = new ClientLevel(ResourceKey.create(Identifier.withDefaultNamespace("dimension"),
                Identifier.withDefaultNamespace("the_nether")), 0, 256);
        client.tick();
        mc.level = overworld;
        assertNull(mc.gui.screen());

        // A request is pending when the client disconnects: its toast goes and its late result is ignored.
        openAtlas();
        client.act("marker");
        AbstractWidget menu = widget("Teleport here");
        // Clicks the menu entry directly, 2 pixels inside its corner, so the request is pending
        // without any wait.
        mc.gui.screen().mouseClicked(new MouseButtonEvent(menu.getX() + 2, menu.getY() + 2, 0), false);
        assertFalse(mc.gui.toastManager().showing().isEmpty());
        int messages = mc.player.messages().size();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        assertTrue(mc.gui.toastManager().showing().isEmpty());
        // The late result arrives within these 5 ticks and must add no message.
        client.act("wait:5");
        assertEquals(messages, mc.player.messages().size());
        assertInstanceOf(AtlasScreen.class, mc.gui.screen());
    }

    @Test
    void theRawPathOverlayPollsTheServerDrawsThePathsBehindNoAtlasAndWarnsOnceWhenCaptureIsOff() throws Exception {
        client.act("key:F7");
        assertEquals("Raw path overlay: on", mc.player.messages().getLast().getString());
        // The overlay is on once the raw paths have become gizmos.
        tickUntil(() -> !mc.gameRenderer.gizmos().isEmpty(), "raw path gizmos");

        // The level, and its gizmos with it, is not drawn behind the atlas.
        client.act("key:M");
        // While the atlas is open the level is not rendered, so no gizmos remain; they come back
        // one tick after the atlas closes.
        client.act("wait:3");
        assertTrue(mc.gameRenderer.gizmos().isEmpty());
        mc.gui.setScreen(null);
        client.tick();
        assertFalse(mc.gameRenderer.gizmos().isEmpty());

        // The overlay asks again: once the server's records are gone, a later reply clears the paths. Capture is
        // turned off first, so that a plan still running records no path meanwhile.
        Path config = dir.resolve("config/roadweaver.json");
        // Sets debugRawPaths to false whatever word it held before.
        Files.writeString(config, Files.readString(config).replaceAll("\"debugRawPaths\": \\w+", "\"debugRawPaths\": false"));
        ConfigService.load(config);
        // Both the record files and the service's memory are cleared, so the next reply lists no
        // paths.
        try (Stream<Path> records = Files.list(dir.resolve("world/roadweaver/raw_path_debug"))) {
            records.forEach(record -> record.toFile().delete());
        }
        RawPathDebugService.clear(server.overworld());
        tickUntil(() -> mc.gameRenderer.gizmos().isEmpty(), "the next reply");

        // A disconnect hides the overlay; the next replies are dropped.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        client.act("wait:2");
        assertTrue(mc.gameRenderer.gizmos().isEmpty());

        // With capture off the server still answers, and the player is told once.
        String warning = "The server does not capture raw paths (planning.debugRawPaths is off)";
        // Counts earlier warnings so the check below needs exactly one more after 100 ticks of
        // polling, not one per reply.
        long warned = mc.player.messages().stream().filter(m -> m.getString().equals(warning)).count();
        client.act("key:F7");
        client.act("wait:100");
        assertEquals(warned + 1, mc.player.messages().stream().filter(m -> m.getString().equals(warning)).count());
        client.act("key:F7");
        // The second F7 turns the overlay off.
        assertEquals("Raw path overlay: off", mc.player.messages().getLast().getString());
    }
}
