// Stand-in for Minecraft's PlayerTeam: a named scoreboard team with members, colour and friendly-fire flag.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * The team has no scoreboard, so its setters notify no one, where Minecraft's team tells its
 * scoreboard of each change.
 */
public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Optional<TeamColor> color = Optional.empty();
    private boolean allowFriendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public Optional<TeamColor> getColor() {
        return color;
    }

    public void setColor(Optional<TeamColor> color) {
        this.color = color;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allow) {
        allowFriendlyFire = allow;
    }

    /** Member names (player names, or entity UUID strings). */
    public Collection<String> getPlayers() {
        return players;
    }
}
