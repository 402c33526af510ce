/*
 * Builds chat timeline rows from raw messages using Turkish date and time formats, and provides
 * the group sender label and the code-point limit that drafts must keep.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMessage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Groups messages by day, newest day first; each day's messages are followed by its date row. */
fun socialChatRows(messages: List<SocialMessage>, zone: ZoneId): List<SocialChatRow> {
    // Epoch milliseconds are placed in the given zone, so the local day decides grouping; groupBy
    // keeps the input order within a day.
    val ordered = messages.map { it to Instant.ofEpochMilli(it.createdAt).atZone(zone) }
        .groupBy { it.second.toLocalDate() }
    return ordered.keys.sortedDescending().flatMap { date ->
        ordered.getValue(date).map { (message, moment) ->
            val time = ChatTime.format(moment)
            if (message.systemEvent != null) SocialChatRow.System(message, time)
            else SocialChatRow.Message(message, time)
        } + SocialChatRow.Day(date)
    }
}

/** Sender name shown above messages from other members of a group chat. */
fun chatSenderLabel(message: SocialMessage, currentUserId: String, isGroup: Boolean): String? {
    if (isGroup && message.senderId != currentUserId) return message.senderNickname ?: "Grup üyesi"
    return null
}

fun fitsSocialMessage(text: String) = text.codePointCount(0, text.length) <= SocialMessageLimit

/** Returns the edited text with the caret after the inserted emoji, or null if the chat limit would be exceeded. */
fun insertChatEmoji(text: String, start: Int, end: Int, emoji: String): ChatDraftEdit? {
    // Sorting the bounds lets a backward selection, such as start 3 and end 1 on abc, replace bc
    // just like a forward one.
    val low = minOf(start, end)
    val high = maxOf(start, end)
    val next = text.replaceRange(low, high, emoji)
    if (!fitsSocialMessage(next)) return null
    // The caret counts UTF-16 units, while the limit counts code points, so a two-unit emoji uses
    // one unit of the limit.
    return ChatDraftEdit(next, low + emoji.length)
}

const val SocialMessageLimit = 2_000
/**
 * Day.label uses this format too, while ChatTime is used only in this file.
 */
internal val ChatDate = DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.forLanguageTag("tr-TR"))
private val ChatTime = DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("tr-TR"))
