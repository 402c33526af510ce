/*
 * Adds an extra looping pose to class_591 whenever the PlayerCosmetics captured for the state has
 * dance set. The hook runs at the tail of method_62110, so the offsets stack on the angles the
 * original method has already written. They are recomputed from the state's field_53328 on every
 * call.
 */
package com.lorvevik.cosmetics.mixin;

import com.lorvevik.cosmetics.render.PlayerCosmetics;

import net.minecraft.class_10055;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_591.class, remap = false)
abstract class PlayerCosmeticPoseMixin {
    @Inject(method = "method_62110", at = @At("TAIL"))
    private void jozz$poseStarStep(class_10055 state, CallbackInfo callbackInfo) {
        if (!PlayerCosmetics.from(state).dance()) return;
        // The loop is 112 long, so the 40-tick pose is followed by 72 ticks of the unmodified
        // pose.
        final float cycle = 112.0F;
        float phase = state.field_53328 % cycle;
        // The pose only plays during the first 40 ticks of each cycle.
        if (phase >= 40.0F) return;
        // t is a squared sine: it rises from 0 to 1 at phase 20 and falls back to 0 at 40, so
        // every offset fades in and out with no jump. At phase 10, t is 0.5.
        float t = (float) Math.sin(phase * Math.PI / 40.0D);
        t *= t;
        // yaw repeats every 20 ticks and swing every 10, and both are scaled by t. At phase 5, t
        // is about 0.146, yaw is about 0.146 and swing is 0.
        float yaw = (float) Math.sin(phase * Math.PI / 10.0D) * t;
        float swing = (float) Math.sin(phase * Math.PI / 5.0D) * t;
        class_591 model = (class_591) (Object) this;
        // Every offset is added or subtracted, never assigned, so it stays relative to the base
        // pose. field_3392 and field_3397 take opposite field_3654 offsets from swing.
        model.field_3391.field_3674 += 0.12F * yaw;
        model.field_3401.field_3654 -= 1.35F * t;
        model.field_3401.field_3674 += 0.85F * t + 0.25F * swing;
        model.field_27433.field_3654 -= 0.75F * t;
        model.field_27433.field_3674 += 0.54F * t;
        model.field_3392.field_3674 += 0.21F * yaw;
        model.field_3397.field_3674 += 0.21F * yaw;
        model.field_3392.field_3654 += 0.12F * swing;
        model.field_3397.field_3654 -= 0.12F * swing;
    }
}
