/*
 * Holds one account's wardrobe snapshot; when slots is null, publish skips the account.
 */
package com.lorvevik.launch.data

data class WardrobeSessionState(
    val account: WardrobeAccount,
    val slots: WardrobeSlots?,
    val appearance: LocalAppearance,
    val unavailableSkin: Boolean = false,
)
