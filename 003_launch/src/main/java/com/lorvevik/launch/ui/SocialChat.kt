/*
 * The chat with a friend or a group: messages newest at the bottom, grouped by day, with the voice
 * calls' start and end between them; older pages on demand; a draft with emoji that sends with a
 * request id kept until the server took it, so a retry cannot send twice. The newest page is
 * polled every 5 seconds (SocialChatPoller); polling, older pages and sending hold historyLock so
 * the list and its cursor change one at a time. Its fixed texts are the lambdas of
 * `SocialChatTexts`.
 */
package com.lorvevik.launch.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialMessage
import com.lorvevik.launch.ui.SocialChatTexts as Texts
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

private val ChatEmoji = listOf("😀", "😂", "😍", "👍", "🎉", "🔥", "😢", "⛏️")

/** onMembers and onVoice add their buttons when given; onSent is told of each message the server took. */
@Composable
fun SocialChat(
    api: SocialApi,
    userId: String,
    conversation: SocialConversation,
    onClose: () -> Unit,
    onMembers: (() -> Unit)?,
    onVoice: (() -> Unit)?,
    onSent: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val action = remember(scope) { SocialAction(scope) }
    val historyLock = remember(conversation) { Mutex() }
    val messages = remember(conversation) { mutableStateOf(emptyList<SocialMessage>()) }
    val before = remember(conversation) { mutableStateOf<Long?>(null) }
    val loaded = remember(conversation) { mutableStateOf(false) }
    val loadError = remember(conversation) { mutableStateOf<String?>(null) }
    val draft = remember(conversation) { mutableStateOf(TextFieldValue()) }
    val pending = remember(conversation) { mutableStateOf<PendingSocialMessage?>(null) }
    var emoji by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    LaunchedEffect(api, conversation) { SocialChatPoller(historyLock, api, conversation, messages, before, loaded, loadError)() }
    BackHandler(onBack = onClose)
    val rows = remember(messages.value) { socialChatRows(messages.value, ZoneId.systemDefault()) }
    val row = SocialChatItemContent(rows, userId, conversation)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClose, content = Texts.backToChatsLabel)
            Text(conversation.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            onMembers?.let { TextButton(it, content = Texts.membersLabel) }
            onVoice?.let { TextButton(it, content = Texts.voiceChatLabel) }
        }
        listOfNotNull(loadError.value, action.error).forEach { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        if (loadError.value != null) TextButton({
            action.run { ReloadLatestLocked(historyLock, api, conversation, messages, before, loaded, loadError)() }
        }, enabled = !action.busy, content = Texts.retryLabel)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, reverseLayout = true, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (!loaded.value) item(content = Texts.loadingMessagesHint)
            else if (rows.isEmpty()) item(content = Texts.noMessagesHint)
            items(rows.size, key = { rows[it].key }) { index -> with(row) { invoke(index) } }
            if (before.value != null) item {
                TextButton({
                    action.run { LoadOlderMessages(historyLock, api, conversation, before, messages)() }
                }, enabled = !action.busy, content = Texts.loadOlderLabel)
            }
        }
        if (emoji) Row {
            ChatEmoji.forEach { symbol ->
                TextButton({
                    val value = draft.value
                    insertChatEmoji(value.text, value.selection.start, value.selection.end, symbol)?.let {
                        draft.value = TextFieldValue(it.text, TextRange(it.cursor))
                    }
                }) { Text(symbol) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ emoji = !emoji }, content = Texts.emojiLabel)
            OutlinedTextField(
                draft.value,
                { if (fitsSocialMessage(it.text)) draft.value = it },
                Modifier.weight(1f),
                placeholder = Texts.messagePlaceholder,
            )
            val text = draft.value.text.trim()
            TextButton({
                // A failed send keeps its pending message, so sending the same text again reuses its
                // request id and the server answers the message it already took.
                val outgoing = pending.value?.takeIf { it.text == text } ?: PendingSocialMessage(text)
                pending.value = outgoing
                action.run {
                    sendChatMessage(historyLock, api, conversation, outgoing, listState, messages, draft, pending)
                    onSent()
                }
            }, enabled = text.isNotEmpty() && !action.busy) { Text(if (action.busy && pending.value != null) "Gönderiliyor…" else "Gönder") }
        }
    }
}

/**
 * Reads the newest page: it replaces the messages it covers and keeps the older ones loaded below
 * them. The first read sets the cursor older pages continue from.
 */
internal suspend fun reloadLatest(
    api: SocialApi,
    conversation: SocialConversation,
    messages: MutableState<List<SocialMessage>>,
    before: MutableState<Long?>,
    loaded: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    try {
        val page = api.messages(conversation)
        val oldest = page.messages.lastOrNull()?.id
        messages.value = page.messages + messages.value.filter { oldest != null && it.id < oldest }
        if (!loaded.value) before.value = page.nextBefore
        loaded.value = true
        loadError.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loadError.value = socialMessage(e)
    }
}

@Composable
internal fun ChatDayHeader(label: String) {
    Text(
        label,
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun ChatMessageBubble(text: String, time: String, mine: Boolean, sender: String?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                sender?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                Text(text)
                Text(time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
