/*
 * Draws an invite button for one friend. A click runs the shared action with two parts. The
 * request calls the invite endpoint and then replaces the member list with the roster given at
 * construction. The success handler writes a notice naming the friend. The button is disabled
 * while the action is busy.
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
    private val noticeDelegate: MutableState<String?>,
    private val api: SocialApi,
    private val group: SocialGroup,
    private val friend: SocialFriend,
    private val membersDelegate: MutableState<List<SocialMember>>,
    private val roster: List<SocialMember>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The member list is set only after api.invite returns, so an invite that throws leaves
        // the member list unchanged.
        TextButton(
            onClick = {
                action(
                    setNotice = { noticeDelegate.value = it },
                    onRequest = {
                        api.invite(group.id, friend.userId)
                        membersDelegate.value = roster
                    },
                    onSuccess = { noticeDelegate.value = "${friend.nickname} davet edildi." }
                )
            },
            enabled = !action.busy
        ) {
            Text("Davet et")
        }
    }
}
