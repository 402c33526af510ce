/*
 * Holds fixed composable lambdas that render button labels, dialog titles and bodies, and icons
 * for the launcher screens. Each property is initialised once, when the object is first touched,
 * and then keeps that same lambda instance, so callers can pass it as a content slot on every
 * recomposition. The RowScope.() -> Unit lambdas fit Row-based slots such as button content, and
 * their children are laid out horizontally. The plain () -> Unit lambdas fit slots with no
 * receiver, such as dialog titles or icons. None of them read or write state.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the JozzApp screens.
object JozzAppTexts {
    /**
     * An empty body draws nothing. It can fill a slot that must be given a value when no content
     * is wanted.
     */
    internal val noConfirmButton: @Composable () -> Unit = {}

    internal val cancelMicrosoftLoginLabel: @Composable RowScope.() -> Unit = {
        Text("İptal")
    }

    internal val microsoftLoginTitle: @Composable () -> Unit = {
        Text("Microsoft ile giriş")
    }

    internal val openMicrosoftPageLabel: @Composable RowScope.() -> Unit = {
        Text("Microsoft sayfasını aç")
    }

    /**
     * Setting fontSize to 12.sp overrides the inherited text size, which keeps this label smaller
     * than the default button labels.
     */
    internal val stopGameLabel: @Composable RowScope.() -> Unit = {
        Text("Durdur", fontSize = 12.sp)
    }

    internal val sendResetLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Sıfırlama bağlantısı gönder")
    }

    internal val backToLoginLabel: @Composable RowScope.() -> Unit = {
        Text("← Girişe dön")
    }

    internal val linkOlderAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Önceden ayrı JozzLaunch hesabım vardı")
    }

    internal val linkAndVerifyLabel: @Composable RowScope.() -> Unit = {
        Text("Hesabı bağla ve e-postayı doğrula")
    }

    /**
     * The text matches backToLoginLabel, but the two are separate instances. Changing one label
     * leaves the other screen unchanged.
     */
    internal val authMeBackToLoginLabel: @Composable RowScope.() -> Unit = {
        Text("← Girişe dön")
    }

    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("Şifremi unuttum", fontSize = 12.sp)
    }

    internal val retrySessionLabel: @Composable RowScope.() -> Unit = {
        Text("Kayıtlı oturumu yeniden dene")
    }

    /**
     * The RowScope receiver places these three children left to right. With the 20dp icon and the
     * 6dp spacer, the text starts 26dp from the start of the row.
     */
    internal val rewardsButtonContent: @Composable RowScope.() -> Unit = {
        HomeIcon(HomeGlyph.REWARDS, Purple, Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("Ödüller")
    }

    /**
     * This uses the same glyph as rewardsButtonContent, but at 22dp. There is no Text child, so
     * the string argument is the only wording passed.
     */
    internal val rewardsIcon: @Composable () -> Unit = {
        HomeIcon(HomeGlyph.REWARDS, Purple, Modifier.size(22.dp), "Ödüller")
    }

    internal val friendsIcon: @Composable () -> Unit = {
        HomeIcon(HomeGlyph.FRIENDS, Purple, Modifier.size(22.dp), "Arkadaşlar")
    }

    /**
     * At 18dp this icon is smaller than the 22dp icons above it. Keep the glyph, tint and size in
     * step with HomeIcon's parameter order.
     */
    internal val coinShopIcon: @Composable () -> Unit = {
        HomeIcon(HomeGlyph.ADD, Purple, Modifier.size(18.dp), "Coin mağazasını aç")
    }

    internal val wardrobeLabel: @Composable RowScope.() -> Unit = {
        Text("Gardrop")
    }

    internal val cosmeticsLabel: @Composable RowScope.() -> Unit = {
        Text("Kozmetik")
    }

    internal val signInMicrosoftLabel: @Composable RowScope.() -> Unit = {
        Text("Microsoft ile giriş yap")
    }

    internal val disconnectMicrosoftLabel: @Composable RowScope.() -> Unit = {
        Text("Bağlantıyı kaldır")
    }

    internal val clientIdSettingLabel: @Composable RowScope.() -> Unit = {
        Text("Microsoft bağlantı ayarı")
    }

    internal val saveClientIdLabel: @Composable RowScope.() -> Unit = {
        Text("Bağlantı ayarını kaydet")
    }

    internal val launchDemoLabel: @Composable RowScope.() -> Unit = {
        Text("Demoyu başlat")
    }

    internal val addServerButtonLabel: @Composable RowScope.() -> Unit = {
        Text("+ Sunucu ekle")
    }

    internal val removeServerLabel: @Composable RowScope.() -> Unit = {
        Text("Sil")
    }

    internal val connectServerLabel: @Composable RowScope.() -> Unit = {
        Text("Bağlan")
    }

    /**
     * The label equals removeServerLabel, but each property is its own lambda, so each call site
     * can be relabelled on its own.
     */
    internal val confirmRemoveServerLabel: @Composable RowScope.() -> Unit = {
        Text("Sil")
    }

    /**
     * Identical "Vazgeç" lambdas are cancelAddServerLabel, cancelResetLayoutLabel and
     * cancelDeleteAccountLabel. An edit here affects only the dialog that uses this property.
     */
    internal val cancelRemoveServerLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val removeServerTitle: @Composable () -> Unit = {
        Text("Sunucuyu sil?")
    }

    internal val confirmAddServerLabel: @Composable RowScope.() -> Unit = {
        Text("Ekle")
    }

    internal val cancelAddServerLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val addServerTitle: @Composable () -> Unit = {
        Text("Sunucu ekle")
    }

    internal val closeLicencesLabel: @Composable RowScope.() -> Unit = {
        Text("Kapat")
    }

    internal val licencesTitle: @Composable () -> Unit = {
        Text("Açık kaynak lisansları")
    }

    internal val footerBackToAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Hesap ekranına dön", fontSize = 12.sp)
    }

    internal val myAccountLabel: @Composable RowScope.() -> Unit = {
        Text("JozzLaunch hesabım", fontSize = 12.sp)
    }

    internal val websiteLabel: @Composable RowScope.() -> Unit = {
        Text("Web sitesi ve iletişim", fontSize = 12.sp)
    }

    /**
     * At 11.sp this is the smallest text in the object. It fits a long, two-part label into a
     * compact link.
     */
    internal val licencesLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Oyun motoru ve ses · Açık kaynak lisansları", fontSize = 11.sp)
    }

    internal val confirmResetLayoutLabel: @Composable RowScope.() -> Unit = {
        Text("Sıfırla")
    }

    internal val cancelResetLayoutLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val resetLayoutTitle: @Composable () -> Unit = {
        Text("Kontrol düzenini sıfırla")
    }

    /**
     * This is the longest body text and takes a receiver-free slot. Because Text has no maxLines
     * set here, it wraps to as many lines as the slot's width requires.
     */
    internal val resetLayoutMessage: @Composable () -> Unit = {
        Text("Seçili yön tuşu/joystick düzeni başlangıç konumuna döner. Mevcut düzenin yedeklenir.")
    }

    internal val dpadLabel: @Composable () -> Unit = {
        Text("Yön tuşları")
    }

    internal val joystickLabel: @Composable () -> Unit = {
        Text("Joystick")
    }

    internal val editControlsLabel: @Composable RowScope.() -> Unit = {
        Text("Tuşları ve konumları düzenle")
    }

    internal val resetLayoutLabel: @Composable RowScope.() -> Unit = {
        Text("Düzeni sıfırla")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Çıkış yap")
    }

    /**
     * Passing an explicit opaque color overrides the content color the enclosing button would
     * supply. The otherwise identical confirmDeleteAccountLabel keeps the default.
     */
    internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Hesabımı sil", color = Color(0xFFFFA5AC))
    }

    internal val confirmDeleteAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Hesabımı sil")
    }

    internal val cancelDeleteAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val deleteAccountTitle: @Composable () -> Unit = {
        Text("Hesabını kalıcı olarak sil?")
    }

    /**
     * Like footerBackToAccountLabel, this returns to the account screen, but it has no fontSize,
     * so it uses the inherited size.
     */
    internal val backToAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Hesap ekranına dön")
    }
}
