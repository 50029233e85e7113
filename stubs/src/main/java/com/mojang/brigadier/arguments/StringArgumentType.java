// Stand-in for Brigadier's StringArgumentType: a single word, or all the rest of the input (greedy).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getString().substring(reader.getCursor());
            reader.setCursor(reader.getString().length());
            return rest;
        }
        String value = reader.readUnquotedString();
        // Brigadier's word() returns an empty string here; this stub throws, so the node fails to
        // parse.
        if (value.isEmpty()) {
            throw new CommandSyntaxException("Expected a word", reader);
        }
        return value;
    }
}
