/*
 * Models chat timeline rows, each either a date header or a message, with a key for list identity.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMessage
import java.time.LocalDate

sealed interface SocialChatRow {
    val key: String
    data class Day(val date: LocalDate) : SocialChatRow {
        override val key = "day:$date"
        val label: String get() = ChatDate.format(date)
    }
    data class Message(val message: SocialMessage, val time: String) : SocialChatRow {
        override val key = "message:${message.id}"
    }
    data class System(val message: SocialMessage, val time: String) : SocialChatRow {
        /**
         * Shares the message: prefix with Message, which stays distinct because each message
         * becomes only one of the two rows.
         */
        override val key = "message:${message.id}"
    }
}
