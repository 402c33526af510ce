/*
 * Renews presence every 30 seconds until cancelled. A 401 failure ends the loop, while any other
 * error is ignored and tried again next round.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.SocialApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.socialPresenceHeartbeat(social: SocialApi) {
    while (true) {
        try {
            social.renewPresence()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiFailure) {
            if (error.status == 401) return
        } catch (_: Exception) {
        }
        delay(30_000)
    }
}
