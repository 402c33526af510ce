/*
 * Four tabs, each carrying the label text shown for it.
 */
package com.lorvevik.launch.ui

internal enum class FriendsTab(val label: String) {
    FRIENDS("Arkadaşlar"),
    REQUESTS("İstekler"),
    GROUPS("Gruplar"),
    BLOCKED("Engellenenler")
}
