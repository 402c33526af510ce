/*
 * Calls the social service's voice endpoints and turns their JSON replies into plain data classes.
 * Every call goes through request, which adds the voice path prefix. join returns the room's
 * members and ICE servers, exchange sends outgoing signals and fetches incoming ones after a
 * cursor, and leave ends membership. voiceErrorLabel turns failures from these calls into
 * user-facing messages.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

class VoiceApi(private val account: AccountApi) {
    suspend fun invitations(notify: Boolean = false): List<VoiceInvitation> {
        val json = request("GET", "/invitations?notify=$notify")
        return json.objects("invites") {
            VoiceInvitation(it.getString("inviteId"), VoiceTarget.Friend(it.getString("friendId"), it.getString("nickname")))
        }
    }

    suspend fun join(
        target: VoiceTarget,
        memberId: String,
        inviteId: String?,
    ): VoiceRoom {
        // Any target that is not a Friend is sent as a group, and inviteId is added only when
        // present, so a join without an invite sends no inviteId key.
        val body = JSONObject()
            .put("kind", if (target is VoiceTarget.Friend) "direct" else "group")
            .put("targetId", target.id)
            .put("memberId", memberId)
        if (inviteId != null) body.put("inviteId", inviteId)
        val json = request("POST", "/join", body)
        return VoiceRoom(
            members = json.members(),
            iceServers = json.objects("iceServers") { server ->
                val urls = server.getJSONArray("urls")
                // optString lets a server entry without username or credential still parse instead
                // of throwing, while a missing urls array does throw.
                VoiceIceServer(
                    urls = (0 until urls.length()).map(urls::getString),
                    username = server.optString("username"),
                    credential = server.optString("credential")
                )
            },
        )
    }

    suspend fun exchange(
        memberId: String,
        after: Long,
        signals: List<VoiceOutgoingSignal>,
    ): VoicePoll {
        val outgoing = JSONArray()
        // Each pair splits into recipient id and signal; a candidate puts its sdp field under the
        // candidate key, along with its mid and line index.
        signals.forEach { (to, signal) ->
            val item = JSONObject().put("to", to)
            when (signal) {
                is VoiceSignal.Description -> item
                    .put("type", if (signal.offer) "offer" else "answer")
                    .put("sdp", signal.sdp)
                is VoiceSignal.Candidate -> item
                    .put("type", "ice")
                    .put("candidate", signal.sdp)
                    .put("mid", signal.mid)
                    .put("line", signal.line)
            }
            outgoing.put(item)
        }
        // after is the sequence cursor sent to the server, and each signal in the reply carries
        // its own seq number.
        val body = JSONObject().put("after", after).put("signals", outgoing)
        val json = request("POST", "/members/$memberId/exchange", body)
        // An unknown signal type throws and fails the whole reply rather than skipping that entry;
        // a missing required field also throws from getString, getInt or getLong.
        return VoicePoll(
            members = json.members(),
            signals = json.objects("signals") { signal ->
                val parsed = when (signal.getString("type")) {
                    "offer" -> VoiceSignal.Description(true, signal.getString("sdp"))
                    "answer" -> VoiceSignal.Description(false, signal.getString("sdp"))
                    "ice" -> VoiceSignal.Candidate(
                        signal.getString("candidate"),
                        signal.getString("mid"),
                        signal.getInt("line")
                    )
                    else -> error("Unknown voice signal type")
                }
                VoiceIncomingSignal(
                    sequence = signal.getLong("seq"),
                    from = signal.getString("from"),
                    signal = parsed
                )
            },
        )
    }

    suspend fun leave(memberId: String) {
        request("DELETE", "/members/$memberId")
    }

    suspend fun memberSkin(memberId: String, targetMemberId: String): Bitmap? {
        val json = request("GET", "/members/$memberId/skins/$targetMemberId")
        // optJSONObject gives null when the reply has no skin object, and that null is passed
        // straight to loadHubSkin.
        return loadHubSkin(json.optJSONObject("skin"))
    }

    private suspend fun request(method: String, path: String, body: JSONObject? = null) =
        account.socialRequest(method, "/v1/social/voice$path", body)

    private fun JSONObject.members() = objects("members") {
        VoiceMember(it.getString("memberId"), it.getString("nickname"))
    }

    /**
     * getJSONArray throws when the field is absent, so a missing list is an error, while an empty
     * array gives an empty list.
     */
    private fun <T> JSONObject.objects(field: String, parse: (JSONObject) -> T): List<T> {
        val values = getJSONArray(field)
        return (0 until values.length()).map { parse(values.getJSONObject(it)) }
    }
}

fun voiceErrorLabel(error: Exception): String {
    // Any exception that is not an ApiFailure has a null status and falls through to the final
    // generic message.
    val status = (error as? ApiFailure)?.status
    return when {
        status == 0 -> "Sesli görüşme sunucusuna ulaşılamıyor."
        status == 401 -> "Sesli görüşme için yeniden giriş yapmalısın."
        status == 403 || status == 404 ->
            "Sesli görüşme açılamadı. Arkadaşlığını veya grup üyeliğini kontrol et."
        // For these statuses the server's own message is shown when there is one, with a generic
        // fallback otherwise.
        status == 409 || status == 410 || status == 429 ->
            (error as ApiFailure).message ?: "Sesli görüşme tamamlanamadı."
        status == 503 -> "Sesli görüşme hizmeti şu anda kullanılamıyor."
        else -> "Sesli görüşme tamamlanamadı. Tekrar dene."
    }
}
