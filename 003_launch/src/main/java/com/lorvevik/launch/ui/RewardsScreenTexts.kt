/*
 * Holds the rewards screen's fixed composable content as object properties, so each lambda is
 * created once and reused on every recomposition. The flow-row block draws two PixelButtons and
 * takes their labels from the two row-scoped text lambdas above it.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambda cache */
public object RewardsScreenTexts {
  internal val earnLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Kazan")
  }

  internal val watchAdLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Reklam izle · günlük 5")
  }

  internal val disabledEarnButtons: @Composable() (FlowRowScope.() -> Unit) = @Composable {
    // Both buttons have empty click handlers and enabled set to false, so they are drawn but never
    // react to taps.
    PixelButton(
      onClick = {
      },
      enabled = false,
      tone = ButtonTone.PRIMARY,
      content = earnLabel
    )
    // No tone is passed here, so this button uses PixelButton's default tone rather than PRIMARY.
    PixelButton(
      onClick = {
      },
      enabled = false,
      content = watchAdLabel
    )
  }
}
