// Stand-in for Minecraft's CycleButton: a widget that steps through its values and shows "label: value".
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component label, List<T> values,
                        Function<T, Component> toText, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = values;
        this.toText = toText;
        this.onValueChange = onValueChange;
        show(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> toText, T initial) {
        return new Builder<>(toText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.translatable(on ? "options.on" : "options.off"), initial)
                .withValues(true, false);
    }

    /** Moves to the next value, wrapping round, and reports it. */
    @Override
    public void onPress() {
        // Always steps forward, whereas Minecraft's cycle button steps backward while Shift is
        // held. indexOf finds the first equal value, so with values (a, b, a) the value a always
        // moves to b.
        show(values.get((values.indexOf(value) + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    private void show(T next) {
        value = next;
        setMessage(Component.literal(label.getString() + ": " + toText.apply(next).getString()));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toText;
        private final T initial;
        private List<T> values = List.of();

        private Builder(Function<T, Component> toText, T initial) {
            this.toText = toText;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = Arrays.asList(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            if (!values.contains(initial)) throw new IllegalStateException("The initial value is not among the values");
            return new CycleButton<>(x, y, width, height, label, values, toText, initial, onValueChange);
        }
    }
}
