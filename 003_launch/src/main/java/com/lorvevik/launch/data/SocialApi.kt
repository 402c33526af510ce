/*
 * Wraps the social REST endpoints behind suspend calls that build encoded paths, send them through
 * the shared account client and turn the JSON replies into model objects. Every call funnels
 * through request, which adds the "/v1/social" prefix, so AccountApi owns transport and errors.
 * List endpoints are drained fully by loadList, while discover and messages return one page plus a
 * continuation token for the caller to pass back. Parsing is strict: a missing required field or
 * unknown friendship status throws and fails the whole call.
 */
package com.lorvevik.launch.data

import android.net.Uri
import org.json.JSONObject

class SocialApi(private val account: AccountApi) {
    internal suspend fun currentUser(): User = account.me()
    internal suspend fun friends(): List<SocialFriend> = loadList("/friends", "friends", ::friend)
    /**
     * Unlike loadList, this returns a single page; the caller passes nextCursor back as cursor to
     * continue, and a null cursor means no more results.
     */
    internal suspend fun discover(query: String, cursor: String? = null): SocialDiscoveryPage {
        val page = request("GET", "/friends/discover?q=${Uri.encode(query)}${cursor?.let { "&cursor=${Uri.encode(it)}" }.orEmpty()}")
        return SocialDiscoveryPage(page.readList("users") { json ->
            SocialDiscoveryUser(
                json.getString("nickname"),
                if (json.isNull("userId")) null else json.getString("userId"),
                if (json.isNull("inviteKey")) null else json.getString("inviteKey")
            )
        }, if (page.isNull("nextCursor")) null else page.getString("nextCursor"))
    }
    internal suspend fun blocks(): List<SocialPeer> = loadList("/blocks", "blocked", ::peer)
    internal suspend fun deferredRequests(): List<DeferredFriendRequest> = loadList("/friends/deferred", "requests") { DeferredFriendRequest(it.getString("requestKey"), it.getString("nickname")) }
    internal suspend fun cancelDeferredRequest(requestKey: String) { request("DELETE", "/friends/deferred/${Uri.encode(requestKey)}") }
    internal suspend fun blockUser(userId: String) { request("PUT", "/blocks/${Uri.encode(userId)}") }
    internal suspend fun unblockUser(userId: String) { request("DELETE", "/blocks/${Uri.encode(userId)}") }
    /**
     * With org.json, putting a null inviteKey removes the key, so the body then carries only the
     * nickname.
     */
    internal suspend fun requestFriend(user: SocialDiscoveryUser) { request("POST", "/friends/request", JSONObject().put("nickname", user.nickname).put("inviteKey", user.inviteKey)) }
    internal suspend fun acceptFriend(userId: String) { request("POST", "${friendPath(userId)}/accept") }
    internal suspend fun removeFriend(userId: String) { request("DELETE", friendPath(userId)) }
    /**
     * Goes through the account service rather than the social routes; a status with no
     * accountValue throws IllegalArgumentException before any request, and the returned presence
     * is what the server echoed back.
     */
    internal suspend fun setPresence(status: SocialPresence): SocialPresence { val user = account.presence(requireNotNull(status.accountValue)); return SocialPresence.fromAccount(user.presence) }
    internal suspend fun presence(): SocialPresence = SocialPresence.fromAccount(currentUser().presence)
    internal suspend fun renewPresence() = account.renewSocialPresence(false, null)
    internal suspend fun groups(): List<SocialGroup> = loadList("/groups", "groups", ::group)
    internal suspend fun createGroup(name: String): SocialGroup = request("POST", "/groups", JSONObject().put("name", name)).getJSONObject("group").let(::group)
    internal suspend fun members(groupId: String): List<SocialMember> = loadList("${groupPath(groupId)}/members", "members", ::member)
    internal suspend fun addMember(groupId: String, userId: String): SocialMember = request("POST", "${groupPath(groupId)}/members", JSONObject().put("userId", userId)).getJSONObject("member").let(::member)
    internal suspend fun removeMember(groupId: String, userId: String) { request("DELETE", "${groupPath(groupId)}/members/${Uri.encode(userId)}") }
    /**
     * Leaving is just removing oneself, so it hits the same members endpoint as removeMember.
     */
    internal suspend fun leaveGroup(groupId: String, currentUserId: String) { removeMember(groupId, currentUserId) }

