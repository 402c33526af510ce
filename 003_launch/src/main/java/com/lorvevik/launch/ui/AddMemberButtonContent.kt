/*
 * Adds a friend to a group through the API inside action.run, passing it a fixed message along
 * with the work. On success it updates the shared members list and the notice text. The button is
 * disabled while any action is busy.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialGroup
import com.lorvevik.launch.data.SocialMember

internal class AddMemberButtonContent(
    private val action: SocialAction,
    private val notice: MutableState<String?>,
    private val api: SocialApi,
    private val group: SocialGroup,
    private val friend: SocialFriend,
    private val members: MutableState<List<SocialMember>>,
    private val roster: List<SocialMember>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                action.run("Bu arkadaş artık gruba eklenemiyor. Üye ve arkadaş listelerini yenile.") {
                    // Clears any earlier notice before the call, so an old message is not left
                    // showing while the request runs.
                    notice.value = null
                    val added = api.addMember(group.id, friend.userId)
                    // Replace any existing entry for the same user with the added member.
                    members.value = roster.filter { it.userId != added.userId } + added
                    notice.value = added.nickname + " gruba eklendi."
                }
            },
            enabled = !action.busy
        ) {
            Text("Ekle")
        }
    }
}
