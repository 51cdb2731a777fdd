/*
 * Runs the client's world-atlas screen: it draws a scene of map tiles through a camera that can
 * pan, rotate and zoom, with a button footer, a settings popup, a selection strip and a
 * right-click teleport menu for structures. Static receive methods forward network parts and
 * coverage to the open screen's scene, and they drop them once the screen is gone or the map may
 * no longer be used. Teleport requests carry a rising sequence number, and the single request in
 * flight is kept statically, so its result is matched even after the screen has closed. Mouse
 * input is a press, drag and release cycle: a press records the button, a drag past a small
 * threshold pans or rotates, and a release without movement selects or opens the structure menu.
 */
package net.syralia.roadweaver.client.atlas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.syralia.roadweaver.client.ConfigScreenFactory;
import net.syralia.roadweaver.client.map.ClientMapAccessGuard;
import net.syralia.roadweaver.client.map.RevocableMapScreen;
import net.syralia.roadweaver.map.atlas.AtlasTile;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.network.platform.ClientNetBridge;

/**
 * Implements RevocableMapScreen so that a loss of map access is reported through
 * onMapAccessRevoked.
 */
public final class AtlasScreen extends Screen implements RevocableMapScreen {
    private static final Identifier POPUP_BACKGROUND =
            Identifier.withDefaultNamespace("popup/background");
    private static final Component SETTINGS_TITLE = tr("settings");
    private static final Component HINT_3D = tr("hint3d");
    private static final Component HINT_2D = tr("hint2d");
    private static final Component TELEPORT_TITLE =
            Component.translatable("gui.roadweaver.map.panel.details.teleport");
    private static final Component STRUCTURE_MENU_HINT = tr("structure_menu_hint");
    private static final Component TELEPORT_HERE =
            Component.translatable("gui.roadweaver.map.menu.teleport");
    private static final Component TELEPORT_PENDING = tr("teleport_pending");
    private static final int MIN_BUTTON_WIDTH = 46;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;
    private static final int FOOTER_PADDING = 2;
    private static final int STATUS_MARGIN = 6;
    private static final int PANEL_SIZE = 148;
    private static final int MENU_PADDING = 4;
    private static final int DRAG_THRESHOLD = 2;

    /**
     * Static so that sequence numbers keep rising across screen instances and a reopened screen
     * never reuses one; it is incremented before use, so the first request sends 1.
     */
    private static int nextTeleportSequence;
    /**
     * The one teleport request awaiting a result, or null. It is static so that a result arriving
     * after the screen has closed can still be matched by its sequence number.
     */
    private static AtlasPackets.TeleportRequest pendingTeleport;
    /**
     * Replaced after every hide, so the next message opens a new toast instead of updating the one
     * that was force-hidden.
     */
    private static SystemToast.SystemToastId teleportToast = new SystemToast.SystemToastId();

    private final AtlasCamera camera = new AtlasCamera();
    private final AtlasStructureOverlay structures = new AtlasStructureOverlay(camera);
    private final ClientLevel level;
    /**
     * Six footer buttons; the array index decides the row and column each one gets in
     * buildToolbar.
     */
    private final Button[] toolbar = new Button[6];
    private AtlasScene scene;
    private Button view;
    private Button roads;
    private Button places;
    private boolean showRoads = true;
    private boolean showPlaces = true;
    private boolean settingsOpen;
    /**
     * Top y of the footer. Map clicks, drags and scrolls at or below it are ignored, and overlays
     * and menus are kept above it.
     */
    private int footerTop;
    private int toolbarLeft;
    /**
     * Right edge of the selection strip, set during each render and 0 when nothing is selected;
     * structureMenuTargetAt uses it to ignore hovering over the strip.
     */
    private int selectionInfoRight;
    /**
     * Makes init center on the player only once, so a later resize, which calls init again, keeps
     * the current view.
     */
    private boolean initialized;
    /**
     * While true, the camera height follows the terrain under the camera on every tick.
     */
    private boolean centerOnSurface;
    private double downX;
    private double downY;
    /**
     * Mouse button of the active press, 0 for pan or 1 for rotate, or -1 when no map press is
     * active.
     */
    private int dragging = -1;
    /**
     * Set once the pointer has moved more than DRAG_THRESHOLD pixels from the press; a release
     * after that neither selects nor opens a menu.
     */
    private boolean moved;
    /**
     * Structure under a right-button press; cleared by any movement, so the menu opens only for a
     * still click.
     */
    private AtlasTile.Marker pressedStructure;
    private Button structureMenu;
    /**
     * Request sent from this screen instance; finishTeleport compares it by identity to decide
     * whether a success should close this screen.
     */
    private AtlasPackets.TeleportRequest lastTeleport;
    /**
     * Current selection shown in the strip above the footer, or null.
     */
    private Pick selected;

