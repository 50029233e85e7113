// Stand-in for Minecraft's CycleButton: a button showing "name: value" that steps to the next value when pressed.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> label;
    private final OnValueChange<T> onValueChange;
    private T value;

    public CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> label, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.label = label;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.literal(name.getString() + ": " + label.apply(value).getString()));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // This always steps forward. Minecraft's CycleButton steps back on a shift-click and also
        // cycles on mouse scroll.
        T next = values.get((values.indexOf(value) + 1) % values.size());
        setValue(next);
        onValueChange.onValueChange(this, next);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }
}
