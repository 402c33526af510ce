/*
 * Gives the presence maintainer a callback that renews presence for accountId with each online
 * flag it passes.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AccountApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.maintainSocialPresence(api: AccountApi, accountId: String) {
    api.socialPresence.maintain { online -> api.renewSocialPresence(online, accountId) }
}
