/*
 * Defines the known playstyle badges and maps JSON id arrays to them.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

/**
 * Oyun modu rozetleri. Katalogda olmayan id'ler okunurken atlanır.
 */
enum class PlaystyleBadge(val id: String, val label: String) {
    PVP("pvp", "PvP"),
    BUILDER("builder", "Yapı ustası"),
    ;

    companion object {
        /** `key` altındaki id dizisini okur (`playstyleBadges` ve `badgeIds`). */
        fun read(json: JSONObject, key: String): Set<PlaystyleBadge> {
            val array = json.getJSONArray(key)
            val ids = (0 until array.length()).map { array.getString(it) }
            // Output follows enum order and repeats collapse, so ["builder","pvp","pvp"] gives
            // {PVP, BUILDER}; a missing key throws.
            return entries.filter { it.id in ids }.toSet()
        }
    }
}
