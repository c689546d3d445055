package com.welvalin.client;

import com.welvalin.WelvaLin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Roster for the <b>Team</b> filter: players you team with. Team members get the green
 * {@code [TEAM]} tag on their names and no totem counter.
 *
 * <p>File ({@code donut_utilities_team.json}):
 * <pre>
 * { "members": ["NAME1", "NAME2"], "uuids": { "NAME1": "…" } }
 * </pre>
 * A member may have a recorded UUID in {@link #uuids}, which lets {@link PlayerHeads} fetch their
 * real head. Missing file / unreadable JSON ⇒ empty roster.
 */
@Environment(EnvType.CLIENT)
public final class TeamConfig {

	/** Hard roster cap, enforced at {@link #add} and when normalising a loaded file. */
	public static final int MAX_MEMBERS = 100;

	/** Username shape: letters/digits/underscore, with an optional leading {@code .}. */
	public static final Pattern VALID_NAME =
			Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");

	private static final Path PATH =
			FabricLoader.getInstance().getConfigDir().resolve("donut_utilities_team.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static TeamConfig instance = new TeamConfig();

	/** Roster, stored upper-case. */
	public List<String> members = new ArrayList<>();
	/**
	 * name (upper-case) → player UUID. Lets {@link PlayerHeads} render a teammate's real head.
	 * Entries for names not on {@link #members} are dropped on normalise.
	 */
	public Map<String, String> uuids = new LinkedHashMap<>();
	/** Lower-case {@link #members} mirror for O(1) teammate lookups from the render path. */
	private static final Set<String> LOOKUP = ConcurrentHashMap.newKeySet();

	public static TeamConfig get() {
		return instance;
	}

	/** Thread-safe case-insensitive roster check. */
	public static boolean isTeammate(String username) {
		// LOOKUP is static and rebuilt by normalise(). A fresh instance from resetToDefaults
		// leaves it stale only until save() normalises.
		return username != null && LOOKUP.contains(username.toLowerCase(Locale.ROOT));
	}

	/** True when {@code username} is the logged-in account — never stored on the roster. */
	public static boolean isSelf(String username) {
		class_310 client = class_310.method_1551();
		// Before a session exists, self is null and no name counts as self.
		String self = client.method_1548() == null ? null : client.method_1548().method_1676();
		return self != null && username != null && self.equalsIgnoreCase(username.trim());
	}

	/** Add a member (upper-cased), optionally recording their {@code uuid} for the head panel.
	 * Your own name is ignored and reported as success. A uuid for an EXISTING member still
	 * updates; the {@link #MAX_MEMBERS} cap gates only new members.
	 *
	 * @return true if the member is now on the roster (or already was, or is yourself),
	 *         false when the roster is full and the name is new. */
	public static boolean add(String username, String uuid) {
		if (isSelf(username)) return true; // silently ignore: never self on the team
		String name = username.trim().toUpperCase(Locale.ROOT);
		// The UUID is recorded before the cap check, so even a rejected new name keeps a UUID
		// entry until the next normalise drops it.
		if (uuid != null && !uuid.isEmpty()) instance.uuids.put(name, uuid);
		// isTeammate checks LOOKUP in lower case, so the upper-cased name still matches.
		if (isTeammate(name)) return true;      // already on the team
		if (instance.members.size() >= MAX_MEMBERS) return false;
		instance.members.add(name);
		// The name is not validated here against VALID_NAME; normalise on save drops it if it does
		// not match.
		LOOKUP.add(name.toLowerCase(Locale.ROOT));
		return true;
	}

	/** The recorded UUID for {@code username}, or {@code null}. */
	public static String uuidOf(String username) {
		return username == null ? null : instance.uuids.get(username.toUpperCase(Locale.ROOT));
	}

	/** Wipe the roster (and any fetched heads). */
	public static void resetToDefaults() {
		instance = new TeamConfig();
		// Cached heads came from the old roster's UUIDs, so they are cleared as well.
		PlayerHeads.clear();
		save();
	}

	public static void load() {
		try {
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH)) {
					TeamConfig loaded = GSON.fromJson(reader, TeamConfig.class);
					// A null result from Gson, such as for an empty file, keeps the current
					// instance.
					if (loaded != null) instance = loaded;
				}
			}
			instance.normalise();
		} catch (Exception e) {
			WelvaLin.LOGGER.warn("[Donut Utilities] Failed to load Team config; using empty roster.", e);
			instance = new TeamConfig();
			// The unreadable file is not overwritten, so the saved teammates can still be mended.
			return;
		}
		// Saving right after load writes back the normalised form, and also creates the file when
		// it is missing.
		save();
	}

	public static void save() {
		instance.normalise();
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH)) {
				GSON.toJson(instance, writer);
			}
		} catch (Exception e) {
			WelvaLin.LOGGER.warn("[Donut Utilities] Failed to save Team config.", e);
		}
	}

	/** Replaces null fields from GSON with empty ones, upper-cases names, drops invalid / self /
	 *  duplicate names, caps the roster at the first {@link #MAX_MEMBERS}, rebuilds the lookup
	 *  mirror and keeps only {@link #uuids} entries for the resulting members. */
	private void normalise() {
		if (members == null) members = new ArrayList<>();
		if (uuids == null) uuids = new LinkedHashMap<>();
		List<String> cleaned = new ArrayList<>();
		Set<String> taken = new LinkedHashSet<>();
		for (String raw : members) {
			String name = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
			// Names are deduplicated by lower case; the first occurrence wins and keeps its
			// position.
			if (!name.isEmpty() && VALID_NAME.matcher(name).matches() && !isSelf(name)
					&& taken.add(name.toLowerCase(Locale.ROOT))) {
				cleaned.add(name);
			}
		}
		// The cap is applied after filtering, so invalid entries never use up one of the 100
		// slots.
		if (cleaned.size() > MAX_MEMBERS) cleaned = new ArrayList<>(cleaned.subList(0, MAX_MEMBERS));
		members = cleaned; // write-back: the saved file is capped and deduped too
		LOOKUP.clear();
		for (String name : cleaned) LOOKUP.add(name.toLowerCase(Locale.ROOT));
		// The keys are upper-case like the members, so this exact-match retain drops UUIDs for
		// removed names.
		uuids.keySet().retainAll(cleaned);
	}
}
