package com.welvalin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Single source of truth for the stats-expander key-held state.
 *
 * <p>{@code true} while the bound key is held, {@code false} otherwise — no saved state. While
 * held, the balance suffix drawn by {@link NameDecorator} also shows kills / shards / deaths /
 * playtime.
 */
@Environment(EnvType.CLIENT)
public final class StatsExpander {

	private StatsExpander() {}

	/**
	 * Volatile because the key poller writes it and the render paths read it, possibly on other
	 * threads.
	 */
	private static volatile boolean expandAll = false;

	/** Whether the expander key is currently held. */
	public static boolean expandAll() {
		return expandAll;
	}

	/** Update from the key poller. */
	public static void update(boolean held) {
		expandAll = held;
	}
}
