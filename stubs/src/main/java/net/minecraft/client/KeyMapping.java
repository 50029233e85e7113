// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses until consumeClick takes them.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final int key;
    private int clickCount;

    /** The name and category only label the binding in the controls list, which the stand-in has not. */
    public KeyMapping(String name, int key, Category category) {
        // Unlike Minecraft's constructor, this one does not add the mapping to ALL.
        this.key = key;
    }

    /** A press of `key` (a GLFW key code): counted on every mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : ALL) if (m.key == key) m.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
