/*
 * Holds fixed composable content for the friends and social screens, each value drawing one
 * Turkish label with Text or passing one message to SocialHint. Every value is a property of an
 * object, so it is created once and the same lambda instance is handed out on every use. Because
 * that identity never changes, a composable that receives one sees an equal parameter across
 * recompositions. The receiver type decides where a value fits: 25 take RowScope, 8 take
 * LazyItemScope and 2 take no receiver.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * All members are internal, so only code in the same module can pass these lambdas into its slots;
 * nothing here holds mutable state.
 */
object FriendsScreenTexts {
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Yenile")
    }

    internal val callsLabel: @Composable RowScope.() -> Unit = {
        Text("Aramalar")
    }

    internal val createGroupLabel: @Composable RowScope.() -> Unit = {
        Text("Grup oluştur")
    }

    internal val addFriendLabel: @Composable RowScope.() -> Unit = {
        Text("Arkadaş ekle")
    }

    /**
     * LazyItemScope values can only be used as lazy list item content, and this one shows the
     * empty-list message rather than a button label.
     */
    internal val noFriendsHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Henüz arkadaşın yok.")
    }

    internal val messageLabel: @Composable RowScope.() -> Unit = {
        Text("Mesaj")
    }

    internal val noRequestsHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Bekleyen arkadaşlık isteği yok.")
    }

    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text("Kabul et")
    }

    internal val cancelRequestLabel: @Composable RowScope.() -> Unit = {
        Text("İptal et")
    }

    internal val noGroupsHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Henüz bir gruba üye değilsin.")
    }

    /**
     * Has the same text as messageLabel but is a separate instance, so the two can be changed
     * independently without affecting each other's callers.
     */
    internal val groupMessageLabel: @Composable RowScope.() -> Unit = {
        Text("Mesaj")
    }

    internal val groupMembersLabel: @Composable RowScope.() -> Unit = {
        Text("Üyeler")
    }

    internal val actionsLabel: @Composable RowScope.() -> Unit = {
        Text("İşlemler")
    }

    /**
     * Has no receiver, unlike the RowScope values, so it fits slots whose content lambda is a
     * plain composable function.
     */
    internal val blockMenuLabel: @Composable () -> Unit = {
        Text("Engelle")
    }

    internal val backToSocialLabel: @Composable RowScope.() -> Unit = {
        Text("← Sosyal")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Kullanıcı adı ara")
    }

    internal val retryDiscoveryLabel: @Composable RowScope.() -> Unit = {
        Text("Yeniden dene")
    }

    internal val noUsersFoundHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Ekleyebileceğin kullanıcı bulunamadı.")
    }

    internal val sendRequestLabel: @Composable RowScope.() -> Unit = {
        Text("İstek gönder")
    }

    /**
     * Shows the same text as blockMenuLabel but takes RowScope, so the two cannot be swapped for each
     * other.
     */
    internal val confirmBlockLabel: @Composable RowScope.() -> Unit = {
        Text("Engelle")
    }

    internal val showMoreLabel: @Composable RowScope.() -> Unit = {
        Text("Daha fazla göster")
    }

    internal val retryBlocksLabel: @Composable RowScope.() -> Unit = {
        Text("Yeniden dene")
    }

    internal val loadingBlocksHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Engellenenler yükleniyor…")
    }

    internal val noBlocksHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Engellediğin kullanıcı yok.")
    }

    internal val confirmUnblockLabel: @Composable RowScope.() -> Unit = {
        Text("Engeli kaldır")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val cancelBlockOrRemoveMemberLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val retryGroupLabel: @Composable RowScope.() -> Unit = {
        Text("Yeniden dene")
    }

    internal val refreshGroupLabel: @Composable RowScope.() -> Unit = {
        Text("Yenile")
    }

    internal val confirmRemoveMemberLabel: @Composable RowScope.() -> Unit = {
        Text("Çıkar")
    }

    /**
     * The only value here that sets a style, drawing its text with the theme's titleSmall
     * typography as a section heading inside a list.
     */
    internal val addToGroupHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Gruba arkadaş ekle",
            style = MaterialTheme.typography.titleSmall,
        )
    }

    internal val noAddableFriendsHint: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Eklenebilecek arkadaş yok.")
    }

    internal val addMemberLabel: @Composable RowScope.() -> Unit = {
        Text("Ekle")
    }

    internal val closeGroupPanelLabel: @Composable RowScope.() -> Unit = {
        Text("Kapat")
    }

    /**
     * The last label value; like the rest, it only draws text, and what happens on a tap is
     * decided by the composable that receives it.
     */
    internal val leaveGroupLabel: @Composable RowScope.() -> Unit = {
        Text("Gruptan ayrıl")
    }
}
