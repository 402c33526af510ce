/*
 * Draws a player character from a skin bitmap, using the passed-in skin first and, when fallback
 * is allowed, the skin from the local appearance. CharacterPreview builds one CharacterRenderer
 * for the current skin and slim flag. It keeps yaw and pitch as saved state that drag gestures and
 * accessibility actions change, optionally adds a looping yaw offset, and gives the renderer a
 * fresh PreviewCamera on every draw. PlayerHead stacks the front face of the hat region over the
 * head region in a centred square. texturedPlayerMesh returns the renderer's mesh without drawing
 * it.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

internal val head = SkinRegion(0, 0, 8, 8, 8)
internal val hat = head.copy(32)

@Composable
fun CharacterPreview(
    modifier: Modifier = Modifier,
    hubSkin: Bitmap? = null,
    slim: Boolean = false,
    animate: Boolean = false,
    useLocalFallback: Boolean = true,
    showDragHint: Boolean = true,
    interactive: Boolean = true
) {
    val skin = hubSkin ?: if (useLocalFallback) rememberLocalAppearance()?.skin else null
    // The renderer is rebuilt only when the skin or slim flag changes. It is null when no skin is
    // found, and then the canvas stays empty.
    val renderer = remember(skin, slim) {
        skin?.let { CharacterRenderer(it, slim) }
    }
    // Kullanıcı modeli parmağıyla çevirebilir.
    var yaw by rememberSaveable { mutableFloatStateOf(-24f) }
    // Both angles survive configuration changes. Dragging keeps pitch within -35 to 35 degrees,
    // while yaw has no clamp.
    var pitch by rememberSaveable { mutableFloatStateOf(9f) }
    // When animate is false there is no transition, bob is null and the yaw offset at draw time is
    // zero.
    val transition = if (animate) {
        rememberInfiniteTransition(label = "character preview")
    } else null
    // The offset swings between -9 and 9 degrees, 2.6 s each way, then reverses. It is added only
    // when building the camera, so the stored yaw never changes.
    val bob = transition?.animateFloat(
        initialValue = -9f,
        targetValue = 9f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "character yaw"
    )

            Column(
        modifier = modifier.size(200.dp, 230.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(
                    if (interactive) Modifier
                        .pointerInput(Unit) {
                            detectDragGestures { change, drag ->
                                change.consume()
                                // A drag across the full width turns the model 180 degrees, and
                                // max guards against a zero width. Example: with a width of 360 px
                                // the scale is 0.5, so a 40 px drag to the right lowers yaw by 20
                                // degrees.
                                val scale = 180f / max(size.width, 1)
                                // Kotlin's % keeps the sign of the left side, so yaw stays between
                                // -360 and 360. For example, -380 becomes -20.
                                yaw = (yaw - drag.x * scale) % 360f
                                pitch = (pitch + drag.y * scale).coerceIn(-35f, 35f)
                            }
                        }
                        .semantics {
                            contentDescription = "Döndürülebilir 3B JozzLaunch karakteri"
                            // Each action turns by 30 degrees or restores the starting angles,
                            // then returns true to report it was handled.
                            customActions = listOf(
                                CustomAccessibilityAction("Sola döndür") { yaw = (yaw + 30f) % 360f; true },
                                CustomAccessibilityAction("Sağa döndür") { yaw = (yaw - 30f) % 360f; true },
                                CustomAccessibilityAction("Açıyı sıfırla") { yaw = -24f; pitch = 9f; true }
                            )
                        } else Modifier
                )
            ) {
            // Drawing is skipped when there is no skin or the canvas has no area yet.
            if (renderer != null && size.width > 0f && size.height > 0f) {
                val camera = PreviewCamera(yaw + (bob?.value ?: 0f), pitch, size.width, size.height)
                renderer.draw(drawContext.canvas.nativeCanvas, camera)
            }
        }
        // The hint only appears when dragging is possible.
        if (interactive && showDragHint) {
            Text(
                text = "Döndürmek için sürükle",
                modifier = Modifier
                    .background(Color(0xC0181123))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color(0xFFF4E6FF),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        }
    }
}

@Composable
fun PlayerHead(modifier: Modifier = Modifier, hubSkin: Bitmap? = null, useLocalFallback: Boolean = true) {
    val skin = hubSkin ?: if (useLocalFallback) rememberLocalAppearance()?.skin else null
    val base = remember(skin) { skin?.let { head.face(it, Face.FRONT) } }
    val overlay = remember(skin) { skin?.let { hat.face(it, Face.FRONT) } }
    // With filtering off, the small skin regions scale up with hard pixel edges. The paint and
    // rect are remembered so each draw reuses them.
    val paint = remember { Paint().apply { isFilterBitmap = false } }
    val rect = remember { RectF() }
    Canvas(modifier = modifier
        .size(36.dp)
        .semantics { contentDescription = "Oyuncu görünümü" }) {
        if (base != null && overlay != null) {
            // The shorter side sets the square, and the leftover space is split evenly so the head
            // is centred.
            val side = min(size.width, size.height)
            val left = (size.width - side) / 2f
            val top = (size.height - side) / 2f
            rect.set(left, top, left + side, top + side)
            val canvas = drawContext.canvas.nativeCanvas
            canvas.drawBitmap(base, null, rect, paint)
            // The hat layer is drawn second so it covers the base face.
            canvas.drawBitmap(overlay, null, rect, paint)
        }
    }
}

/**
 * Builds the textured player mesh from the given skin.
 */
fun texturedPlayerMesh(skin: Bitmap, slim: Boolean, headOnly: Boolean = false): List<PlayerMeshFace> =
    CharacterRenderer(skin, slim).mesh(headOnly)