    public AtlasScreen() {
        super(tr("title"));
        level = Minecraft.getInstance().level;
    }

    /**
     * Drops the part when the atlas is not the current screen, has no scene, or may no longer use
     * the map.
     */
    public static void receive(AtlasPackets.Part part) {
        if (Minecraft.getInstance().gui.screen() instanceof AtlasScreen screen
                && screen.scene != null && screen.canUseMap()) {
            screen.scene.accept(part);
        }
    }

    public static void receive(AtlasPackets.Coverage coverage) {
        if (Minecraft.getInstance().gui.screen() instanceof AtlasScreen screen
                && screen.scene != null && screen.canUseMap()) {
            screen.scene.accept(coverage);
        }
    }

    /**
     * A result whose sequence number does not match the pending request is ignored, and because
     * finishTeleport clears the pending request, a repeated result is ignored as well.
     */
    public static void receive(AtlasPackets.TeleportResult result) {
        AtlasPackets.TeleportRequest request = pendingTeleport;
        if (request != null && request.seq() == result.seq()) {
            finishTeleport(Minecraft.getInstance(), request, result);
        }
    }

    /**
     * Clears the request in flight so a new one can be sent, and removes its toast.
     */
    public static void resetTeleport(Minecraft minecraft) {
        pendingTeleport = null;
        hideTeleportMessage(minecraft);
    }

    /**
     * Prefixes the key, so tr("settings") looks up "gui.roadweaver.atlas.settings" with the given
     * arguments.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.roadweaver.atlas." + key, args);
    }

    @Override
    public void added() {
        // The scene exists only if the map is usable when the screen is added; without it, tick
        // closes the screen at the next tick.
        if (canUseMap()) {
            scene = new AtlasScene();
        }
    }

    /**
     * The level captured in the constructor must still be the client's current level and must be
     * the overworld, and the access guard must allow the map or not yet know.
     */
    private boolean canUseMap() {
        return level != null
                && minecraft.level == level
                && level.dimension() == Level.OVERWORLD
                && ClientMapAccessGuard.isAllowedOrUnknown();
    }

    /**
     * Runs on open and on every resize, so the menu, any pending structure press and the overlay
     * are cleared because their screen positions depend on the old size.
     */
    @Override
    protected void init() {
        closeStructureMenu();
        pressedStructure = null;
        structures.clear();
        if (scene != null && !initialized) {
            center();
            initialized = true;
        }
        camera.resize(width, height);
        buildToolbar();
        // While settings are open, the toolbar is still laid out so footerTop and toolbarLeft stay
        // valid, but its buttons are not added as widgets; they cannot be clicked and are drawn by
        // hand during rendering.
        if (settingsOpen) {
            buildSettings();
            return;
        }
        for (Button button : toolbar) {
            addRenderableWidget(button);
        }
    }

