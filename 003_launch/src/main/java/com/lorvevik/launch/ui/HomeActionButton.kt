/*
 * Draws a full-width, clickable glass-style launcher button with a title, an optional subtitle and
 * a glyph in a circular outline at the end. One remembered interaction source is shared by the
 * clickable and by the focus and pressed state readers. That sharing lets focus thicken and
 * brighten the border, and lets a press add a light overlay in place of a ripple. A disabled
 * button is dimmed, and it takes no clicks and shows no press overlay.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val GlassLabel = Color(0xFFF8EDFF)

@Composable
internal fun HomeActionButton(
    title: String,
    glyph: HomeGlyph,
    backdrop: GlassBackdrop,
    onClick: () -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // Remembered so the same source survives recomposition; the clickable below emits into it and
    // the two state readers observe it, so a new source each pass would lose focus and press
    // state.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val shape = LauncherButtonShape
    // Order matters: clip comes before the sampled backdrop and both backgrounds, so all of them
    // are drawn only inside the shape.
    val buttonModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = if (subtitle == null) 48.dp else 56.dp)
        .alpha(if (enabled) 1f else 0.48f)
        .clip(shape)
        .glassBackdropSample(backdrop)
        .background(Color(0xC921142B))
        .background(if (enabled && isPressed) GlassLabel.copy(alpha = 0.13f) else Color.Transparent)
        .border(
            width = if (isFocused) 2.dp else 1.dp,
            color = Color(if (isFocused) 0xFFFFF1FF else 0xFFC5A2ED),
            shape = shape,
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    Row(
        modifier = buttonModifier.padding(start = 16.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = GlassLabel,
                style = MaterialTheme.typography.titleMedium,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Color(0xFFE0C8F3),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Box(
            modifier = Modifier
                .size(34.dp)
                .border(1.dp, Color(0xFFA183BE), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            HomeIcon(
                glyph,
                tint = Color(0xFFF0D5FF),
                modifier = Modifier.size(19.dp),
            )
        }
    }
}
