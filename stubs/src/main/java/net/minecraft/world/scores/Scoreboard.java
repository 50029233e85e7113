// Stand-in for Minecraft's Scoreboard: teams by name and each member's one team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByMember = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    /** Makes the team, or returns the one that already has the name. */
    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, n -> new PlayerTeam(n));
    }

    public PlayerTeam getPlayersTeam(String member) {
        return teamsByMember.get(member);
    }

    /** A member is in at most one team: joining another leaves the old one. */
    public boolean addPlayerToTeam(String member, PlayerTeam team) {
        PlayerTeam old = teamsByMember.get(member);
        if (old == team) return false;
        if (old != null) old.getPlayers().remove(member);
        teamsByMember.put(member, team);
        team.getPlayers().add(member);
        return true;
    }

    public boolean removePlayerFromTeam(String member) {
        PlayerTeam old = teamsByMember.remove(member);
        if (old == null) return false;
        old.getPlayers().remove(member);
        return true;
    }

    public void removePlayerFromTeam(String member, PlayerTeam team) {
        // Does nothing when the member is in another team or none. Minecraft throws
        // IllegalStateException there.
        if (teamsByMember.get(member) == team) removePlayerFromTeam(member);
    }
}