    private void buildToolbar() {
        view = button(tr(camera.overhead ? "to3d" : "to2d"), this::switchView);
        roads = button(layer("roads", showRoads), () -> setShowRoads(!showRoads));
        places = button(layer("places", showPlaces), () -> setShowPlaces(!showPlaces));
        toolbar[0] = view;
        toolbar[1] = button(tr("center"), this::center);
        toolbar[2] = roads;
        toolbar[3] = places;
        toolbar[4] = button(SETTINGS_TITLE, () -> setSettingsOpen(true));
        toolbar[5] = button(tr("mod_settings"), this::openModSettings);
        // Every button gets the widest label plus 12 px of margin, and at least 46 px.
        int preferredWidth = MIN_BUTTON_WIDTH;
        for (Button button : toolbar) {
            preferredWidth = Math.max(preferredWidth,
                    font.width(button.getMessage()) + STATUS_MARGIN * 2);
        }
        // Six buttons fit on one row only if the screen is at least 4 px wider than the row;
        // otherwise they wrap into 3 columns. With a preferred width of 60, the row is 6 * 64 - 4
        // = 380, so a width of 384 or more gives one row.
        int singleRowWidth = toolbar.length * (preferredWidth + BUTTON_GAP) - BUTTON_GAP;
        int columns = width - BUTTON_GAP >= singleRowWidth ? toolbar.length : 3;
        // Shrinks the buttons to fit the chosen columns; with a width of 200 and 3 columns this
        // gives (200 - 4 - 8) / 3 = 62, so 60 stays.
        int buttonWidth = Math.min(preferredWidth,
                (width - BUTTON_GAP - (columns - 1) * BUTTON_GAP) / columns);
        int toolbarWidth = columns * (buttonWidth + BUTTON_GAP) - BUTTON_GAP;
        toolbarLeft = (width - toolbarWidth) / 2;
        // Gives 1 row with 6 columns or 2 rows with 3, so the toolbar height is 20 or 44 and
        // footerTop sits that far plus 4 above the bottom.
        int rows = toolbar.length / columns;
        int toolbarHeight = rows * (BUTTON_HEIGHT + BUTTON_GAP) - BUTTON_GAP;
        footerTop = height - toolbarHeight - BUTTON_GAP;
        for (int i = 0; i < toolbar.length; i++) {
            int row = i / columns;
            int column = i % columns;
            int buttonX = toolbarLeft + column * (buttonWidth + BUTTON_GAP);
            // Buttons start 2 px below footerTop, which leaves 2 px of footer below the last row.
            int buttonY = footerTop + FOOTER_PADDING + row * (BUTTON_HEIGHT + BUTTON_GAP);
            toolbar[i].setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, buttonY);
        }
    }

    /**
     * Lays out the popup inside the centered 148 px panel: 120 px controls indented by 14 px leave
     * equal 14 px margins, the rows are 24 px apart, and Done sits lower.
     */
    private void buildSettings() {
        int buttonWidth = 120;
        int left = (width - PANEL_SIZE) / 2 + 14;
        int top = (height - PANEL_SIZE) / 2;
        // The view toggle goes through setOverhead, so changing it here keeps the same anchoring
        // as the toolbar button and the P key.
        addRenderableWidget(CycleButton.builder(
                        value -> tr(value ? "to2d" : "to3d"), camera.overhead)
                .withValues(false, true)
                .create(left, top + 28, buttonWidth, BUTTON_HEIGHT, tr("view"),
                        (button, value) -> setOverhead(value)));
        addRenderableWidget(CycleButton.onOffBuilder(showRoads)
                .create(left, top + 52, buttonWidth, BUTTON_HEIGHT, tr("roads"),
                        (button, value) -> setShowRoads(value)));
        addRenderableWidget(CycleButton.onOffBuilder(showPlaces)
                .create(left, top + 76, buttonWidth, BUTTON_HEIGHT, tr("places"),
                        (button, value) -> setShowPlaces(value)));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        button -> setSettingsOpen(false))
                .bounds(left, top + 112,
                        buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * Opens the config screen with this screen as its parent, and only while the map is usable.
     */
    private void openModSettings() {
        if (canUseMap()) {
            minecraft.gui.setScreen(ConfigScreenFactory.createConfigScreen(this));
        }
    }

    /**
     * Drops any press in progress so it cannot continue into the new layout; rebuildWidgets runs
     * init again, which adds either the settings controls or the toolbar.
     */
    private void setSettingsOpen(boolean open) {
        settingsOpen = open;
        dragging = -1;
        pressedStructure = null;
        rebuildWidgets();
        scheduleNarration();
    }

    /**
     * Keeps the toolbar label in step, including when the change comes from the settings cycle
     * button.
     */
    private void setShowRoads(boolean value) {
        showRoads = value;
        roads.setMessage(layer("roads", value));
    }

    /**
     * Hiding places removes the structure menu, the pending press, the overlay's picks and a
     * structure selection; a road or ground selection is kept.
     */
    private void setShowPlaces(boolean value) {
        showPlaces = value;
        places.setMessage(layer("places", value));
        if (!value) {
            closeStructureMenu();
            pressedStructure = null;
            structures.clear();
            if (selected != null && selected.structure() != null) {
                selected = null;
            }
        }
    }

    @Override
    public Component getNarrationMessage() {
        return settingsOpen ? SETTINGS_TITLE : super.getNarrationMessage();
    }

    /**
     * With settings open, Escape only closes the panel; a second Escape closes the screen.
     */
    @Override
    public void onClose() {
        if (settingsOpen) {
            setSettingsOpen(false);
            return;
        }
        super.onClose();
    }

    /**
     * For example, layer("roads", true) yields tr("layer_on", tr("roads")).
     */
    private static Component layer(String key, boolean value) {
        return tr(value ? "layer_on" : "layer_off", tr(key));
    }

    private static Button button(Component label, Runnable action) {
        return Button.builder(label, ignored -> action.run()).build();
    }

    /**
     * The zoom is cancelled even when there is no player to center on. Surface following is turned
     * on only in the 2D view, so the 3D view keeps the player's own height.
     */
    private void center() {
        camera.cancelZoom();
        if (minecraft.player == null) {
            return;
        }
        camera.x = minecraft.player.getX();
        camera.y = minecraft.player.getY();
        camera.z = minecraft.player.getZ();
        centerOnSurface = camera.overhead;
        alignToSurface();
    }

    /**
     * Floors the coordinates so that negative fractions land in the right block, for example -0.5
     * becomes -1. The fallback is returned when no tile is loaded there or when the column's
     * source is 0.
     */
    private double surfaceY(double x, double z, double fallback) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        AtlasTile tile = scene.at(blockX, blockZ);
        if (tile == null) {
            return fallback;
        }
        int column = tile.columnAt(blockX, blockZ);
        return tile.source[column] == 0 ? fallback : tile.surface[column];
    }

    private void alignToSurface() {
        if (centerOnSurface) {
            camera.y = surfaceY(camera.x, camera.z, camera.y);
        }
    }

    /**
     * Moves the camera's pivot to the ground point under the screen center, so a rotation or view
     * switch turns about what the user is looking at. If the selected pin is within 1 px of the
     * center, its height is used instead, so the pin stays put.
     */
    private void anchorCenter() {
        double centerX = width * .5;
        double centerY = height * .5;
        AtlasCamera.Hit centerGround = ground(centerX, centerY);
        double plane = centerGround == null ? camera.y : centerGround.height();
        if (selected != null && Math.hypot(camera.screenX(selected.pinX, selected.pinZ, width) - centerX,
                camera.screenY(selected.pinX, selected.pinY, selected.pinZ, height) - centerY) <= 1) {
            plane = selected.pinY;
        }
        // Solves for the world x and z where the center ray meets the horizontal plane at the
        // chosen height.
        double focusX = camera.worldX(centerX, centerY, plane, width, height);
        double focusZ = camera.worldZ(centerX, centerY, plane, width, height);
        camera.x = focusX;
        camera.z = focusZ;
        camera.y = plane;
        // Turns surface following off so the next tick does not pull the anchored height back to
        // the terrain.
        centerOnSurface = false;
    }

    private void switchView() {
        setOverhead(!camera.overhead);
    }

    /**
     * Does nothing if the view is unchanged. anchorCenter runs before the flag flips, so the
     * center point is found with the old projection.
     */
    private void setOverhead(boolean value) {
        if (camera.overhead == value) {
            return;
        }
        closeStructureMenu();
        camera.cancelZoom();
        anchorCenter();
        camera.overhead = value;
        pressedStructure = null;
        structures.clear();
        view.setMessage(tr(camera.overhead ? "to3d" : "to2d"));
    }

    /**
     * Closes the screen once access is lost or no scene exists; the height is aligned before the
     * scene ticks.
     */
    @Override
    public void tick() {
        if (!canUseMap() || scene == null) {
            minecraft.gui.setScreen(null);
            return;
        }
        alignToSurface();
        scene.tick();
    }

    /**
     * Draw order matters: the zoom advances by wall-clock time, then the scene, then in a new
     * stratum the structure overlay, the selection, the footer and the settings popup, then the
     * widgets, and the structure menu last on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        if (!canUseMap() || scene == null) {
            return;
        }
        camera.advanceZoom(System.nanoTime());
        float renderTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        scene.render(graphics, minecraft, camera, width, height, footerTop,
                showRoads, showPlaces, level.getMinY(), level.getMaxY() + 1, renderTick);
        graphics.nextStratum();
        if (showPlaces) {
            structures.extract(graphics, scene, width, height, footerTop);
        }
        // Reset every frame so that structureMenuTargetAt only excludes a strip that is drawn now.
        selectionInfoRight = 0;
        if (selected != null) {
            if (selected.structure() != null) {
                structures.outline(graphics, selected.structure());
            } else {
                // Non-structure selections get an 11 by 11 box centered on the projected pin, from
                // 5 px before it to 5 px after.
                int pickedX = sx(selected.pinX, selected.pinZ);
                int pickedY = sy(selected.pinX, selected.pinY, selected.pinZ);
                graphics.outline(pickedX - 5, pickedY - 5, 11, 11, 0xFFFFEDBB);
            }
            Component info = tr("selection", selected.name, selected.x, selected.y, selected.z,
                    selected.status);
            // The strip is the text width plus 14 px, capped at 6 px from the right edge, and the
            // scissor clips the text 4 px inside the strip's right edge.
            selectionInfoRight = Math.min(width - STATUS_MARGIN, 14 + font.width(info));
            graphics.fill(STATUS_MARGIN, footerTop - 17, selectionInfoRight, footerTop - 3,
                    0xE421302E);
            graphics.enableScissor(STATUS_MARGIN, footerTop - 17,
                    selectionInfoRight - BUTTON_GAP, footerTop - 3);
            graphics.text(font, info, STATUS_MARGIN + 4, footerTop - 14, 0xFFFFEDCF, false);
            graphics.disableScissor();
        }
        extractFooter(graphics);
        // The toolbar is drawn with the mouse at -1, -1 so it shows no hover, then dimmed by the
        // transparent background and covered by the panel.
        if (settingsOpen) {
            for (Button button : toolbar) {
                button.extractRenderState(graphics, -1, -1, partialTick);
            }
            graphics.nextStratum();
            extractTransparentBackground(graphics);
            graphics.nextStratum();
            int panelX = (width - PANEL_SIZE) / 2;
            int panelY = (height - PANEL_SIZE) / 2;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, POPUP_BACKGROUND,
                    panelX, panelY, PANEL_SIZE, PANEL_SIZE);
            graphics.centeredText(font, SETTINGS_TITLE, width / 2,
                    panelY + 13, 0xFFFFFFFF);
        }
        // While the menu is open, the other widgets get a mouse of -1 so none shows hover; the
        // menu itself was added with addWidget, so it is drawn here over its padded background.
        boolean menuOpen = structureMenu != null;
        super.extractRenderState(graphics, menuOpen ? -1 : mouseX, menuOpen ? -1 : mouseY,
                partialTick);
        if (menuOpen) {
            graphics.nextStratum();
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, POPUP_BACKGROUND,
                    structureMenu.getX() - MENU_PADDING,
                    structureMenu.getY() - MENU_PADDING,
                    structureMenu.getWidth() + MENU_PADDING * 2,
                    structureMenu.getHeight() + MENU_PADDING * 2);
            structureMenu.extractRenderState(graphics, mouseX, mouseY, partialTick);
        } else if (dragging == -1 && structureMenuTargetAt(mouseX, mouseY) != null) {
            graphics.setTooltipForNextFrame(font, STRUCTURE_MENU_HINT, mouseX, mouseY);
        }
    }

    /**
     * The hint goes on the left and the position on the right, each drawn only if it fits in the
     * space left of the centered toolbar, less 6 px of margin on each side; the text is centered
     * in the footer's height.
     */
    private void extractFooter(GuiGraphicsExtractor graphics) {
        graphics.fill(0, footerTop, width, height, 0xF0101010);
        graphics.fill(0, footerTop, width, footerTop + 1, 0xFF333333);
        Component hint = camera.overhead ? HINT_2D : HINT_3D;
        Component position = tr("position", (int) Math.floor(camera.x),
                (int) Math.floor(camera.z));
        int positionWidth = font.width(position);
        int textY = (footerTop + height - font.lineHeight) / 2 + 1;
        int hintMaxWidth = toolbarLeft - STATUS_MARGIN * 2;
        if (font.width(hint) <= hintMaxWidth) {
            graphics.text(font, hint, STATUS_MARGIN, textY, 0xFFDCE6DA, false);
        }
        if (positionWidth <= hintMaxWidth) {
            graphics.text(font, position, width - STATUS_MARGIN - positionWidth,
                    textY, 0xFFB8CEC3, false);
        }
    }

    /**
     * Rounds the camera projection to a whole pixel.
     */
    private int sx(double x, double z) {
        return (int) Math.round(camera.screenX(x, z, width));
    }

    private int sy(double x, double y, double z) {
        return (int) Math.round(camera.screenY(x, y, z, height));
    }

    /**
     * Passes the level's height range, with its top made exclusive by adding 1, and the scene's
     * tile lookup.
     */
    private AtlasCamera.Hit ground(double sx, double sy) {
        return camera.ground(sx, sy, width, height, level.getMinY(), level.getMaxY() + 1, scene::at);
    }

    /**
     * The menu is offered only in the 3D view, outside settings, with places shown, and not over
     * the selection strip.
     */
    private AtlasTile.Marker structureMenuTargetAt(double mouseX, double mouseY) {
        if (camera.overhead || settingsOpen || !showPlaces
                || (mouseX >= STATUS_MARGIN && mouseX < selectionInfoRight
                && mouseY >= footerTop - 17 && mouseY < footerTop - 3)) {
            return null;
        }
        return structures.pick(mouseX, mouseY);
    }

    /**
     * The menu is as wide as the label plus margins and padding, capped at the screen width, and
     * it is skipped if no button room remains or the space above the footer is shorter than the
     * menu. It opens down and right of the cursor and flips left or up when it would pass the
     * right edge or the footer; with a width of 400, a menu width of 80 and a cursor at x 350, 354
     * + 80 > 400 moves it to x 266.
     */
    private void openStructureMenu(AtlasTile.Marker structure, double mouseX, double mouseY) {
        int menuWidth = Math.min(width,
                font.width(TELEPORT_HERE) + STATUS_MARGIN * 2 + MENU_PADDING * 2);
        int menuHeight = BUTTON_HEIGHT + MENU_PADDING * 2;
        if (menuWidth <= MENU_PADDING * 2 || footerTop < menuHeight) {
            return;
        }
        int menuX = (int) mouseX + MENU_PADDING;
        int menuY = (int) mouseY + MENU_PADDING;
        if (menuX + menuWidth > width) menuX = Math.max(0, (int) mouseX - MENU_PADDING - menuWidth);
        if (menuY + menuHeight > footerTop) menuY = Math.max(0, (int) mouseY - MENU_PADDING - menuHeight);
        camera.cancelZoom();
        setDragging(false);
        // The button closes the menu before asking to teleport; the menu is added with addWidget,
        // so it takes input but is drawn only by extractRenderState.
        structureMenu = addWidget(Button.builder(TELEPORT_HERE, button -> {
            closeStructureMenu();
            requestTeleport(structure);
        }).bounds(menuX + MENU_PADDING, menuY + MENU_PADDING, menuWidth - MENU_PADDING * 2,
                BUTTON_HEIGHT).build());
        // Focuses the menu button so keyboard input reaches it.
        setInitialFocus(structureMenu);
        scheduleNarration();
    }

    private void closeStructureMenu() {
        if (structureMenu != null) {
            removeWidget(structureMenu);
            structureMenu = null;
        }
    }

    /**
     * Only one request may be in flight; a second attempt just repeats the pending message. The
     * request is stored as pending before sending and is cleared if the bridge reports that it
     * could not send.
     */
    private void requestTeleport(AtlasTile.Marker structure) {
        if (!canUseMap() || minecraft.player == null) {
            return;
        }
        if (pendingTeleport != null) {
            showTeleportMessage(minecraft, TELEPORT_PENDING);
            return;
        }
        AtlasPackets.TeleportRequest request = new AtlasPackets.TeleportRequest(
                ++nextTeleportSequence, structure.x(), structure.z());
        pendingTeleport = request;
        if (ClientNetBridge.requestAtlasTeleport(request)) {
            // Recorded only after a successful send, so only this screen is closed on success.
            lastTeleport = request;
            showTeleportMessage(minecraft, TELEPORT_PENDING);
            return;
        }
        pendingTeleport = null;
        showTeleportMessage(minecraft, tr("teleport_unavailable"));
    }

    /**
     * Clears the pending request first, so a new teleport can be sent at once. On success it hides
     * the toast, closes the atlas only if it is the screen that sent this request, and shows the
     * landing position.
     */
    private static void finishTeleport(Minecraft minecraft, AtlasPackets.TeleportRequest request,
            AtlasPackets.TeleportResult result) {
        pendingTeleport = null;
        if (result.status() == AtlasPackets.TeleportStatus.SUCCESS) {
            hideTeleportMessage(minecraft);
            if (minecraft.gui.screen() instanceof AtlasScreen screen
                    && screen.lastTeleport == request) {
                minecraft.gui.setScreen(null);
            }
            if (minecraft.player != null) {
                minecraft.player.sendOverlayMessage(Component.translatable(
                        "gui.roadweaver.map.teleport.success_pos",
                        result.x(), result.y(), result.z()));
            }
            return;
        }
        // Each failure status gets its own message; any status not listed falls back to the
        // unavailable text.
        Component message = switch (result.status()) {
            case DENIED -> Component.translatable("gui.roadweaver.map.teleport.denied");
            case INVALID_TARGET -> tr("teleport_invalid_target");
            case LOAD_FAILED -> tr("teleport_load_failed");
            case UNSAFE_LANDING -> tr("teleport_unsafe_landing");
            case BUSY -> tr("teleport_busy");
            default -> tr("teleport_unavailable");
        };
        showTeleportMessage(minecraft, message);
    }

    private static void showTeleportMessage(Minecraft minecraft, Component description) {
        SystemToast.addOrUpdate(minecraft.gui.toastManager(), teleportToast, TELEPORT_TITLE,
                description);
    }

    /**
     * A new id is made after hiding so the next message opens a fresh toast.
     */
    private static void hideTeleportMessage(Minecraft minecraft) {
        SystemToast.forceHide(minecraft.gui.toastManager(), teleportToast);
        teleportToast = new SystemToast.SystemToastId();
    }

    /**
     * Picks in order of priority: a structure under the cursor, then the nearest road within 7 px,
     * then the ground under the cursor, and last a point on the plane at the camera's height.
     */
    private void select(double mouseX, double mouseY) {
        AtlasTile.Marker structure = showPlaces ? structures.pick(mouseX, mouseY) : null;
        if (structure != null) {
            selected = new Pick(structure);
            return;
        }
        Pick[] routeBest = {null};
        double[] best = {7};
        if (showRoads) {
            // Projects the cursor onto each segment in screen space. The fraction is clamped to
            // the segment, and the denominator is at least 1, so a zero-length segment does not
            // divide by zero. From (0, 0) to (10, 0) with the cursor at (4, 3), the fraction is
            // 0.4 and the distance 3, which is under 7, so it is picked.
            scene.forEachRoadNear(camera, width, height, mouseX, mouseY, link -> {
                int startX = sx(link.x(), link.z());
                int startY = sy(link.x(), link.y(), link.z());
                double dx = sx(link.bx(), link.bz()) - startX;
                double dy = sy(link.bx(), link.by(), link.bz()) - startY;
                double amount = Math.clamp(((mouseX - startX) * dx + (mouseY - startY) * dy)
                        / Math.max(1, dx * dx + dy * dy), 0, 1);
                double distance = Math.hypot(startX + amount * dx - mouseX,
                        startY + amount * dy - mouseY);
                if (distance < best[0]) {
                    best[0] = distance;
                    // The same fraction interpolates the world position between the segment's two
                    // ends.
                    double pickedX = link.x() + amount * (link.bx() - link.x());
                    double pickedY = link.y() + amount * (link.by() - link.y());
                    double pickedZ = link.z() + amount * (link.bz() - link.z());
                    routeBest[0] = new Pick((int) Math.round(pickedX),
                            (int) Math.round(pickedY), (int) Math.round(pickedZ),
                            pickedX, pickedY, pickedZ,
                            tr("roads"), tr(link.kind()));
                }
            });
        }
        if (routeBest[0] != null) {
            selected = routeBest[0];
            return;
        }
        // Without ground under the cursor, the point where the cursor ray meets the plane at the
        // camera's height is used.
        AtlasCamera.Hit hit = ground(mouseX, mouseY);
        if (hit == null) {
            double worldX = camera.worldX(mouseX, mouseY, camera.y, width, height);
            double worldZ = camera.worldZ(mouseX, mouseY, camera.y, width, height);
            selected = new Pick((int) Math.floor(worldX), (int) Math.floor(camera.y),
                    (int) Math.floor(worldZ), worldX, camera.y, worldZ,
                    tr("unknown"), Component.empty());
            return;
        }
        // Source code 2 is labelled seed and 3 explored; any other value is labelled grid.
        String source = switch (hit.tile().source[hit.column()]) {
            case 2 -> "seed";
            case 3 -> "explored";
            default -> "grid";
        };
        // The block y is the one below the surface height: 64.0 gives 63, and 64.3 gives 64.
        selected = new Pick(hit.x(), (int) Math.ceil(hit.height()) - 1, hit.z(),
                camera.worldX(mouseX, mouseY, hit.height(), width, height), hit.height(),
                camera.worldZ(mouseX, mouseY, hit.height(), width, height),
                tr(source), tr("precision", hit.tile().precision[hit.column()]));
    }

    /**
     * Without a scene no click is handled. While the menu is open, a click inside its padded box
     * goes to the button and any other click closes it; both are consumed.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (scene == null) {
            return false;
        }
        if (structureMenu != null) {
            if (event.x() >= structureMenu.getX() - MENU_PADDING
                    && event.x() < structureMenu.getRight() + MENU_PADDING
                    && event.y() >= structureMenu.getY() - MENU_PADDING
                    && event.y() < structureMenu.getBottom() + MENU_PADDING) {
                structureMenu.mouseClicked(event, doubleClick);
            } else {
                closeStructureMenu();
            }
            return true;
        }
        // If a widget click opened or closed settings, focus and drag state are cleared so the
        // clicked button is not left focused or dragging in the new layout.
        boolean wasSettingsOpen = settingsOpen;
        if (super.mouseClicked(event, doubleClick)) {
            if (wasSettingsOpen != settingsOpen) {
                clearFocus();
                setDragging(false);
            }
            return true;
        }
        // Clicks in the footer or behind the settings panel are consumed so they never reach the
        // map.
        if (settingsOpen || event.y() >= footerTop) {
            return true;
        }
        boolean rightButton = event.button() == 1;
        // The left button (0) pans. The right button (1) rotates, and only in the 3D view.
        if (event.button() != 0 && (!rightButton || camera.overhead)) {
            return false;
        }
        dragging = event.button();
        downX = event.x();
        downY = event.y();
        moved = false;
        // Only a right-button press can lead to a structure menu.
        pressedStructure = rightButton ? structureMenuTargetAt(downX, downY) : null;
        return true;
    }

    /**
     * Drags of another button go to the widgets. Until the pointer is more than 2 px from the
     * press it does nothing; when it crosses, the whole offset from the press is applied once, and
     * later calls use the per-event deltas. A right drag first anchors the center so rotation
     * turns about the screen center.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double movedX, double movedY) {
        if (dragging != event.button()) {
            return super.mouseDragged(event, movedX, movedY);
        }
        if (!moved) {
            movedX = event.x() - downX;
            movedY = event.y() - downY;
            if (Math.hypot(movedX, movedY) <= DRAG_THRESHOLD) {
                return true;
            }
            moved = true;
            pressedStructure = null;
            if (dragging == 1) {
                camera.cancelZoom();
                anchorCenter();
            }
        }
        if (dragging == 0) {
            centerOnSurface = false;
            camera.pan(movedX, movedY);
        } else if (!camera.overhead) {
            // Rotates by 0.012 rad of yaw and 0.009 rad of pitch per pixel, so a 100 px drag right
            // turns the yaw by -1.2 rad; pitch stays between MIN_PITCH and 80 degrees.
            camera.yaw -= movedX * 0.012;
            camera.pitch = Math.clamp(camera.pitch + movedY * 0.009,
                    AtlasCamera.MIN_PITCH, Math.toRadians(80));
        }
        return true;
    }

    /**
     * Releases of another button go to the widgets. Otherwise the press state is cleared before
     * acting, so any later event starts fresh.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging != event.button()) {
            return super.mouseReleased(event);
        }
        AtlasTile.Marker pressed = pressedStructure;
        pressedStructure = null;
        dragging = -1;
        // A release without movement above the footer selects with the left button. With the
        // right button, it opens the menu only if the release is within 2 px of the press and over
        // the same structure position.
        if (!moved && event.y() < footerTop) {
            if (event.button() == 0) {
                select(event.x(), event.y());
            } else if (pressed != null && Math.hypot(event.x() - downX, event.y() - downY)
                    <= DRAG_THRESHOLD) {
                AtlasTile.Marker released = structureMenuTargetAt(event.x(), event.y());
                if (released != null && pressed.x() == released.x()
                        && pressed.z() == released.z()) {
                    openStructureMenu(released, event.x(), event.y());
                }
            }
        }
        return true;
    }

    /**
     * While the menu is open every scroll is swallowed. Otherwise the zoom is anchored at the
     * ground height under the cursor, or at the camera's height when there is no ground, and
     * surface following stops.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        if (structureMenu != null) {
            return true;
        }
        if (scene == null || settingsOpen || mouseY >= footerTop) {
            return super.mouseScrolled(mouseX, mouseY, amountX, amountY);
        }
        AtlasCamera.Hit hit = ground(mouseX, mouseY);
        centerOnSurface = false;
        camera.zoomSmooth(amountY, mouseX, mouseY, hit == null ? camera.y : hit.height(),
                width, height);
        return true;
    }

    /**
     * The P toggle is checked before the menu, so it works even with the menu open; setOverhead
     * then closes the menu.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // P (GLFW key 80) toggles the view.
        if (scene != null && !settingsOpen && event.key() == 80) {
            switchView();
            return true;
        }
        if (structureMenu != null) {
            if (event.isEscape()) {
                closeStructureMenu();
            } else {
                structureMenu.keyPressed(event);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The game keeps running while the atlas is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Closes the scene and clears it, so later network parts and coverage are dropped by receive.
     */
    @Override
    public void removed() {
        closeStructureMenu();
        dragging = -1;
        pressedStructure = null;
        structures.clear();
        if (scene != null) {
            scene.close();
            scene = null;
        }
        super.removed();
    }

    /**
     * Lets the access guard handle the denial for this client.
     */
    @Override
    public void onMapAccessRevoked() {
        ClientMapAccessGuard.notifyDenied(minecraft);
    }

    /**
     * The int coordinates are shown in the strip, and the double pin is where the box is drawn and
     * what anchorCenter compares with the screen center; structure is non-null only for structure
     * picks.
     */
    private record Pick(int x, int y, int z, double pinX, double pinY, double pinZ,
            Component name, Component status, AtlasTile.Marker structure) {
        Pick(int x, int y, int z, double pinX, double pinY, double pinZ,
                Component name, Component status) {
            this(x, y, z, pinX, pinY, pinZ, name, status, null);
        }

        /**
         * Structure picks use the marker's own position for both the shown coordinates and the
         * pin, with its name and translated status.
         */
        Pick(AtlasTile.Marker structure) {
            this(structure.x(), structure.y(), structure.z(),
                    structure.x(), structure.y(), structure.z(),
                    Component.literal(structure.name()),
                    AtlasScreen.tr(structure.status()), structure);
        }
    }
}
