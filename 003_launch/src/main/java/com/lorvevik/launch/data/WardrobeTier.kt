/*
 * Caps slot numbers per tier and kind; allows admits numbers up to that cap, so STANDARD gets no
 * HD slots.
 */
package com.lorvevik.launch.data

enum class WardrobeTier(
    private val normal: Int,
    private val hd: Int,
) {
    STANDARD(8, 0),
    VIP(16, 4),
    TOP_VIP(16, 16);

    fun capacity(kind: WardrobeKind): Int = if (kind == WardrobeKind.NORMAL) normal else hd
    fun allows(slot: WardrobeSlot): Boolean = slot.number <= capacity(slot.kind)
}
