/*
 * Sends a pending message and, while holding historyLock, merges the returned message into the
 * newest-first history; listing it first makes distinctBy keep it over any older copy with the
 * same id.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialMessage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun sendChatMessage(
    historyLock: Mutex,
    api: SocialApi,
    conversation: SocialConversation,
    outgoing: PendingSocialMessage,
    listState: LazyListState,
    messages: MutableState<List<SocialMessage>>,
    draft: MutableState<TextFieldValue>,
    pending: MutableState<PendingSocialMessage?>,
) = historyLock.withLock {
    // If sendMessage throws, withLock releases the lock and the draft and pending state stay
    // untouched.
    val message = api.sendMessage(conversation, outgoing.text, outgoing.requestId)
    // Merge the sent message into the history, keeping one entry per id.
    messages.value = (listOf(message) + messages.value).distinctBy { it.id }
        .sortedByDescending { it.createdAt }
    draft.value = TextFieldValue()
    pending.value = null
    listState.requestScrollToItem(0)
}
