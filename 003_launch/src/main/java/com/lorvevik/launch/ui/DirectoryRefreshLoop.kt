/*
 * Keeps the shared directory state current by reloading it for as long as the calling coroutine
 * runs, using directoryLock so that reloads never overlap with other code holding the same lock.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Reloads the directory under the lock, then waits 15 seconds before the next reload.
internal suspend fun directoryRefreshLoop(
    directoryLock: Mutex,
    api: SocialApi,
    directory: MutableState<SocialDirectory?>,
    directoryError: MutableState<String?>,
) {
    while (true) {
        directoryLock.withLock {
            reloadDirectory(api, directory, directoryError)
        }
        // The wait is outside withLock, so the lock is free between reloads; the loop ends only
        // when the coroutine is cancelled.
        delay(15_000)
    }
}
