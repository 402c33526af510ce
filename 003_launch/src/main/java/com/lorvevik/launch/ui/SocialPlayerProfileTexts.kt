/*
 * Holds fixed composable lambdas that show Turkish button labels; as object values they are
 * created once and shared by every caller.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SocialPlayerProfileTexts {
  internal val retryLoadLabel: @Composable RowScope.() -> Unit = { Text("Yeniden dene") }

  /**
   * Same text as the value above, but a separate instance, so callers that use either one get the
   * same label.
   */
  internal val retryHubOrSkinLabel: @Composable RowScope.() -> Unit = { Text("Yeniden dene") }

  internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Kapat") }
}