    internal suspend fun messages(conversation: SocialConversation, before: Long? = null): SocialMessagePage {
        val path = messagesPath(conversation)
        // before is a Long and needs no encoding; for example a group "g1" with before 123
        // requests "/groups/g1/messages?limit=50&before=123".
        val page = request("GET", "$path?limit=50${before?.let { "&before=$it" }.orEmpty()}")
        return SocialMessagePage(page.readList("messages", ::message), if (page.isNull("nextBefore")) null else page.getLong("nextBefore"))
    }
    internal suspend fun sendMessage(conversation: SocialConversation, text: String, requestId: String): SocialMessage =
        request("POST", messagesPath(conversation), JSONObject().put("text", text).put("requestId", requestId)).getJSONObject("message").let(::message)

    // Follows nextCursor until the server reports no further page.
    private suspend fun <T> loadList(path: String, field: String, parse: (JSONObject) -> T): List<T> {
        val result = mutableListOf<T>()
        var cursor: String? = null
        do {
            // For "/friends" the first call is "/friends?limit=100"; if it returns nextCursor
            // "c1", the next is "/friends?limit=100&cursor=c1", stopping once nextCursor is null.
            val page = request("GET", "$path?limit=100${cursor?.let { "&cursor=${Uri.encode(it)}" }.orEmpty()}")
            result += page.readList(field, parse)
            cursor = if (page.isNull("nextCursor")) null else page.getString("nextCursor")
        } while (cursor != null)
        return result
    }

    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        account.socialRequest(method, "/v1/social$path", body)

    /**
     * Ids are encoded so a slash or question mark inside one stays inside its path segment instead
     * of changing the route.
     */
    private fun groupPath(groupId: String): String = "/groups/${Uri.encode(groupId)}"
    private fun friendPath(userId: String): String = "/friends/${Uri.encode(userId)}"
    /**
     * The conversation's isGroup flag decides whether its id is treated as a group id or a
     * friend's user id.
     */
    private fun messagesPath(conversation: SocialConversation): String =
        "${if (conversation.isGroup) groupPath(conversation.id) else friendPath(conversation.id)}/messages"

    private fun friend(json: JSONObject) = SocialFriend(
        json.getString("userId"),
        json.getString("nickname"),
        when (val status = json.getString("status")) {
            "incoming" -> FriendshipStatus.INCOMING
            "outgoing" -> FriendshipStatus.OUTGOING
            "accepted" -> FriendshipStatus.ACCEPTED
            else -> error("Bilinmeyen arkadaşlık durumu: $status")
        },
        SocialPresence.fromWire(json.getString("presence"))
    )
    private fun peer(json: JSONObject) = SocialPeer(json.getString("userId"), json.getString("nickname"))
    private fun group(json: JSONObject) = SocialGroup(json.getString("id"), json.getString("name"), json.getString("ownerId"))
    /**
     * Only the exact role "owner" marks an owner; every other role counts as a plain member.
     */
    private fun member(json: JSONObject) = SocialMember(json.getString("userId"), json.getString("nickname"), SocialPresence.fromWire(json.getString("presence")), json.getString("role") == "owner")
    /**
     * optString does not throw when systemEvent is absent, and a value that matches no entry's
     * wireValue yields null rather than an error.
     */
    private fun message(json: JSONObject) = SocialMessage(json.getLong("id"), json.getString("senderId"), if (json.isNull("senderNickname")) null else json.getString("senderNickname"), json.getString("text"), json.getLong("createdAt"), SocialSystemEvent.entries.firstOrNull { it.wireValue == json.optString("systemEvent") })

    private fun <T> JSONObject.readList(field: String, parse: (JSONObject) -> T): List<T> {
        // getJSONArray throws if the field is missing; an empty array yields an empty list.
        val array = getJSONArray(field)
        return List(array.length()) { index -> parse(array.getJSONObject(index)) }
    }
}
