/*
 * Pairs an optional wardrobe account with an optional hub skin.
 */
package com.lorvevik.launch.game

import com.lorvevik.launch.data.HubProfile
import com.lorvevik.launch.data.WardrobeAccount

data class GameAppearance(val wardrobe: WardrobeAccount?, val hubSkin: HubProfile?) {
    /**
     * The hub skin is used only when no skin is equipped.
     */
    fun hubFallback(hasEquippedSkin: Boolean): HubProfile? {
        if (hasEquippedSkin) return null
        return hubSkin
    }
}
