/*
 * Decides, on every capture, which cosmetic items a player shows and packs the answer into five
 * flags stored on the render state. The local player's items come from LocalEquipment, keyed by
 * UUID. Any other entity's items come from the set RemoteAppearances returns.
 */
package com.lorvevik.cosmetics.render;

import com.lorvevik.cosmetics.LocalEquipment;
import com.lorvevik.cosmetics.RemoteAppearances;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_310;
import net.minecraft.class_4050;

public record PlayerCosmetics(boolean headphones, boolean wings, boolean tail, boolean fox, boolean dance) {
    public static final PlayerCosmetics NONE = new PlayerCosmetics(false, false, false, false, false);

    /**
     * Returns NONE when class_310 or its field_1687 is missing, when state.field_53333 is set, or
     * when the entity fails method_5805 or passes method_7325.
     */
    public static PlayerCosmetics capture(class_11890 entity, class_10055 state) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null || state.field_53333
                || !entity.method_5805() || entity.method_7325()) {
            return NONE;
        }
        UUID id = entity.method_5667();
        Predicate<String> equipped;
        if (minecraft.field_1724 == entity) {
            // For the local player, a non-null field_1755, a true option check or a false
            // method_52701 result also yields NONE.
            if (minecraft.field_1755 != null || minecraft.field_1690.method_31044().method_31034()
                    || !minecraft.method_52701(id)) return NONE;
            equipped = item -> LocalEquipment.isEquipped(id, item);
        } else {
            Set<String> remote = RemoteAppearances.equipped(entity);
            // An empty remote set returns NONE without testing any item.
            if (remote.isEmpty()) return NONE;
            equipped = remote::contains;
        }
        // fox and dance both need dancing and method_24828. dance also needs field_53448 below
        // 0.1, no method_6115 and no field_6252. Wings are dropped when method_6128 is true.
        boolean dancing = state.method_62613(class_4050.field_18076) && !entity.method_5765();
        return new PlayerCosmetics(
                equipped.test("headphones_echo"),
                !entity.method_6128() && equipped.test("wings_dusk"),
                equipped.test("tail_comet"),
                dancing && entity.method_24828() && equipped.test("pet_amethyst_fox"),
                dancing && entity.method_24828() && state.field_53448 < 0.1F && !entity.method_6115()
                        && !entity.field_6252 && equipped.test("animation_wave"));
    }

    public static PlayerCosmetics from(class_10055 state) {
        // Works only on a class_10055 that carries the state mixin, and yields NONE until a
        // capture has been stored.
        return ((CosmeticRenderState) state).jozz$getCosmetics();
    }
}
