package com.lorvevik.launch.data

/** Canlı ve yaklaşan etkinlikler. */
data class CommunityEventSchedule(
    val live: List<CommunityEvent>,
    val upcoming: List<CommunityEvent>
)
