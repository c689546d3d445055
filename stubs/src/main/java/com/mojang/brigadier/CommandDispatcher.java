// Stand-in for Brigadier's CommandDispatcher: literal commands; execute returns -1 when no command takes the input.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /**
     * A repeated literal replaces the earlier node here; Brigadier merges them.
     */
    public void register(LiteralArgumentBuilder<S> command) { roots.put(command.literal, command); }

    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> node = roots.get(input.trim());
        if (node == null || node.command == null || !node.requirement.test(source)) return -1;
        return node.command.run(new CommandContext<>(source));
    }
}
