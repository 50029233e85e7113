// Stand-in for Minecraft's BossEvent: a boss bar's id, name, colour, overlay, progress and flags.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0f;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen;
    protected boolean playBossMusic;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void setName(Component name) {
        this.name = name;
    }


    public void setProgress(float progress) {
        this.progress = progress;
    }


    public BossEvent setDarkenScreen(boolean darkenScreen) {
        this.darkenScreen = darkenScreen;
        return this;
    }


    public BossEvent setPlayBossMusic(boolean playBossMusic) {
        this.playBossMusic = playBossMusic;
        return this;
    }

    /**
     * Only three of the game's seven colours exist here. BLUE, RED, GREEN and YELLOW are absent.
     */
    public enum BossBarColor { PINK, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS }
}
