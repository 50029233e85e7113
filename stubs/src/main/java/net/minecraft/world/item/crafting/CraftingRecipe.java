// Stand-in for Minecraft's CraftingRecipe: a shaped crafting-grid pattern and the stack it makes.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Knows only thirteen built-in shaped recipes and matches them straight against the grid; in
 * Minecraft, CraftingRecipe is an interface, and recipes come from data packs through the recipe
 * manager.
 */
public class CraftingRecipe {
    /** The vanilla recipes a player crafts in the mod's tasks and tests. */
    private static final List<RecipeHolder<CraftingRecipe>> ALL = List.of(
            shaped("oak_planks", 4, "L", 'L', Items.OAK_LOG),
            shaped("stick", 4, "P", "P", 'P', Items.OAK_PLANKS),
            shaped("crafting_table", 1, "PP", "PP", 'P', Items.OAK_PLANKS),
            shaped("chest", 1, "PPP", "P P", "PPP", 'P', Items.OAK_PLANKS),
            shaped("furnace", 1, "CCC", "C C", "CCC", 'C', Items.COBBLESTONE),
            shaped("wooden_pickaxe", 1, "PPP", " S ", " S ", 'P', Items.OAK_PLANKS, 'S', Items.STICK),
            shaped("wooden_sword", 1, "P", "P", "S", 'P', Items.OAK_PLANKS, 'S', Items.STICK),
            shaped("iron_pickaxe", 1, "III", " S ", " S ", 'I', Items.IRON_INGOT, 'S', Items.STICK),
            shaped("iron_sword", 1, "I", "I", "S", 'I', Items.IRON_INGOT, 'S', Items.STICK),
            shaped("bow", 1, " SW", "S W", " SW", 'S', Items.STICK, 'W', Items.STRING),
            shaped("shield", 1, "PIP", "PPP", " P ", 'P', Items.OAK_PLANKS, 'I', Items.IRON_INGOT),
            shaped("bucket", 1, "I I", " I ", 'I', Items.IRON_INGOT),
            shaped("compass", 1, " I ", "IRI", " I ", 'I', Items.IRON_INGOT, 'R', Items.REDSTONE));

    private final String[] pattern;
    private final Map<Character, Item> key;
    private final ItemStack result;

    public CraftingRecipe(String[] pattern, Map<Character, Item> key, ItemStack result) {
        this.pattern = pattern;
        this.key = key;
        this.result = result;
    }

    /** pattern rows, then pairs of (char, Item). */
    private static RecipeHolder<CraftingRecipe> shaped(String name, int count, Object... spec) {
        int rows = 0;
        while (spec[rows] instanceof String) rows++;
        String[] pattern = new String[rows];
        for (int i = 0; i < rows; i++) pattern[i] = (String) spec[i];
        Map<Character, Item> key = new HashMap<>();
        // Each key char maps to one exact item, whereas Minecraft's recipes often take a tag, such
        // as any planks.
        for (int i = rows; i < spec.length; i += 2) key.put((Character) spec[i], (Item) spec[i + 1]);
        Identifier id = Identifier.withDefaultNamespace(name);
        return new RecipeHolder<>(id, new CraftingRecipe(pattern, key, new ItemStack(BuiltInRegistries.ITEM.getValue(id), count)));
    }

    public static Optional<RecipeHolder<CraftingRecipe>> find(CraftingContainer grid) {
        return ALL.stream().filter(r -> r.value().matches(grid)).findFirst();
    }

    /** The filled cells' bounding box must equal the pattern, as written or mirrored. */
    public boolean matches(CraftingContainer grid) {
        int minX = grid.getWidth(), minY = grid.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < grid.getHeight(); y++) {
            for (int x = 0; x < grid.getWidth(); x++) {
                if (grid.getItem(x + y * grid.getWidth()).isEmpty()) continue;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        if (maxX < 0 || maxY - minY + 1 != pattern.length || maxX - minX + 1 != pattern[0].length()) return false;
        return fits(grid, minX, minY, false) || fits(grid, minX, minY, true);
    }

    private boolean fits(CraftingContainer grid, int left, int top, boolean mirror) {
        int w = pattern[0].length();
        for (int y = 0; y < pattern.length; y++) {
            for (int x = 0; x < w; x++) {
                char c = pattern[y].charAt(mirror ? w - 1 - x : x);
                ItemStack have = grid.getItem(left + x + (top + y) * grid.getWidth());
                if (c == ' ' ? !have.isEmpty() : !have.is(key.get(c))) return false;
            }
        }
        return true;
    }

    public ItemStack assemble(CraftingContainer grid) {
        return result.copy();
    }
}
