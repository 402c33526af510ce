/*
 * Exposes class_10538.method_65863 as a static call through a Mixin invoker that takes an image
 * and a skin URL string.
 */
package com.lorvevik.cosmetics.mixin;

import net.minecraft.class_1011;
import net.minecraft.class_10538;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = class_10538.class, remap = false)
public interface VanillaSkinPixels {
    @Invoker("method_65863")
    static class_1011 jozz$normalize(class_1011 image, String skinUrl) {
        // Mixin replaces this body when the invoker is applied, so reaching this line means the
        // mixin was not applied.
        throw new AssertionError("Skin pixel invoker was not applied");
    }
}
