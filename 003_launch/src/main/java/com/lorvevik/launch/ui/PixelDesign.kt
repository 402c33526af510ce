/*
 * Shared launcher widgets built on Material 3 and Compose drawing: button and chip wrappers, a
 * decorative image, vector glyphs drawn on a Canvas, and a gradient backdrop. PixelButton picks
 * one of three button styles by tone and forwards all other arguments unchanged. The buttons share
 * LauncherButtonShape and ControlPadding, and most add a 44dp minimum height. HomeIcon draws each
 * glyph on a 24-unit grid scaled to the canvas, so one glyph definition works at any icon size.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lorvevik.launch.R

/**
 * An Int passed to RoundedCornerShape is a percentage, and 50 percent of the shorter side rounds
 * both ends fully, giving a pill outline at any button width.
 */
val LauncherButtonShape = RoundedCornerShape(50)
private val ControlPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)

@Composable
fun PixelButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tone: ButtonTone? = ButtonTone.OUTLINED,
    contentPadding: PaddingValues = ControlPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The default tone is OUTLINED; a null tone reaches the last branch and throws
    // NoWhenBranchMatchedException.
    when (tone) {
        ButtonTone.PRIMARY -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            contentPadding = contentPadding,
            content = content,
        )

        ButtonTone.OUTLINED -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            contentPadding = contentPadding,
            content = content,
        )

        // The tonal style has no wrapper of its own, so this branch applies the 44dp minimum
        // height and the pill shape directly.
        ButtonTone.TONAL -> FilledTonalButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 44.dp),
            enabled = enabled,
            shape = LauncherButtonShape,
            contentPadding = contentPadding,
            content = content,
        )

        null -> throw NoWhenBranchMatchedException()
    }
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = LauncherButtonShape,
    contentPadding: PaddingValues = ControlPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The call is fully qualified because the wrapper has the same name; an unqualified Button
    // here would call this wrapper again and recurse.
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = shape,
        contentPadding = contentPadding,
        content = content,
    )
}

@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = LauncherButtonShape,
    contentPadding: PaddingValues = ControlPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the content color is overridden; the outline and the disabled colors stay at the
    // Material defaults.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFF3EFFC)),
        contentPadding = contentPadding,
        content = content,
    )
}

@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike the other buttons, this one sets no minimum height and uses tighter fixed padding
    // that callers can't change.
    androidx.compose.material3.TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = LauncherButtonShape,
        colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFE7C5F3)),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        content = content,
    )
}

@Composable
fun FilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable () -> Unit,
) {
    // Only the shape is overridden, so chips match the pill outline of the buttons.
    androidx.compose.material3.FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        enabled = enabled,
        shape = LauncherButtonShape,
    )
}

