package com.welvalin.client;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Tracks the user's manually-typed commands ({@code /bal}, {@code /bounty}) so their server
 * replies can be recognised as answers to them.
 *
 * <p>Two guards:
 * <ul>
 *   <li>a manual {@code /bal X} / {@code /bounty X} claims the next reply of that kind that
 *       arrives within {@link #REPLY_WINDOW_MS} and matches the target ({@link #claimsReply});</li>
 *   <li>once a reply has been claimed, repeats of that same reply are also claimed for a short
 *       anti-duplicate window ({@link #ECHO_WINDOW_MS}).</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class SelfCommands {
	private SelfCommands() {}

	/** The kind of command a reply answers. */
	@Environment(EnvType.CLIENT)
	public enum Kind { BAL, BOUNTY }

	/** How long after a manual send its reply may still be claimed. */
	private static final long REPLY_WINDOW_MS = 5_000L;

	/** Anti-duplicate window: a repeat of a reply that was already claimed. */
	private static final long ECHO_WINDOW_MS = 3_000L;

	/** A manual send waiting for its reply (unclaimed). The newest send of a kind wins. */
	@Environment(EnvType.CLIENT)
	private record Sent(String target, long at) {}

	/** A reply already claimed — a repeat of the same line shortly after is treated as a duplicate. */
	@Environment(EnvType.CLIENT)
	private record Claimed(String line, long at) {}

	private static final Map<Kind, Sent> outstanding = new ConcurrentHashMap<>();
	private static final Map<Kind, Claimed> claimed = new ConcurrentHashMap<>();

	/**
	 * Record a manual send of the user's own command. A newer send of the same kind
	 * supersedes an older unclaimed one.
	 */
	public static void sent(Kind kind, String target) {
		// Only one pending send per kind is kept; a later /bal replaces the earlier target.
		outstanding.put(kind, new Sent(normalizeName(target), System.currentTimeMillis()));
	}

	/**
	 * Claim a reply for an outstanding manual command sent within {@link #REPLY_WINDOW_MS}. If
	 * {@code target} is non-null it must match the outstanding send, so an answer about another
	 * player is not swallowed. A line matching an already-claimed reply within
	 * {@link #ECHO_WINDOW_MS} is claimed as a duplicate.
	 */
	public static boolean claimsReply(Kind kind, String target, String line) {
		long now = System.currentTimeMillis();
		// Repeat of an answer already claimed.
		String key = normalizeLine(line);
		Claimed echo = claimed.get(kind);
		Sent sent = outstanding.get(kind);
		if (echo != null && now - echo.at() < ECHO_WINDOW_MS && echo.line().equals(key)) {
			// A matching send made after that claim is answered by this repeat.
			if (sent != null && sent.at() >= echo.at() && answers(sent, target)) outstanding.remove(kind);
			return true;
		}
		// A send older than 5 s can no longer claim a reply; for example, a reply 5,000 ms after
		// the send is rejected.
		if (sent == null || now - sent.at() >= REPLY_WINDOW_MS) return false;
		if (!answers(sent, target)) return false;
		// Each send claims exactly one reply; later different replies are not swallowed.
		outstanding.remove(kind);
		claimed.put(kind, new Claimed(key, now));
		return true;
	}

	/**
	 * Whether a reply about {@code target} answers this send. A null target skips the match, so
	 * replies that name no player are claimed by any outstanding send of that kind.
	 */
	private static boolean answers(Sent sent, String target) {
		return target == null || normalizeName(target).equals(sent.target());
	}

	/** Drop pending sends and claimed-reply memory. */
	public static void clear() {
		outstanding.clear();
		claimed.clear();
	}

	/** Case-fold and strip a leading dot. */
	private static String normalizeName(String s) {
		if (s == null) return null;
		// Only one leading dot is removed, so ".Steve" and "steve" compare equal.
		return s.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Collapse formatting noise so a repeat of the SAME reply matches even when case or spacing
	 * differ — keep only lowercase alphanumerics and {@code $}.
	 */
	private static final Pattern NOISE = Pattern.compile("[^a-z0-9$]+");

	private static String normalizeLine(String s) {
		// Lines normalised this way lose all punctuation except $, so "$1.5M" and "$15M" collapse
		// to the same key.
		return NOISE.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("");
	}
}
