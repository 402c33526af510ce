/*
 * Defines compile-time string constants used as route names.
 */
package com.lorvevik.launch.ui

/** Route names for the community destinations (events, inbox). */
object CommunityRoutes {
    const val Events = "events"
    const val Inbox = "inbox"
}
