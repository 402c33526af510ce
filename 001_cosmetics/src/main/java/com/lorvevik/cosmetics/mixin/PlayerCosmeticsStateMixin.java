/*
 * Adds a PlayerCosmetics field to every class_10055 and implements CosmeticRenderState as its
 * getter and setter, so cosmetics travel with the state from capture to rendering.
 */
package com.lorvevik.cosmetics.mixin;

import com.lorvevik.cosmetics.render.CosmeticRenderState;
import com.lorvevik.cosmetics.render.PlayerCosmetics;

import net.minecraft.class_10055;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = class_10055.class, remap = false)
abstract class PlayerCosmeticsStateMixin implements CosmeticRenderState {
    /**
     * Starts as NONE, so a state that was never captured reads as having no cosmetics instead of
     * null.
     */
    @Unique
    private PlayerCosmetics jozz$cosmetics = PlayerCosmetics.NONE;

    @Override
    public PlayerCosmetics jozz$getCosmetics() {
        return jozz$cosmetics;
    }

    @Override
    public void jozz$setCosmetics(PlayerCosmetics cosmetics) {
        jozz$cosmetics = cosmetics;
    }
}
