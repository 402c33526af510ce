/*
 * Replaces the render state's field_53520 with one carrying the cape_midnight TEXTURE. This
 * happens only when player is client.field_1724, client.method_52701 accepts its UUID, and
 * LocalEquipment marks that cape equipped.
 */
package com.lorvevik.cosmetics;

import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

public final class LocalCape {
	static final class_12079.class_12081 TEXTURE = new class_12079.class_10726(
		class_2960.method_60655("jozz_cosmetics", "cape_midnight"),
		class_2960.method_60655("jozz_cosmetics", "textures/cape_midnight.png"));

	private LocalCape() {
	}

	public static void applyToRenderState(class_11890 player, class_10055 state) {
		class_310 client = class_310.method_1551();
		class_8685 source = state.field_53520;
		if (source == null || client == null || client.field_1724 != player) return;
		UUID uuid = player.method_5667();
		if (!client.method_52701(uuid) || !LocalEquipment.isEquipped(uuid, "cape_midnight")) return;
		// Keeps the old value's four other components and only puts TEXTURE in the second place.
		state.field_53520 = new class_8685(source.comp_1626(), TEXTURE, source.comp_1628(),
			source.comp_1629(), source.comp_1630());
	}
}
