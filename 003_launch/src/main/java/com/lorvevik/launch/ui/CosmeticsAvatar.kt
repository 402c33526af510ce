/*
 * Renders a player character with its equipped cosmetics on a Compose Canvas, and draws
 * fixed-angle thumbnails of single cosmetics and accessories. In each case a skin bitmap is turned
 * into a mesh by texturedPlayerMesh, placed in a CosmeticsScene at a camera yaw, and drawn into
 * the canvas. The default skin and the cape texture are decoded from assets once, cached with
 * remember keyed on the AssetManager, and shared by all the entry points. The main preview keeps
 * the yaw and the animation phase as Compose state, so dragging, accessibility actions and frame
 * ticks all trigger a redraw.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import com.lorvevik.launch.data.PreviewAccessory
import com.lorvevik.launch.data.drawAccessories
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun CosmeticsAvatar(
    equipped: Set<String>,
    focused: String?,
    animate: Boolean,
    modifier: Modifier = Modifier,
    skin: Bitmap? = null,
    slim: Boolean = false,
) {
    val activeSkin = skin ?: rememberDefaultPreviewSkin()
    val mesh = remember(activeSkin, slim) {
        activeSkin?.let { texturedPlayerMesh(it, slim = slim) }.orEmpty()
    }
    val capeTexture = if ("cape_midnight" in equipped) rememberPreviewCape() else null
    // Keyed on focused, so choosing another cosmetic resets the yaw to that cosmetic's preferred
    // angle and discards any rotation the user made.
    var yaw by remember(focused) { mutableFloatStateOf(cosmeticCameraAngle(focused)) }
    var phase by remember { mutableFloatStateOf(0f) }

    // Restarts whenever animate flips and resets phase to 0 each time. The first frame time is
    // taken as the start, so the sine wave always begins at 0.
    LaunchedEffect(animate) {
        phase = 0f
        if (!animate) return@LaunchedEffect
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                // One full sine cycle every two seconds.
                phase = ((now - start) % 2_000_000_000L) * 3.1415928e-9f
            }
        }
    }

    Canvas(
        modifier = modifier
            .pointerInput(focused) {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Each dragged pixel turns the model by 0.015 rad, so a 100 px drag adds 1.5
                    // rad. Kotlin's % keeps the sign of the dividend, so yaw stays within (-2π,
                    // 2π) and can be negative.
                    yaw = (yaw + dragAmount.x * 0.015f) % (2f * PI.toFloat())
                }
            }
            .semantics {
                contentDescription = "Döndürülebilir karakter önizlemesi"
                customActions = listOf(
                    CustomAccessibilityAction(label = "Sola döndür") {
                        yaw -= 0.5f
                        true
                    },
                    CustomAccessibilityAction(label = "Sağa döndür") {
                        yaw += 0.5f
                        true
                    },
                )
            },
    ) {
        // Left edge 0.27 plus width 0.46 ends at 0.73 of the width, which centres the shadow
        // horizontally.
        val shadowWidth = size.width * 0.46f
        drawOval(
            color = Color(0x3D0C0828),
            topLeft = Offset(size.width * 0.27f, size.height * 0.86f),
            size = Size(shadowWidth, size.height * 0.09f),
        )
        val scene = CosmeticsScene(yaw).apply {
            val pose = if (animate) sin(phase) else 0f
            // While animating, the wave follows sin(phase). When idle, a focused wave is held at
            // 0.75 to show the gesture. Otherwise it uses pose, which is 0 when idle.
            val wavePose = if ("animation_wave" in equipped) {
                if (animate) pose else if (focused == "animation_wave") 0.75f else pose
            } else {
                0f
            }
            character(mesh, wavePose)
            equipped.forEach { cosmetic(it, capeTexture, pose) }
        }
        scene.draw(this)
    }
}

@Composable
fun CosmeticModelThumbnail(id: String, modifier: Modifier) {
    val capeTexture = if (id == "cape_midnight") rememberPreviewCape() else null
    // Rebuilt only when the id changes or a different cape bitmap arrives.
    val scene = remember(id, capeTexture) {
        CosmeticsScene(cosmeticCameraAngle(id)).apply { cosmetic(id, capeTexture, 0f) }
    }
    // The wave has no separate model, so its thumbnail shows the character holding the fixed 0.75
    // pose.
    if (id == "animation_wave") {
        val previewSkin = rememberDefaultPreviewSkin()
        val previewMesh = remember(previewSkin) {
            previewSkin?.let { texturedPlayerMesh(it, slim = false) }.orEmpty()
        }
        Canvas(modifier) {
            CosmeticsScene(0.55f).apply {
                character(previewMesh, 0.75f)
            }.draw(this, fitModel = true)
        }
        return
    }
    Canvas(modifier) { scene.draw(this, fitModel = true) }
}

@Composable
fun AccessoryModelThumbnail(accessory: PreviewAccessory, modifier: Modifier) {
    val defaultSkin = rememberDefaultPreviewSkin()
    val scene = remember(defaultSkin, accessory) {
        defaultSkin?.let { source ->
            val size = source.width
            // The width is used for both dimensions, so the skin texture must be square.
            val pixels = IntArray(size * size)
            source.getPixels(pixels, 0, size, 0, 0, size, size)
            // Paints the accessory directly into the pixel array before the bitmap is rebuilt from
            // it.
            drawAccessories(pixels, setOf(accessory), size)
            val textured = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
            CosmeticsScene(0.42f).apply {
                character(texturedPlayerMesh(textured, false, true), 0f)
            }
        }
    }
    Canvas(modifier) { scene?.draw(this, fitModel = true) }
}

@Composable
fun rememberDefaultPreviewSkin(): Bitmap? {
    val asset = LocalContext.current.assets
    return remember(asset) {
        // use closes the stream after decoding. decodeStream can yield null, so callers handle a
        // missing skin.
        asset.open("jozz-default-skin.png").use(BitmapFactory::decodeStream)
    }
}

@Composable
private fun rememberPreviewCape(): Bitmap? {
    val asset = LocalContext.current.assets
    return remember(asset) {
        // Keep only the cape's outer face region of the texture.
        asset.open("cosmetics/cape_midnight.png").use(BitmapFactory::decodeStream)?.let { source ->
            Bitmap.createBitmap(source, 1, 1, 10, 16).also { cropped ->
                if (cropped != source) source.recycle()
            }
        }
    }
}

/**
 * Cosmetics worn on the back get angles that turn the model away from the viewer. All other ids
 * get the default 0.52 rad.
 */
private fun cosmeticCameraAngle(id: String?): Float = when (id) {
    "cape_midnight", "wings_dusk" -> 2.7f
    "tail_comet" -> 2.1f
    else -> 0.52f
}

/**
 * Blends the colour channels linearly while keeping this colour's alpha. For example, red 0.2
 * mixed toward 0.6 at amount 0.5 gives 0.4.
 */
internal fun Color.mixed(other: Color, amount: Float): Color = Color(
    red = red + (other.red - red) * amount,
    green = green + (other.green - green) * amount,
    blue = blue + (other.blue - blue) * amount,
    alpha = alpha,
)
