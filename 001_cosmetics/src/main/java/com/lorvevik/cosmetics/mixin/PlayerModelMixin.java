/*
 * Lets RemoteAppearances override which class_1007 method_74406 picks from its map for a player.
 * When RemoteAppearances supplies a class_7920 key that is present in the map, the original
 * selection is skipped and that renderer is returned. In every other case the method runs
 * unchanged.
 */
package com.lorvevik.cosmetics.mixin;

import com.lorvevik.cosmetics.RemoteAppearances;

import java.util.Map;

import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_11901;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_898.class, remap = false)
abstract class PlayerModelMixin {
    @Inject(method = "method_74406(Ljava/util/Map;Lnet/minecraft/class_11890;)Lnet/minecraft/class_1007;",
            at = @At("HEAD"), cancellable = true)
    private <T extends class_11890 & class_11901> void jozz$selectPlayerModel(Map<class_7920, class_1007<T>> renderers,
            T entity, CallbackInfoReturnable<class_1007<T>> callbackInfo) {
        if (!(entity instanceof class_742 player)) return;
        class_7920 key = RemoteAppearances.model(player);
        // A null key, a non-class_742 entity or a key with no map entry all fall through to the
        // original method.
        if (key == null) return;
        class_1007<T> renderer = renderers.get(key);
        if (renderer != null) {
            // Setting a return value on a cancellable HEAD injection makes the target return that
            // value at once.
            callbackInfo.setReturnValue(renderer);
        }
    }
}
