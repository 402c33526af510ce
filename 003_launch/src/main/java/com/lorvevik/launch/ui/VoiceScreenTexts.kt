/*
 * Holds shared composable content for the voice screen: button labels, a hang-up icon, a settings
 * icon and a list-row status text. Each value is created once when the object initializes and is
 * reused on every composition. The receiver type shows where each one fits. RowScope values fill
 * row-based slots such as button content. Plain lambdas fill icon or title slots. The
 * LazyItemScope value is emitted as an item of a lazy list.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lorvevik.launch.R

internal object VoiceScreenTexts {
  internal val answerLabel: @Composable RowScope.() -> Unit = { Text("Yanıtla") }

  internal val cancelJoinLabel: @Composable RowScope.() -> Unit = { Text("İptal") }

  /**
   * The content description gives screen readers a spoken label, since the drawable alone carries
   * no text.
   */
  internal val hangUpIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(id = R.drawable.voice_hangup),
          contentDescription = "Görüşmeden ayrıl")
  }

  internal val cancelCallLabel: @Composable RowScope.() -> Unit = { Text("Aramayı iptal et") }

  /**
   * The tint is read from MaterialTheme inside the lambda, so it follows whichever theme is active
   * where the icon is composed.
   */
  internal val audioSettingsIcon: @Composable () -> Unit = {
      HomeIcon(glyph = HomeGlyph.SETTINGS,
      tint = MaterialTheme.colorScheme.onSurface,
      modifier = Modifier.size(size = 19.dp),
      contentDescription = "Ses ayarları")
  }

  internal val androidChoiceLabel: @Composable () -> Unit = { Text("Android seçimi") }

  internal val audioSettingsTitle: @Composable () -> Unit = { Text("Ses ayarları") }

  internal val closeAudioSettingsLabel: @Composable RowScope.() -> Unit = { Text("Kapat") }

  internal val incomingCallsLabel: @Composable RowScope.() -> Unit = { Text("Gelen çağrılar") }

  /**
   * Needs a LazyItemScope receiver, so it can only be placed as an item of a lazy list.
   */
  internal val leavingHint: @Composable LazyItemScope.() -> Unit = { Text("Görüşme kapatılıyor…") }
}
