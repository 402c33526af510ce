/*
 * Exposes the notifications website address as a top-level constant.
 */
package com.lorvevik.launch.data

const val WebsiteNotificationsUrl = "https://events.example/bildirimler"
