/*
 * Outcomes readHubProfile maps from a status string; only READY carries rank and skin.
 */
package com.lorvevik.launch.data

enum class HubProfileStatus {
    READY,

    /** Linked, but this account hasn't joined the Hub yet. */
    NOT_JOINED,

    UNLINKED,
}
