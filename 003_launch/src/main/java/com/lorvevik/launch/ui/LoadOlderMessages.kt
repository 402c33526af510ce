/*
 * Fetches the page before the stored cursor, merges it into the shown list and advances the
 * cursor, all under historyLock so no refresh interleaves.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialMessage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Load the next older page from the cursor the feed established (one fetch at a time). */
internal class LoadOlderMessages(
    private val historyLock: Mutex,
    private val api: SocialApi,
    private val conversation: SocialConversation,
    private val beforeState: MutableState<Long?>,
    private val messagesState: MutableState<List<SocialMessage>>,
) {
    suspend operator fun invoke() {
        historyLock.withLock {
            // With a null cursor the call returns without fetching.
            val cursor = beforeState.value ?: return
            val page = api.messages(conversation, cursor)
            // distinctBy keeps each id's first copy, so ids [5,4] plus [4,3] give [5,4,3].
            val merged = (messagesState.value + page.messages).distinctBy { it.id }
            messagesState.value = merged
            beforeState.value = page.nextBefore
        }
    }
}
