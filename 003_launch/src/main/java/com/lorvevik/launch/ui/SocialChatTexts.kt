/*
 * Holds the social chat screen's fixed composable content as object properties, so each lambda is
 * built once and shared across recompositions. The row-scoped lambdas are button labels, the
 * lazy-item lambdas are hint rows for the empty and loading states of a lazy list, and the final
 * lambda has no receiver.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambda cache */
public object SocialChatTexts {
  internal val backToChatsLabel: @Composable() (RowScope.() -> Unit) = {
    Text("← Sohbetler")
  }

  internal val membersLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Üyeler")
  }

  internal val voiceChatLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Sesli sohbet")
  }

  /**
   * The LazyItemScope receiver means this hint can only be emitted as the content of a lazy list
   * item.
   */
  internal val noMessagesHint: @Composable() (LazyItemScope.() -> Unit) = {
    SocialHint(
      text = "Henüz mesaj yok."
    )
  }

  internal val loadingMessagesHint: @Composable() (LazyItemScope.() -> Unit) = {
    SocialHint(
      text = "Mesajlar yükleniyor…"
    )
  }

  internal val loadOlderLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Önceki mesajları yükle")
  }

  internal val retryLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Yeniden dene")
  }

  internal val emojiLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Emoji")
  }

  /**
   * With no receiver scope, this text fits any slot typed as a plain composable lambda.
   */
  internal val messagePlaceholder: @Composable() () -> Unit = @Composable {
    Text("Mesaj yaz")
  }
}
