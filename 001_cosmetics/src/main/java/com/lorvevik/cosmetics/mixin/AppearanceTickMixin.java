/*
 * Runs RemoteAppearances.tick after every completed call to class_310.method_1574, passing it the
 * class_310 instance the mixin is applied to.
 */
package com.lorvevik.cosmetics.mixin;

import com.lorvevik.cosmetics.RemoteAppearances;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_310.class, remap = false)
abstract class AppearanceTickMixin {
    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void jozz$updateAppearances(CallbackInfo callbackInfo) {
        // The cast through Object compiles because the mixin class is unrelated to class_310; at
        // runtime this is the target instance.
        RemoteAppearances.tick((class_310) (Object) this);
    }
}
