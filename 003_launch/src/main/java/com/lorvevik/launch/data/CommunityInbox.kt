/*
 * Builds a paged inbox for one fixed account, with one row per accepted friend showing that
 * friend's latest message. firstPage reads the first eight friends, and nextPage reads the next
 * eight from the earlier page's remaining list. Each public load checks the signed-in user both
 * before and after it runs.
 */
package com.lorvevik.launch.data

import java.net.URLEncoder
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.ensureActive

class CommunityInbox(
    private val account: AccountApi,
    private val accountId: String,
) {
    val social = SocialApi(account)

    suspend fun firstPage(): DirectInboxPage = forCurrentAccount {
        // Only ACCEPTED friends become conversations, and each one costs a message request in
        // readPage.
        val conversations = social.friends()
            .filter { it.status == FriendshipStatus.ACCEPTED }
            .map { SocialConversation(it.userId, it.nickname, false) }
        readPage(conversations)
    }

    suspend fun nextPage(previous: DirectInboxPage): DirectInboxPage = forCurrentAccount {
        require(previous.accountId == accountId)
        val next = readPage(previous.remaining)
        // Earlier rows are kept and merged with the new ones; nulls sort lowest, so rows with no
        // message stay at the end.
        next.copy(rows = (previous.rows + next.rows).sortedByDescending { it.preview?.createdAt })
    }

    suspend fun incomingRequests(): List<SocialFriend> = forCurrentAccount {
        social.friends().filter { it.status == FriendshipStatus.INCOMING }
    }

    suspend fun verifyAccount() {
        val current = social.currentUser()
        if (current.id != accountId) {
            throw ApiFailure(401, "Launcher hesabın değişti.")
        }
    }

    /**
     * If the account changes mid-load, the second check throws ApiFailure 401 instead of returning
     * another account's data; ensureActive drops the result if the coroutine was cancelled.
     */
    private suspend fun <T> forCurrentAccount(load: suspend () -> T): T {
        verifyAccount()
        val value = load()
        verifyAccount()
        coroutineContext.ensureActive()
        return value
    }

    private suspend fun readPage(conversations: List<SocialConversation>): DirectInboxPage {
        // With 20 conversations this reads 8 and keeps 12 as remaining; a 404 only drops that row,
        // so a page may hold fewer than 8.
        val current = conversations.take(PageSize).mapNotNull { conversation ->
            try {
                DirectInboxRow(conversation, latestMessage(conversation.id))
            } catch (failure: ApiFailure) {
                if (failure.status == 404) {
                    null
                } else {
                    throw failure
                }
            }
        }.sortedByDescending { it.preview?.createdAt }
        return DirectInboxPage(accountId, current, conversations.drop(PageSize))
    }

    private suspend fun latestMessage(peerId: String): DirectMessagePreview? {
        // URLEncoder writes spaces as '+', so they are rewritten to %20 for the path.
        val path = "/v1/social/friends/${URLEncoder.encode(peerId, Charsets.UTF_8.name()).replace("+", "%20")}/messages?limit=1"
        val result = account.socialRequest("GET", path)
        val messages = result.getJSONArray("messages")
        if (messages.length() == 0) return null
        val item = messages.getJSONObject(0)
        val sender = item.getString("senderId")
        // A sender other than this account or the peer throws IllegalArgumentException.
        require(sender == accountId || sender == peerId)
        return DirectMessagePreview(
            item.getString("text"),
            sender == accountId,
            Instant.ofEpochMilli(item.getLong("createdAt")),
        )
    }

    private companion object {
        const val PageSize = 8
    }
}
