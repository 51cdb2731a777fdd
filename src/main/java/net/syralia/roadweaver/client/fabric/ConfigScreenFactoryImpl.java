/*
 * Builds a settings screen by walking the live config with reflection. The constructor flattens
 * every primitive, enum or String field into a list of settings, descending into any other field
 * as a nested section. init then shows a scrollable window of that list, with one widget per
 * setting. Each widget writes straight back into its field, and closing the screen saves through
 * ConfigService.
 */
package net.syralia.roadweaver.client.fabric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.syralia.roadweaver.config.ConfigService;

/**
 * Fabric side of {@link net.syralia.roadweaver.client.ConfigScreenFactory}: a plain screen over
 * the live config.
 */
public final class ConfigScreenFactoryImpl {
    private ConfigScreenFactoryImpl() {
    }

    /**
     * The parent screen is kept and shown again when this screen closes.
     */
    public static Screen createConfigScreen(Screen parent) {
        return new ConfigScreen(parent);
    }

    /**
     * One row per setting of the live config: a toggle for a switch, a cycle for a choice (where
     * "auto" stands for an unset one) and a text field for a number or a text. A change applies to
     * the live config at once; a number that does not parse is ignored. Closing saves the file
     * through ConfigService, which also sanitizes it, and returns to the parent.
     */
    private static final class ConfigScreen extends Screen {
        /**
         * A row is a 20-pixel widget plus a 4-pixel gap.
         */
        private static final int ROW_HEIGHT = 24;
        /**
         * Toggles and cycles span the whole row; a text field takes its right half, and its label
         * is drawn in the left half.
         */
        private static final int ROW_WIDTH = 310;

        private final Screen parent;
        /**
         * Leaf settings, gathered once in the constructor; init shows only the slice starting at
         * scroll.
         */
        private final List<Setting> settings = new ArrayList<>();
        /**
         * Text fields currently shown, refilled by each init so that extractRenderState draws
         * labels only for visible rows.
         */
        private final List<EditBox> fields = new ArrayList<>();
        /**
         * Index of the first shown setting. mouseScrolled may push it out of range, and init
         * clamps it back.
         */
        private int scroll;

        /**
         * The section is the object that owns the field; the key is a dotted path such as
         * "pathfinding.aStarStep".
         */
        private record Setting(Object section, Field field, String key) {
            /**
             * For example, the key "pathfinding.aStarStep" looks up
             * config.roadweaver.pathfinding.aStarStep.
             */
            Component label() {
                return Component.translatable("config.roadweaver." + key);
            }

