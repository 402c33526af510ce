/*
 * Draws the launcher backdrop, a landscape drawable cropped to fill the bounds, with a same-sized
 * tinted gradient layer drawn after it so it darkens the picture.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.lorvevik.launch.R

/** Cropped landscape image with a darkening horizontal gradient on top. */
@Composable
fun LauncherLandscape(modifier: Modifier = Modifier) {
    // Both children use matchParentSize and do not size the box, so its size comes from the
    // caller's modifier.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // A null contentDescription keeps this decorative image out of accessibility services.
        Image(
            painter = painterResource(R.drawable.launcher_landscape),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The colours share one dark hue and differ in alpha: darkest at the left (0xB3), lightest
        // mid-way (0x50), medium at the right (0x80).
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xB3100818),
                            Color(0x50100818),
                            Color(0x80100818),
                        ),
                    ),
                ),
        )
    }
}