@Composable
fun PixelMark(modifier: Modifier = Modifier) {
    // A null contentDescription makes the image decorative to accessibility services, and Fit
    // scales it to the modifier's bounds without cropping or distorting it.
    Image(
        painter = painterResource(R.drawable.jozz_dragon),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun HomeIcon(
    glyph: HomeGlyph,
    tint: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val color = tint
    Canvas(
        modifier = if (contentDescription == null) {
            modifier
        } else {
            // Semantics are added only when a description is given, so an icon without one carries
            // no content description of its own.
            modifier.semantics { this.contentDescription = contentDescription }
        },
    ) {
        // Glyphs are laid out on a 24x24 grid scaled to the canvas.
        val unit = size.minDimension / 24f
        // The stroke width scales with the grid; on a 48px canvas, unit is 2px and each line is
        // 3.4px wide.
        val strokeWidth = unit * 1.7f
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)

        // Grid points are measured from the canvas's top-left corner and scaled by the shorter
        // side, so on a non-square canvas the glyph fills the top-left square.
        fun point(x: Float, y: Float) = Offset(x * unit, y * unit)

        fun stroke(from: Offset, to: Offset) {
            drawLine(color, from, to, strokeWidth = stroke.width, cap = stroke.cap)
        }

        when (glyph) {
            HomeGlyph.INBOX -> {
                drawRoundRect(
                    color = color,
                    topLeft = point(2.5f, 5f),
                    size = Size(19f * unit, 14f * unit),
                    cornerRadius = CornerRadius(2f * unit, 2f * unit),
                    style = stroke,
                )
                // Two lines meet at grid point (12, 12.5) to form the envelope's V-shaped flap
                // inside the outline.
                stroke(point(3.5f, 6f), point(12f, 12.5f))
                stroke(point(12f, 12.5f), point(20.5f, 6f))
            }

            HomeGlyph.EVENT -> {
                drawRoundRect(
                    color = color,
                    topLeft = point(3f, 5f),
                    size = Size(18f * unit, 16f * unit),
                    cornerRadius = CornerRadius(2f * unit, 2f * unit),
                    style = stroke,
                )
                stroke(point(7.5f, 2.5f), point(7.5f, 7f))
                stroke(point(16.5f, 2.5f), point(16.5f, 7f))
                stroke(point(3.5f, 10f), point(20.5f, 10f))
                // The dot's radius equals the stroke width, so it keeps the same weight as the
                // lines at every size.
                drawCircle(color, radius = strokeWidth, center = point(12f, 15.5f))
            }

            HomeGlyph.INVENTORY -> {
                drawRoundRect(
                    color = color,
                    topLeft = point(4f, 6f),
                    size = Size(16f * unit, 15f * unit),
                    cornerRadius = CornerRadius(3f * unit, 3f * unit),
                    style = stroke,
                )
                drawRoundRect(
                    color = color,
                    topLeft = point(7f, 13f),
                    size = Size(10f * unit, 5f * unit),
                    cornerRadius = CornerRadius(unit, unit),
                    style = stroke,
                )
                // In Compose, angles run clockwise from three o'clock, so 180° through 360° is the
                // upper half of the 6x8 oval; the handle rises from y=6, where the bag's top edge
                // is, to a peak at y=2.
                drawArc(
                    color = color,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = point(9f, 2f),
                    size = Size(6f * unit, 8f * unit),
                    style = stroke,
                )
            }

            HomeGlyph.SHOP -> {
                stroke(point(4f, 10f), point(4f, 20f))
                stroke(point(4f, 20f), point(20f, 20f))
                stroke(point(20f, 20f), point(20f, 10f))
                // With no fill, this closed trapezoid from x 2..22 at y=10 to x 5..19 at y=4 draws
                // the awning as an outline over the walls.
                drawPath(
                    Path().apply {
                        moveTo(2f * unit, 10f * unit)
                        lineTo(5f * unit, 4f * unit)
                        lineTo(19f * unit, 4f * unit)
                        lineTo(22f * unit, 10f * unit)
                        close()
                    },
                    color = color,
                    style = stroke,
                )
                stroke(point(9f, 10f), point(10f, 4f))
                stroke(point(15f, 10f), point(14f, 4f))
                stroke(point(10f, 16f), point(14f, 16f))
            }

            HomeGlyph.PLAY -> {
                // This path passes no style, so the triangle is filled rather than outlined.
                drawPath(
                    Path().apply {
                        moveTo(7f * unit, 4f * unit)
                        lineTo(21f * unit, 12f * unit)
                        lineTo(7f * unit, 20f * unit)
                        close()
                    },
                    color = color,
                )
            }

            HomeGlyph.MODS -> {
                drawPath(
                    Path().apply {
                        moveTo(12f * unit, 3f * unit)
                        lineTo(21f * unit, 7.5f * unit)
                        lineTo(12f * unit, 12f * unit)
                        lineTo(3f * unit, 7.5f * unit)
                        close()
                    },
                    color = color,
                    style = stroke,
                )
                // Each pass draws a chevron 4.5 units below its start: y=12 gives (3,12) to
                // (12,16.5) to (21,12), and y=16.5 repeats it lower, stacking the layers under the
                // diamond.
                for (y in listOf(12f, 16.5f)) {
                    stroke(point(3f, y), point(12f, y + 4.5f))
                    stroke(point(12f, y + 4.5f), point(21f, y))
                }
            }

            HomeGlyph.SHADERS -> {
                drawCircle(color, radius = 4.5f * unit, center = point(12f, 12f), style = stroke)
                // Eight rays at 45° steps run from 7.5 to 10 units out from the middle, leaving a
                // gap outside the 4.5-unit circle.
                repeat(8) { index ->
                    rotate(index * 45f, center) {
                        drawLine(
                            color = color,
                            start = point(12f, 2f),
                            end = point(12f, 4.5f),
                            strokeWidth = stroke.width,
                            cap = stroke.cap,
                        )
                    }
                }
            }

            HomeGlyph.SETTINGS -> {
                // Each track stops at the knob's edge and resumes past it: the knob at x=9 with
                // radius 2.5 spans x 6.5..11.5, which are where the line segments end and begin.
                stroke(point(3f, 8f), point(6.5f, 8f))
                drawCircle(color, radius = 2.5f * unit, center = point(9f, 8f), style = stroke)
                stroke(point(11.5f, 8f), point(21f, 8f))
                // The lower track follows the same rule: the knob at x=15.5 spans x 13..18.
                stroke(point(3f, 16f), point(13f, 16f))
                drawCircle(color, radius = 2.5f * unit, center = point(15.5f, 16f), style = stroke)
                stroke(point(18f, 16f), point(21f, 16f))
            }

            HomeGlyph.REWARDS -> {
                drawRoundRect(
                    color = color,
                    topLeft = point(3f, 8.5f),
                    size = Size(18f * unit, 4f * unit),
                    cornerRadius = CornerRadius(unit, unit),
                    style = stroke,
                )
                drawRoundRect(
                    color = color,
                    topLeft = point(5f, 12.5f),
                    size = Size(14f * unit, 8f * unit),
                    cornerRadius = CornerRadius(unit, unit),
                    style = stroke,
                )
                stroke(point(12f, 8.5f), point(12f, 20.5f))
                // Both bow loops start and end at the ribbon's top (12, 8.5), each a cubic curve
                // out and a quadratic back, mirrored about x=12.
                drawPath(
                    Path().apply {
                        moveTo(12f * unit, 8.5f * unit)
                        cubicTo(4f * unit, 8.5f * unit, 5f * unit, 1f * unit, 9.5f * unit, 4f * unit)
                        quadraticTo(11f * unit, 5f * unit, 12f * unit, 8.5f * unit)
                        cubicTo(20f * unit, 8.5f * unit, 19f * unit, 1f * unit, 14.5f * unit, 4f * unit)
                        quadraticTo(13f * unit, 5f * unit, 12f * unit, 8.5f * unit)
                    },
                    color = color,
                    style = stroke,
                )
            }

            HomeGlyph.FRIENDS -> {
                drawCircle(color, radius = 3f * unit, center = point(9f, 8f), style = stroke)
                drawCircle(color, radius = 2.4f * unit, center = point(17.5f, 9f), style = stroke)
                // The second moveTo starts a separate subpath, so the left figure's shoulder curve
                // and the right figure's partial shoulder aren't joined by a line.
                drawPath(
                    Path().apply {
                        moveTo(3f * unit, 19f * unit)
                        cubicTo(3f * unit, 12f * unit, 15f * unit, 12f * unit, 15f * unit, 19f * unit)
                        moveTo(17.5f * unit, 14f * unit)
                        quadraticTo(22f * unit, 14f * unit, 22f * unit, 18.5f * unit)
                    },
                    color = color,
                    style = stroke,
                )
            }

            HomeGlyph.COIN -> {
                // The blend targets black and white with the same alpha as the input, so the
                // shadow and highlight are as opaque as the coin color.
                val shadow = lerp(color, Color.Black.copy(alpha = color.alpha), 0.45f)
                val lightEdge = lerp(color, Color.White.copy(alpha = color.alpha), 0.45f)
                // This circle has no center argument, so it uses the canvas center; the face sits
                // half a unit higher, leaving a 2.5-unit rim below and 1.5 units above on a square
                // canvas.
                drawCircle(shadow, radius = 10.5f * unit)
                drawCircle(color, radius = 8.5f * unit, center = point(12f, 11.5f))
                val star = Path().apply {
                    moveTo(12f * unit, 7f * unit)
                    lineTo(16f * unit, 11.5f * unit)
                    lineTo(12f * unit, 16f * unit)
                    lineTo(8f * unit, 11.5f * unit)
                    close()
                }
                // The star is drawn once in shadow one unit lower, then in the highlight on top,
                // so a dark edge shows beneath it.
                translate(top = unit) { drawPath(star, shadow) }
                drawPath(star, lightEdge)
            }

            HomeGlyph.ADD -> {
                stroke(point(12f, 5f), point(12f, 19f))
                stroke(point(5f, 12f), point(19f, 12f))
            }
        }
    }
}

@Composable
fun EndScene(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF16132B), Color(0xFF0D0D1B)),
            ),
        )
        // On a 1000x600 canvas, the glow centers at (670, 288) with radius 620, using the longer
        // side so it reaches past the edges.
        val center = Offset(size.width * 0.67f, size.height * 0.48f)
        val radius = size.maxDimension * 0.62f
        // The radius is zero only when both sides are zero, so the glow is skipped before the
        // canvas has any size.
        if (radius > 0f) {
            drawRect(
                brush = Brush.radialGradient(
                    listOf(
                        Color(0xFF4A1153).copy(alpha = 0.72f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = radius,
                ),
            )
        }
    }
}
