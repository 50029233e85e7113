/*
 * Keeps nine-slot portable chests in memory, one per player outside TEAMS mode and one shared per
 * team in TEAMS mode, and opens them as a one-row chest menu. openFor checks the game-state gates
 * and then gets the container through getContainerFor. getContainerFor creates containers on first
 * use and returns the same object on every later open. saveToNbt and loadFromNbt round-trip both
 * maps through "solo" and "teams" sub-tags, each holding lists of slot/item entries. Both depend
 * on GameStateManager's server for registry-aware item encoding.
 */
package com.dorvobex.game;

import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class TeamChestManager {

    private static final TeamChestManager INSTANCE = new TeamChestManager();

    /**
     * Solo chests are keyed by player UUID and are kept when the game mode changes. Switching to
     * TEAMS only selects the other map; nothing is deleted until clearAll or a load.
     */
    private final Map<UUID, SimpleContainer> soloChests  = new HashMap<>();
    /**
     * getContainerFor only creates the keys "BLUE" and "RED", but loadFromNbt inserts whatever
     * team keys the saved tag holds.
     */
    private final Map<String, SimpleContainer> teamChests = new HashMap<>();

    /**
     * Must stay 9 to match the single-row GENERIC_9x1 menu; listToContainer also rejects saved
     * slots outside 0..8 against this value.
     */
    public static final int SIZE = 9;

    private TeamChestManager() {}

    public static TeamChestManager getInstance() { return INSTANCE; }

    public SimpleContainer getContainerFor(ServerPlayer player) {
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getGameMode() == GameStateManager.GameMode.TEAMS) {
            GameStateManager.Team team = gsm.getPlayerTeam(player.getUUID());
            // Any team value other than BLUE is sent to the "RED" chest, so everyone in TEAMS mode
            // lands in one of the two shared chests.
            String key = team == GameStateManager.Team.BLUE ? "BLUE" : "RED";
            // Every member of a team receives the same container instance, so items one player
            // moves are visible to teammates at once.
            return teamChests.computeIfAbsent(key, (String k) -> new SimpleContainer(SIZE));
        } else {
            return soloChests.computeIfAbsent(player.getUUID(), (UUID k) -> new SimpleContainer(SIZE));
        }
    }

    public void openFor(ServerPlayer player) {
        GameStateManager gsm = GameStateManager.getInstance();
        // Stowaway / Addon：portable team chest を全無効化
        if (gsm.isStowaway()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.team_chest_stowaway"));
            return;
        }
        if (gsm.isAddon()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.team_chest_addon"));
            return;
        }
        if (!gsm.isRuleActive("rule_team_chest")) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.team_chest_off"));
            return;
        }
        if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.team_chest_playing_only"));
            return;
        }
        SimpleContainer container = getContainerFor(player);
        // チームごとに開閉対象チェストが異なるので名前でも区別する
        Component title;
        if (GameStateManager.getInstance().getGameMode() == GameStateManager.GameMode.TEAMS) {
            GameStateManager.Team team = GameStateManager.getInstance().getPlayerTeam(player.getUUID());
            // Uses the same BLUE-or-else-red rule as getContainerFor, so the title always names
            // the chest that was actually opened.
            boolean blue = team == GameStateManager.Team.BLUE;
            title = Component.translatable(blue ? "survival-contract.gui.team_chest.blue" : "survival-contract.gui.team_chest.red");
        } else {
            title = Component.translatable("survival-contract.gui.team_chest.title");
        }
        // The menu works directly on the stored container, so clicks change the map's contents
        // with no extra save step. The row count of 1 and the 9x1 type must agree with SIZE.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, viewer) -> new ChestMenu(MenuType.GENERIC_9x1, id, inv, container, 1),
                title
        ));
    }

    public void clearAll() {
        soloChests.clear();
        teamChests.clear();
    }

    public CompoundTag saveToNbt() {
        CompoundTag root = new CompoundTag();
        // Empty maps produce no sub-tag at all; loadFromNbt reads missing sub-tags as empty
        // compounds, so an empty save loads back to empty maps.
        if (!soloChests.isEmpty()) {
            CompoundTag solo = new CompoundTag();
            soloChests.forEach((UUID uuid, SimpleContainer container) -> solo.put(uuid.toString(), containerToList(container)));
            root.put("solo", solo);
        }
        if (!teamChests.isEmpty()) {
            CompoundTag teams = new CompoundTag();
            teamChests.forEach((String name, SimpleContainer container) -> teams.put(name, containerToList(container)));
            root.put("teams", teams);
        }
        return root;
    }

    public void loadFromNbt(CompoundTag root) {
        // Clearing first makes a load replace the current chests rather than merge with them, so
        // chests missing from the tag disappear.
        clearAll();
        CompoundTag solo = root.getCompoundOrEmpty("solo");
        for (String key : solo.keySet()) {
            // A key that is not a valid UUID string makes UUID.fromString throw; that one entry is
            // skipped and the rest still load.
            try {
                soloChests.put(UUID.fromString(key), listToContainer(solo.getListOrEmpty(key)));
            } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag teams = root.getCompoundOrEmpty("teams");
        for (String key : teams.keySet()) {
            teamChests.put(key, listToContainer(teams.getListOrEmpty(key)));
        }
    }

    /**
     * Writes only non-empty slots, each as {slot, item}. For example, items in slots 0 and 4 give
     * a two-entry list with slot values 0 and 4. A stack the codec cannot encode is left out
     * silently.
     */
    private ListTag containerToList(SimpleContainer container) {
        ListTag list = new ListTag();
        RegistryOps<Tag> ops = registryOps();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) continue;
            DataResult<Tag> result = ItemStack.CODEC.encodeStart(ops, stack);
            Tag tag = result.result().orElse(null);
            if (tag != null) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("slot", i);
                entry.put("item", tag);
                list.add(entry);
            }
        }
        return list;
    }

    /** NBT ops that carry the server's registries, which enchantments and other data-driven entries need. */
    private static RegistryOps<Tag> registryOps() {
        return GameStateManager.getInstance().getServer().registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }

    /**
     * Rebuilds a fresh nine-slot container. An entry is skipped if it is empty, lacks "item", has
     * a missing slot (read as -1) or a slot outside 0..8 (for example 9), or parses to an empty
     * stack.
     */
    private SimpleContainer listToContainer(ListTag list) {
        SimpleContainer container = new SimpleContainer(SIZE);
        RegistryOps<Tag> ops = registryOps();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            if (entry.isEmpty()) continue;
            Tag itemTag = entry.get("item");
            if (itemTag == null) continue;
            int slot = entry.getIntOr("slot", -1);
            if (slot < 0 || slot >= SIZE) continue;
            ItemStack stack = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) container.setItem(slot, stack);
        }
        return container;
    }
}
