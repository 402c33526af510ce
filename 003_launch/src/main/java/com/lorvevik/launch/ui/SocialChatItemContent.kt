/*
 * Renders one row of a chat list, chosen by index from the prepared rows, as a day header, a
 * centered system line with its time, or a message bubble. The row list, the current user's id and
 * the conversation are fixed at construction, and each call only reads them.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.SocialConversation

internal class SocialChatItemContent(
    private val items: List<SocialChatRow>,
    private val userId: String,
    private val conversation: SocialConversation
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items or the lookup throws; the when needs no else branch
        // because SocialChatRow is sealed.
        when (val row = items[index]) {
            is SocialChatRow.Day -> ChatDayHeader(row.label)
            is SocialChatRow.System -> Text(
                "${row.message.text} · ${row.time}",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
            is SocialChatRow.Message -> ChatMessageBubble(
                row.message.text,
                row.time,
                row.message.senderId == userId,
                chatSenderLabel(row.message, userId, conversation.isGroup)
            )
        }
    }
}
