/*
 * Draws an invite button for one friend. A click runs the shared action: it adds the friend to the
 * group, merges the added member into the roster given at construction and writes a notice naming
 * the friend. The button is disabled while the action is busy.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialGroup
import com.lorvevik.launch.data.SocialMember

internal class InviteRosterButton(
    private val action: SocialAction,
    private val notice: MutableState<String?>,
    private val api: SocialApi,
    private val group: SocialGroup,
    private val friend: SocialFriend,
    private val members: MutableState<List<SocialMember>>,
    private val roster: List<SocialMember>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The member list is set only after addMember returns, so an invite that throws leaves
        // the member list unchanged.
        TextButton(
            onClick = {
                action.run {
                    val added = api.addMember(group.id, friend.userId)
                    members.value = roster.filter { it.userId != added.userId } + added
                    notice.value = "${friend.nickname} davet edildi."
                }
            },
            enabled = !action.busy
        ) {
            Text("Davet et")
        }
    }
}
