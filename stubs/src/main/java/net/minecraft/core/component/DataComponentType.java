// Stand-in for Minecraft's DataComponentType: a typed key for one kind of item data, with how it is saved.
package net.minecraft.core.component;

import java.util.function.Function;

public final class DataComponentType<T> {
    private final Function<T, Object> save;
    private final Function<Object, T> load;

    /** save turns a value into plain data (String, Number, List, Map); load reads it back. */
    public DataComponentType(Function<T, Object> save, Function<Object, T> load) {
        this.save = save;
        this.load = load;
    }

    @SuppressWarnings("unchecked")
    public Object save(Object value) {
        return save.apply((T) value);
    }

    public T load(Object data) {
        return load.apply(data);
    }
}
