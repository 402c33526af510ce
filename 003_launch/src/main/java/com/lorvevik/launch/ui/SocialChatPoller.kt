/*
 * Refreshes a conversation's newest messages in an endless loop, calling reloadLatest under
 * historyLock, the mutex LoadOlderMessages also holds, so refreshes and older-page fetches never
 * interleave.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SocialChatPoller(
    private val historyLock: Mutex,
    private val api: SocialApi,
    private val conversation: SocialConversation,
    private val messagesState: MutableState<List<SocialMessage>>,
    private val beforeState: MutableState<Long?>,
    private val loadedState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        while (true) {
            historyLock.withLock {
                reloadLatest(api, conversation, messagesState, beforeState, loadedState, loadErrorState)
            }
            // The wait sits outside the lock, so older-page loads can take the mutex between
            // refreshes; the loop ends only through cancellation or an exception.
            delay(5000L)
        }
    }
}
