/*
 * Extends class_1007 so that every instance carries a PlayerCosmeticFeature and every state it
 * fills also receives cosmetic data. The feature is attached once per renderer, at construction.
 * The state hook runs each time method_62604 fills a class_10055 from an entity.
 */
package com.lorvevik.cosmetics.mixin;

import com.lorvevik.cosmetics.LocalCape;
import com.lorvevik.cosmetics.RemoteAppearances;
import com.lorvevik.cosmetics.render.CosmeticRenderState;
import com.lorvevik.cosmetics.render.PlayerCosmeticFeature;
import com.lorvevik.cosmetics.render.PlayerCosmetics;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_11901;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1007.class, remap = false)
abstract class PlayerCosmeticsRendererMixin<T extends class_11890 & class_11901>
        extends class_922<T, class_10055, class_591> {
    /**
     * Exists only so the extends clause compiles; Mixin does not merge this constructor into the
     * target.
     */
    protected PlayerCosmeticsRendererMixin(class_5617.class_5618 context, class_591 model,
            float shadow) {
        super(context, model, shadow);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void jozz$addCosmetics(class_5617.class_5618 context, boolean slim, CallbackInfo callbackInfo) {
        this.method_4046(new PlayerCosmeticFeature(this));
    }

    /**
     * At the tail, the original method has already filled the state fields that
     * PlayerCosmetics.capture reads. The captured cosmetics are stored first, and then LocalCape
     * and RemoteAppearances act on the same state.
     */
    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
            at = @At("TAIL"))
    private void jozz$captureCosmetics(class_11890 entity, class_10055 state, float delta,
            CallbackInfo callbackInfo) {
        ((CosmeticRenderState) state).jozz$setCosmetics(PlayerCosmetics.capture(entity, state));
        LocalCape.applyToRenderState(entity, state);
        RemoteAppearances.apply(entity, state);
    }
}
