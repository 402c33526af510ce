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
object ComposableSingletonsFriendsScreen {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Yenile")
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Aramalar")
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Grup oluştur")
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Arkadaş ekle")
    }

    /**
     * LazyItemScope values can only be used as lazy list item content, and this one shows the
     * empty-list message rather than a button label.
     */
    internal val `lambda-5`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Henüz arkadaşın yok.")
    }

    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Mesaj")
    }

    internal val `lambda-7`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Bekleyen arkadaşlık isteği yok.")
    }

    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text("Kabul et")
    }

    internal val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text("İptal et")
    }

    internal val `lambda-10`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Henüz bir gruba üye değilsin.")
    }

    /**
     * Has the same text as lambda-6 but is a separate instance, so the two can be changed
     * independently without affecting each other's callers.
     */
    internal val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Mesaj")
    }

    internal val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("Üyeler")
    }

    internal val `lambda-13`: @Composable RowScope.() -> Unit = {
        Text("İşlemler")
    }

    /**
     * Has no receiver, unlike the RowScope values, so it fits slots whose content lambda is a
     * plain composable function.
     */
    internal val `lambda-14`: @Composable () -> Unit = {
        Text("Engelle")
    }

    internal val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text("← Sosyal")
    }

    internal val `lambda-16`: @Composable () -> Unit = {
        Text("Kullanıcı adı ara")
    }

    internal val `lambda-17`: @Composable RowScope.() -> Unit = {
        Text("Yeniden dene")
    }

    internal val `lambda-18`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Ekleyebileceğin kullanıcı bulunamadı.")
    }

    internal val `lambda-19`: @Composable RowScope.() -> Unit = {
        Text("İstek gönder")
    }

    /**
     * Shows the same text as lambda-14 but takes RowScope, so the two cannot be swapped for each
     * other.
     */
    internal val `lambda-20`: @Composable RowScope.() -> Unit = {
        Text("Engelle")
    }

    internal val `lambda-21`: @Composable RowScope.() -> Unit = {
        Text("Daha fazla göster")
    }

    internal val `lambda-22`: @Composable RowScope.() -> Unit = {
        Text("Yeniden dene")
    }

    internal val `lambda-23`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Engellenenler yükleniyor…")
    }

    internal val `lambda-24`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Engellediğin kullanıcı yok.")
    }

    internal val `lambda-25`: @Composable RowScope.() -> Unit = {
        Text("Engeli kaldır")
    }

    internal val `lambda-26`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val `lambda-27`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val `lambda-28`: @Composable RowScope.() -> Unit = {
        Text("Yeniden dene")
    }

    internal val `lambda-29`: @Composable RowScope.() -> Unit = {
        Text("Yenile")
    }

    internal val `lambda-30`: @Composable RowScope.() -> Unit = {
        Text("Çıkar")
    }

    /**
     * The only value here that sets a style, drawing its text with the theme's titleSmall
     * typography as a section heading inside a list.
     */
    internal val `lambda-31`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Gruba arkadaş ekle",
            style = MaterialTheme.typography.titleSmall,
        )
    }

    internal val `lambda-32`: @Composable LazyItemScope.() -> Unit = {
        SocialHint("Eklenebilecek arkadaş yok.")
    }

    internal val `lambda-33`: @Composable RowScope.() -> Unit = {
        Text("Ekle")
    }

    internal val `lambda-34`: @Composable RowScope.() -> Unit = {
        Text("Kapat")
    }

    /**
     * The last label value; like the rest, it only draws text, and what happens on a tap is
     * decided by the composable that receives it.
     */
    internal val `lambda-35`: @Composable RowScope.() -> Unit = {
        Text("Gruptan ayrıl")
    }
}
