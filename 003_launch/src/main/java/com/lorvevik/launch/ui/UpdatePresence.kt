/*
 * Sets the user's presence through the API, and any exception from setPresence reaches the caller.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialPresence

private suspend fun updatePresence(api: SocialApi, presence: SocialPresence) {
    api.setPresence(presence)
}
