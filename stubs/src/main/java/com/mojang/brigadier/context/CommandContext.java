// Stand-in for Brigadier's CommandContext: the source.
package com.mojang.brigadier.context;

/**
 * Only the source here; Brigadier's also carries input and arguments.
 */
public record CommandContext<S>(S getSource) {
}
