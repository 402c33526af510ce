package com.lorvevik.launch.data

/** Oynanan sunucular: toplam sayı ve sunucu listesi. */
data class PlayedServers(
    val count: Long,
    val servers: List<ProfileServer>,
)