            /**
             * Reflection works because collect made the field accessible; an access failure is
             * rethrown unchecked.
             */
            Object value() {
                try {
                    return field.get(section);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            void set(Object value) {
                try {
                    field.set(section, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        ConfigScreen(Screen parent) {
            super(Component.translatable("config.roadweaver.title"));
            this.parent = parent;
            // The root config starts with an empty prefix, so top-level keys carry no leading dot.
            collect(ConfigService.get(), "");
        }

        /** Fields that hold a section are walked into; the others are settings. */
        private void collect(Object section, String prefix) {
            for (Field field : section.getClass().getDeclaredFields()) {
                // Static fields belong to the class, not to this config instance, so they are not
                // settings.
                if (Modifier.isStatic(field.getModifiers())) continue;
                // Config fields are private, so reflective get and set need access switched on
                // first.
                field.setAccessible(true);
                Class<?> type = field.getType();
                Setting setting = new Setting(section, field, prefix + field.getName());
                // Primitives, enums and Strings are leaves that get a widget; any other type is
                // treated as a section and recursed into with its key plus a dot.
                if (type.isPrimitive() || type.isEnum() || type == String.class) {
                    settings.add(setting);
                } else {
                    collect(setting.value(), setting.key() + ".");
                }
            }
        }

        @Override
        protected void init() {
            fields.clear();
            // Rows that fit between the title and the Done button, at least 1. For example, a
            // height of 240 gives (240 - 64) / 24 = 7 rows.
            int rows = Math.max(1, (height - 64) / ROW_HEIGHT);
            // With 10 settings and 7 rows, scroll stays within 0 to 3, so the last page is always
            // full.
            scroll = Math.clamp(scroll, 0, Math.max(0, settings.size() - rows));
            int left = (width - ROW_WIDTH) / 2;
            for (int i = scroll; i < Math.min(settings.size(), scroll + rows); i++) {
                // The first row sits 32 pixels down, below the title drawn at 12.
                addRenderableWidget(widget(settings.get(i), left, 32 + (i - scroll) * ROW_HEIGHT));
            }
            // Done goes through onClose, so the file is saved just as it is when the screen is
            // closed another way.
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                    .bounds(width / 2 - 100, height - 28, 200, 20).build());
        }

        private AbstractWidget widget(Setting setting, int left, int y) {
            Object value = setting.value();
            Class<?> type = setting.field().getType();
            if (type == boolean.class) {
                // A boolean field is a primitive, so its boxed value is never null here.
                return CycleButton.onOffBuilder((Boolean) value)
                        .create(left, y, ROW_WIDTH, 20, setting.label(), (button, on) -> setting.set(on));
            }
            if (type.isEnum()) {
                // Slot 0 stays null and stands for "auto"; the enum constants fill slots 1 onward,
                // so 4 constants give 5 choices.
                Object[] choices = new Object[type.getEnumConstants().length + 1];
                System.arraycopy(type.getEnumConstants(), 0, choices, 1, choices.length - 1);
                // The null slot is offered only while the field is already null. Once a constant
                // is chosen, the cycle can no longer return to auto.
                return CycleButton.builder(ConfigScreen::choice, value)
                        .withValues(value == null ? choices : Arrays.copyOfRange(choices, 1, choices.length))
                        .create(left, y, ROW_WIDTH, 20, setting.label(), (button, choice) -> setting.set(choice));
            }
            // The box sits in the right half of the row, at left + 155 with a width of 155; its
            // message is the label drawn at the left.
            EditBox box = new EditBox(font, left + ROW_WIDTH / 2, y, ROW_WIDTH / 2, 20, setting.label());
            box.setValue(String.valueOf(value));
            // Every edit is parsed and applied at once, with no confirm step.
            box.setResponder(text -> parse(setting, type, text));
            fields.add(box);
            return box;
        }

        /**
         * Null shows the translated "auto"; a constant shows its raw name.
         */
        private static Component choice(Object choice) {
            return choice == null ? Component.translatable("config.roadweaver.auto") : Component.literal(choice.toString());
        }

        private static void parse(Setting setting, Class<?> type, String text) {
            try {
                // An int field gets an Integer and a double field a Double, both trimmed. Any
                // other type reaching here is stored as the raw text.
                setting.set(type == int.class ? Integer.valueOf(text.trim())
                        : type == double.class ? Double.valueOf(text.trim()) : text);
            } catch (NumberFormatException ignored) {
                // The last valid value stays until the text parses.
            }
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
            // A text field's label stands left of it.
            for (EditBox field : fields) {
                // The label is drawn at the row's left edge; y + 6 roughly centres the text on the
                // 20-pixel box.
                graphics.text(font, field.getMessage(), (width - ROW_WIDTH) / 2, field.getY() + 6, 0xFFE0E0E0, false);
            }
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
            // Each scroll event moves exactly one row, whatever its magnitude. Scrolling up gives
            // a positive amount and moves toward the top.
            scroll -= (int) Math.signum(amountY);
            // Rebuilding re-runs init, which clamps scroll and recreates the visible rows.
            rebuildWidgets();
            return true;
        }

        @Override
        public void onClose() {
            // Saving also sanitizes the live config, so out-of-range input typed here is corrected
            // on close, for example an aStarStep of 0 becoming 1.
            ConfigService.save();
            minecraft.gui.setScreen(parent);
        }
    }
}
