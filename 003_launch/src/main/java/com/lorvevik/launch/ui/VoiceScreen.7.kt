/*
 * Renders a voice participant row, showing the member's skin bitmap once loaded and initials until
 * then or on failure. The caller owns a map from member id to bitmap that is shared across rows.
 * produceState reads that map first and calls VoiceApi.memberSkin only on a miss, so each member
 * is fetched once. The speaking flag colors both the avatar border and the status text.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceMember
import java.util.Locale
import java.util.concurrent.CancellationException

// Draws one voice participant row: a small head or initials on the left,
// then the name and status text. Its skin bitmap is loaded through a cache held by the caller.
@Composable
private fun VoiceParticipant(
    api: VoiceApi,
    selfId: String,
    member: VoiceMember,
    name: String,
    status: String,
    speaking: Boolean,
    cache: MutableMap<String, Bitmap?>
) {
    // The first argument is only the initial value, so a cached bitmap shows immediately; loading
    // restarts when api, selfId or member.id change.
    val skin by produceState<Bitmap?>(cache[member.id], api, selfId, member.id) {
        // containsKey separates a cached failure (null) from a member never loaded.
        if (cache.containsKey(member.id)) {
            value = cache[member.id]
            return@produceState
        }
        // A failed load is cached as null so it is not retried
        val loaded = try {
            api.memberSkin(selfId, member.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A plain map write triggers no recomposition; the value assignment below updates the row.
        cache[member.id] = loaded
        value = cache[member.id]
    }
    val shape = RoundedCornerShape(8.dp)
    val colorScheme = MaterialTheme.colorScheme

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 32dp minus 4dp padding per side leaves 24dp inside, the size given to PlayerHead.
        Box(
            modifier = Modifier
                .size(32.dp)
                .border(
                    2.dp,
                    if (speaking) colorScheme.primary else colorScheme.outlineVariant,
                    shape
                )
                .padding(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            val bitmap = skin
            if (bitmap != null) {
                PlayerHead(Modifier.size(24.dp), bitmap, false)
            } else {
                // Nickname "alex" gives "AL"; Locale.ROOT keeps the casing independent of the
                // device language.
                Text(
                    text = member.nickname.take(2).uppercase(Locale.ROOT),
                    color = colorScheme.onSurfaceVariant
                )
            }
        }
        // Takes the remaining row width, so a long name ellipsizes on one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = status,
                color = if (speaking) colorScheme.primary else colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
