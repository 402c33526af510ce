/*
 * A click handler that stores one member in shared removal state, so whatever observes that state
 * learns which member was chosen.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.SocialMember

internal class RemoveMemberAction(
    private val member: SocialMember,
    private val removal: MutableState<SocialMember?>
) : Function0<Unit> {
    override fun invoke() {
        removal.value = member
    }
}
