/*
 * Runs one reloadLatest pass on demand under historyLock, the mutex SocialChatPoller and
 * LoadOlderMessages also hold, so a manual refresh waits for any fetch in progress.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialMessage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serialize one reconcile with loadOlder so they never race the cursor. */
internal class ReloadLatestLocked(
    private val historyLock: Mutex,
    private val api: SocialApi,
    private val conversation: SocialConversation,
    private val messagesState: MutableState<List<SocialMessage>>,
    private val beforeState: MutableState<Long?>,
    private val loadedState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // withLock suspends until the mutex is free and releases it even if reloadLatest throws.
        historyLock.withLock {
            reloadLatest(api, conversation, messagesState, beforeState, loadedState, loadErrorState)
        }
    }
}
