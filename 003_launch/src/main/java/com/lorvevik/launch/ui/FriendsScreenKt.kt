/*
 * Holds the social screen's fixed Turkish texts as ready-made composable lambdas that callers pass
 * straight into slot parameters. The receiver type decides where each one fits: RowScope for a
 * button's content slot, LazyItemScope for the content of a lazy list item, and no receiver for
 * plain slots such as a menu item's text or a text field placeholder. Because each is a top-level
 * val, every lambda is created once and the same instance is reused at every call site and
 * recomposition.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed contents of the social screen's buttons, list items and text field placeholders.

internal val refreshButtonLabel: @Composable RowScope.() -> Unit = { Text("Yenile") }

internal val searchesButtonLabel: @Composable RowScope.() -> Unit = { Text("Aramalar") }

internal val createGroupButtonLabel: @Composable RowScope.() -> Unit = { Text("Grup oluştur") }

internal val addFriendButtonLabel: @Composable RowScope.() -> Unit = { Text("Arkadaş ekle") }

/**
 * List hints take LazyItemScope so they can be given directly as a lazy list item's content, and
 * they draw their text through SocialHint instead of plain Text.
 */
internal val noFriendsHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Henüz arkadaşın yok.") }

/**
 * Same text as groupMessageButtonLabel, but kept as a separate val so the friend and group labels
 * can change independently.
 */
internal val friendMessageButtonLabel: @Composable RowScope.() -> Unit = { Text("Mesaj") }

internal val noPendingRequestsHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Bekleyen arkadaşlık isteği yok.") }

internal val acceptRequestButtonLabel: @Composable RowScope.() -> Unit = { Text("Kabul et") }

internal val cancelRequestButtonLabel: @Composable RowScope.() -> Unit = { Text("İptal et") }

internal val noGroupsHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Henüz bir gruba üye değilsin.") }

internal val groupMessageButtonLabel: @Composable RowScope.() -> Unit = { Text("Mesaj") }

internal val groupMembersButtonLabel: @Composable RowScope.() -> Unit = { Text("Üyeler") }

internal val actionsButtonLabel: @Composable RowScope.() -> Unit = { Text("İşlemler") }

/**
 * Has no receiver, unlike blockButtonLabel with the same text, so it fits a slot that takes a
 * plain composable lambda rather than a row.
 */
internal val blockMenuItemText: @Composable () -> Unit = { Text("Engelle") }

internal val backToSocialButtonLabel: @Composable RowScope.() -> Unit = { Text("← Sosyal") }

/**
 * The lack of a receiver lets this fill a text field's placeholder slot.
 */
internal val usernameSearchPlaceholder: @Composable () -> Unit = { Text("Kullanıcı adı ara") }

internal val searchRetryButtonLabel: @Composable RowScope.() -> Unit = { Text("Yeniden dene") }

internal val noSearchResultsHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Ekleyebileceğin kullanıcı bulunamadı.") }

internal val sendRequestButtonLabel: @Composable RowScope.() -> Unit = { Text("İstek gönder") }

internal val blockButtonLabel: @Composable RowScope.() -> Unit = { Text("Engelle") }

internal val showMoreButtonLabel: @Composable RowScope.() -> Unit = { Text("Daha fazla göster") }

internal val blockedRetryButtonLabel: @Composable RowScope.() -> Unit = { Text("Yeniden dene") }

internal val blockedLoadingHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Engellenenler yükleniyor…") }

internal val noBlockedUsersHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Engellediğin kullanıcı yok.") }

internal val unblockButtonLabel: @Composable RowScope.() -> Unit = { Text("Engeli kaldır") }

internal val confirmDismissButtonLabel: @Composable RowScope.() -> Unit = { Text("Vazgeç") }

internal val groupConfirmDismissButtonLabel: @Composable RowScope.() -> Unit = { Text("Vazgeç") }

internal val groupDetailRetryButtonLabel: @Composable RowScope.() -> Unit = { Text("Yeniden dene") }

internal val groupDetailRefreshButtonLabel: @Composable RowScope.() -> Unit = { Text("Yenile") }

internal val removeMemberButtonLabel: @Composable RowScope.() -> Unit = { Text("Çıkar") }

/**
 * The only entry that sets a style, using the theme's titleSmall so it reads as a section header
 * rather than a hint.
 */
internal val addToGroupHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Gruba arkadaş ekle", style = MaterialTheme.typography.titleSmall)
}

internal val noAddableFriendsHint: @Composable LazyItemScope.() -> Unit = { SocialHint("Eklenebilecek arkadaş yok.") }

internal val addMemberButtonLabel: @Composable RowScope.() -> Unit = { Text("Ekle") }

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Kapat") }

internal val leaveGroupButtonLabel: @Composable RowScope.() -> Unit = { Text("Gruptan ayrıl") }
