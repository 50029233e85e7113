// Stand-in for Minecraft's Entity: anything that lives in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    private Level level;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }
}
