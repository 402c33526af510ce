/*
 * Renders a row of round icon buttons, one per entry in a fixed name-to-URL list, and hands the
 * chosen URL to a caller-supplied callback rather than opening it itself. Each button paints a
 * filled disc on a Canvas, then calls a DrawScope extension that picks a vector glyph by the
 * entry's name string. The names in the list and the glyph branches must match exactly for each
 * entry to get its own drawing.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Order here sets the left-to-right button order. The first string is both the glyph key and the
 * prefix of the accessibility label.
 */
private val links = listOf(
    "Kick" to "https://kick.com/examplechannel",
    "Instagram" to "https://www.instagram.com/examplechannel",
    "YouTube" to "https://www.youtube.com/@examplechannel",
    "Website" to "https://launcher.example/",
    "Discord" to "https://discord.gg/example"
)

@Composable
fun SocialLinks(openUrl: (String) -> Unit, modifier: Modifier = Modifier) {
    // Width is capped at 240.dp before filling, so with five entries each equally weighted button
    // gets at most 48.dp.
    Row(
        modifier.widthIn(max = 240.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Destructuring the Pair gives the name, used for the glyph and label, and the URL,
        // captured by the click lambda.
        links.forEach { (name, url) ->
            IconButton(
                onClick = { openUrl(url) },
                Modifier.weight(1f).semantics { contentDescription = "$name bağlantısını aç" },
                shape = LauncherButtonShape
            ) {
                // The canvas is a fixed 36.dp square, and drawSocialGlyph takes its padding as a
                // fraction of whatever size it receives, so the glyph keeps its proportions if
                // this size changes.
                Canvas(Modifier.size(36.dp)) {
                    drawCircle(Color(0xFF1C1A30))
                    drawSocialGlyph(name)
                }
            }
        }
    }
}

// Glyph coordinates are given on a 24x24 grid and scaled to the inset area.
private fun DrawScope.drawSocialGlyph(name: String) {
    // An empty canvas returns here, before scale could become zero or negative.
    if (size.minDimension <= 0f) return
    // For a 36 px canvas this is 7 px on every side, leaving a 22 px square.
    val padding = size.minDimension * (7f / 36f)
    inset(padding, padding, padding, padding) {
        // Inside inset, size is the reduced area, so in that 22 px example scale is 22/24 ≈ 0.917
        // and grid point 12 maps to 11 px.
        val scale = size.minDimension / 24f
        fun p(x: Float, y: Float) = Offset(x * scale, y * scale)
        val icon = Color(0xFFF3EFFC)
        // Stroke width scales with the grid so outlines keep the same weight relative to the
        // glyph, about 1.56 px in the example.
        val stroke = Stroke(1.7f * scale)

        // Names are matched exactly and case-sensitively. Any name not listed here, including
        // Discord, falls to the else glyph.
        when (name) {
            "Instagram" -> {
                drawRoundRect(
                    icon,
                    p(3f, 3f),
                    Size(18f * scale, 18f * scale),
                    CornerRadius(5f * scale),
                    style = stroke
                )
                drawCircle(icon, 4f * scale, p(12f, 12f), style = stroke)
                drawCircle(icon, 1.2f * scale, p(17f, 7f))
            }

            "Website" -> {
                drawCircle(icon, 9f * scale, p(12f, 12f), style = stroke)
                drawOval(icon, p(8f, 3f), Size(8f * scale, 18f * scale), style = stroke)
                drawLine(icon, p(3f, 12f), p(21f, 12f), stroke.width)
            }

            "Kick" -> drawPath(
                Path().apply {
                    // This traces a closed eleven-point polygon: a vertical bar spanning x 4 to 9,
                    // with two diagonal arms that meet at (13, 11).
                    moveTo(4f * scale, 3f * scale)
                    lineTo(9f * scale, 3f * scale)
                    lineTo(9f * scale, 9f * scale)
                    lineTo(15f * scale, 3f * scale)
                    lineTo(21f * scale, 3f * scale)
                    lineTo(13f * scale, 11f * scale)
                    lineTo(21f * scale, 21f * scale)
                    lineTo(15f * scale, 21f * scale)
                    lineTo(9f * scale, 14f * scale)
                    lineTo(9f * scale, 21f * scale)
                    lineTo(4f * scale, 21f * scale)
                    close()
                },
                Color(0xFF53FC18)
            )

            "YouTube" -> {
                drawRoundRect(
                    Color(0xFFFF4040),
                    p(1f, 5f),
                    Size(22f * scale, 14f * scale),
                    CornerRadius(4f * scale)
                )
                // The triangle is drawn after the rounded rectangle so that it paints on top of
                // it.
                drawPath(
                    Path().apply {
                        moveTo(10f * scale, 8f * scale)
                        lineTo(16f * scale, 12f * scale)
                        lineTo(10f * scale, 16f * scale)
                        close()
                    },
                    icon
                )
            }

            else -> {
                drawRoundRect(
                    Color(0xFF9FA8FF),
                    p(2f, 5f),
                    Size(20f * scale, 15f * scale),
                    CornerRadius(5f * scale)
                )
                // The two dots use the same color as the disc painted in SocialLinks, so they show
                // as cut-outs in the shape.
                drawCircle(Color(0xFF1C1A30), 2f * scale, p(8f, 12f))
                drawCircle(Color(0xFF1C1A30), 2f * scale, p(16f, 12f))
            }
        }
    }
}
