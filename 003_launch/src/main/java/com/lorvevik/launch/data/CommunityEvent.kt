package com.lorvevik.launch.data

import java.time.Instant

/** Topluluk takvimindeki tek etkinlik. */
data class CommunityEvent(
    val id: Long,
    val title: String,
    val type: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val server: String?,
    val url: String
)
