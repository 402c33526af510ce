/*
 * Reads once, at class initialization, which fixed cosmetic items one player chose in a small
 * local properties file, and answers isEquipped from that. Any problem with the file leaves an
 * empty selection, so every query returns false; later edits are not seen.
 */
package com.lorvevik.cosmetics;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

public final class LocalEquipment {
	private static final Map<String, String> SLOTS = Map.of(
		"pets", "pet_amethyst_fox",
		"capes", "cape_midnight",
		"animations", "animation_wave",
		"headphones", "headphones_echo",
		"wings", "wings_dusk",
		"tails", "tail_comet");
	/**
	 * NONE and SLOTS must stay declared above ACTIVE, because load runs during static
	 * initialization and would otherwise see them as null.
	 */
	private static final Selection NONE = new Selection(null, Set.of());
	private static final Selection ACTIVE = load();

	private LocalEquipment() {
	}

	/**
	 * True only for the file's owner UUID and an item the file selects.
	 */
	public static boolean isEquipped(UUID player, String item) {
		return item != null && ACTIVE.owner != null && ACTIVE.owner.equals(player)
			&& ACTIVE.items.contains(item);
	}

	private static Selection load() {
		Path path = FabricLoader.getInstance().getGameDir()
			.resolve("config/jozz-cosmetics/equipment.properties");
		try {
			// Symbolic links, non-files and files over 512 bytes are ignored.
			if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
				|| Files.size(path) > 512) {
				return NONE;
			}
			Properties properties = new Properties();
			try (BufferedReader reader = Files.newBufferedReader(path)) {
				properties.load(reader);
			}
			if (!"1".equals(properties.getProperty("schema"))) {
				return NONE;
			}
			String configuredOwner = properties.getProperty("playerUuid", "");
			UUID owner = UUID.fromString(configuredOwner);
			// Only the canonical lowercase dashed form passes, since UUID.fromString also accepts
			// spellings that do not round-trip.
			if (!owner.toString().equals(configuredOwner)) {
				return NONE;
			}
			Set<String> items = SLOTS.entrySet().stream()
				.filter(entry -> entry.getValue()
					.equals(properties.getProperty(entry.getKey())))
				.map(Map.Entry::getValue)
				.collect(Collectors.toUnmodifiableSet());
			return new Selection(owner, items);
		} catch (IOException | IllegalArgumentException ignored) {
			return NONE;
		}
	}

	private record Selection(UUID owner, Set<String> items) {
	}
}
