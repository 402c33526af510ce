/*
 * Defines three event filters, each pairing a display label with its empty-list message.
 */
package com.lorvevik.launch.ui

internal enum class EventSection(
    val label: String,
    val emptyMessage: String
) {
    ALL("Tümü", "Şu anda canlı veya yaklaşan etkinlik yok."),
    LIVE("Canlı", "Şu anda canlı etkinlik yok."),
    UPCOMING("Yaklaşan", "Yaklaşan etkinlik yok.")
}
