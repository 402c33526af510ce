/*
 * A getter and setter pair that class_10055 gains through a mixin, used to carry PlayerCosmetics
 * from capture to rendering.
 */
package com.lorvevik.cosmetics.render;

public interface CosmeticRenderState {
    PlayerCosmetics jozz$getCosmetics();

    void jozz$setCosmetics(PlayerCosmetics cosmetics);
}
