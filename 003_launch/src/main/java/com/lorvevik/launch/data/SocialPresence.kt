/*
 * Translates presence between wire strings, display labels and account strings, and the companion
 * resolves incoming values back to entries. OFFLINE is the only state with no account string and
 * is left out of the selectable list.
 */
package com.lorvevik.launch.data

enum class SocialPresence(
    val wireValue: String,
    val label: String,
    val accountValue: String?
) {
    ONLINE("online", "Çevrimiçi", "online"),
    IDLE("idle", "Boşta", "away"),
    DND("dnd", "Rahatsız etme", "dnd"),
    INVISIBLE("invisible", "Görünmez", "offline"),
    OFFLINE("offline", "Çevrimdışı", null);

    companion object {
        val selectable = entries.filterNot { it == OFFLINE }

        /**
         * Requires an exact wire match; an unknown value throws NoSuchElementException.
         */
        fun fromWire(value: String): SocialPresence =
            entries.first { it.wireValue == value }

        /**
         * Accepts either an account or a wire string, but only among selectable entries. For
         * example, "away" gives IDLE, while "offline" gives INVISIBLE through its account string,
         * and any unmatched value also falls back to INVISIBLE.
         */
        fun fromAccount(value: String): SocialPresence =
            selectable.firstOrNull { it.accountValue == value || it.wireValue == value } ?: INVISIBLE
    }
}
