/*
 * Shows what the profile service adds to a player profile: the game account, likes (a viewer who
 * can interact likes or takes the like back), playstyle badges (the owner picks them), played
 * servers and, on the own profile, recent visitors. Each change goes to PlayerProfilesApi and the
 * panel keeps the state the server answers.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.PlayerProfileDetails
import com.lorvevik.launch.data.PlaystyleBadge
import com.lorvevik.launch.data.PlayerProfilesApi

/**
 * Renders the extra profile details in one column, reading the game account, membership, played
 * servers and visitors straight from details. Likes and badges are copied into local state
 * instead, so the answer returned by like or setBadges can replace them. Both changes run through
 * one SocialAction: its busy flag disables the like button and every badge chip while a request
 * runs, and its error is shown at the bottom.
 */
@Composable
internal fun PlayerProfileDetailsPanel(api: AccountApi, userId: String?, details: PlayerProfileDetails, own: Boolean) {
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the same action and its busy and error state survive recomposition.
    val action = remember(scope) { SocialAction(scope) }
    // Keyed on details, so a new details value drops any local like or badge change.
    var likes by remember(details) { mutableStateOf(details.likes) }
    var badges by remember(details) { mutableStateOf(details.playstyleBadges) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        details.minecraftUsername?.let { Text("Minecraft hesabı · $it", style = MaterialTheme.typography.bodySmall) }
        details.membership?.let { Text("Üyelik · $it", style = MaterialTheme.typography.bodySmall) }
        likes?.let { current ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${current.count} beğeni", style = MaterialTheme.typography.bodySmall)
                // Needs both canInteract and a non-null userId, and sends the opposite of
                // viewerLiked: if viewerLiked is true, like(userId, false) takes the like back.
                if (details.canInteract && userId != null) TextButton(
                    onClick = { action.run { likes = PlayerProfilesApi(api).like(userId, !current.viewerLiked) } },
                    enabled = !action.busy,
                ) { Text(if (current.viewerLiked) "Beğeniyi geri al" else "Beğen") }
            }
        }
        // Editors see one chip per PlaystyleBadge entry. Everyone else sees only the chosen badges
        // on one line, and nothing when there are none.
        if (details.canEdit) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PlaystyleBadge.entries.forEach { badge ->
                FilterChip(badge in badges, { action.run { badges = PlayerProfilesApi(api).setBadges(if (badge in badges) badges - badge else badges + badge) } }, enabled = !action.busy) {
                    Text(badge.label)
                }
            }
        } else if (badges.isNotEmpty()) Text(badges.joinToString(" · ") { it.label }, style = MaterialTheme.typography.bodySmall)
        details.playedServers?.let { played ->
            Text("Oynadığı sunucular (${played.count}) · ${played.servers.joinToString { it.name }}", style = MaterialTheme.typography.bodySmall)
        }
        // Shown only on the own profile. A null list shows nothing, and an empty one shows the
        // hint.
        if (own) details.recentVisitors?.let { visitors ->
            Text(if (visitors.isEmpty()) "Henüz ziyaretçin yok." else "Son ziyaretçiler · ${visitors.joinToString { it.nickname }}", style = MaterialTheme.typography.bodySmall)
        }
        action.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
