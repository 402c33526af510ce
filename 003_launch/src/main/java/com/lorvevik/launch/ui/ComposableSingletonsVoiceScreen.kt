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

internal object `ComposableSingletons$VoiceScreenKt` {
  internal val `lambda$440506958`: @Composable RowScope.() -> Unit = { Text("Yanıtla") }

  internal val `lambda$-1346365076`: @Composable RowScope.() -> Unit = { Text("İptal") }

  /**
   * The content description gives screen readers a spoken label, since the drawable alone carries
   * no text.
   */
  internal val `lambda$-575428242`: @Composable () -> Unit = {
      Icon(painter = painterResource(id = R.drawable.voice_hangup),
          contentDescription = "Görüşmeden ayrıl")
  }

  internal val `lambda$461605350`: @Composable RowScope.() -> Unit = { Text("Aramayı iptal et") }

  /**
   * The tint is read from MaterialTheme inside the lambda, so it follows whichever theme is active
   * where the icon is composed.
   */
  internal val `lambda$-1302897295`: @Composable () -> Unit = {
      HomeIcon(glyph = HomeGlyph.SETTINGS,
      tint = MaterialTheme.colorScheme.onSurface,
      modifier = Modifier.size(size = 19.dp),
      contentDescription = "Ses ayarları")
  }

  internal val `lambda$-1688121707`: @Composable () -> Unit = { Text("Android seçimi") }

  internal val `lambda$-38250476`: @Composable () -> Unit = { Text("Ses ayarları") }

  internal val `lambda$530940283`: @Composable RowScope.() -> Unit = { Text("Kapat") }

  internal val `lambda$776716805`: @Composable RowScope.() -> Unit = { Text("Gelen çağrılar") }

  /**
   * Needs a LazyItemScope receiver, so it can only be placed as an item of a lazy list.
   */
  internal val `lambda$-719683528`: @Composable LazyItemScope.() -> Unit = { Text("Görüşme kapatılıyor…") }
}
