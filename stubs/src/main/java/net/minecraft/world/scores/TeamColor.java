// Stand-in for Minecraft's TeamColor: the colour a scoreboard team shows.
package net.minecraft.world.scores;

public enum TeamColor {
    RED, BLUE
}
