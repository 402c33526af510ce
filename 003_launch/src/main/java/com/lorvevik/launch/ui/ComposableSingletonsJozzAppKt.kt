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
object `ComposableSingletons$JozzAppKt` {
    /**
     * An empty body draws nothing. It can fill a slot that must be given a value when no content
     * is wanted.
     */
    internal val `lambda$_82486048`: @Composable () -> Unit = {}

    internal val `lambda$1256812679`: @Composable RowScope.() -> Unit = {
        Text("İptal")
    }

    internal val `lambda$682860892`: @Composable () -> Unit = {
        Text("Microsoft ile giriş")
    }

    internal val `lambda$_720660100`: @Composable RowScope.() -> Unit = {
        Text("Microsoft sayfasını aç")
    }

    /**
     * Setting fontSize to 12.sp overrides the inherited text size, which keeps this label smaller
     * than the default button labels.
     */
    internal val `lambda$1656083091`: @Composable RowScope.() -> Unit = {
        Text("Durdur", fontSize = 12.sp)
    }

    internal val `lambda$_662767123`: @Composable RowScope.() -> Unit = {
        Text("Sıfırlama bağlantısı gönder")
    }

    internal val `lambda$1858563766`: @Composable RowScope.() -> Unit = {
        Text("← Girişe dön")
    }

    internal val `lambda$738253403`: @Composable RowScope.() -> Unit = {
        Text("Önceden ayrı JozzLaunch hesabım vardı")
    }

    internal val `lambda$84156260`: @Composable RowScope.() -> Unit = {
        Text("Hesabı bağla ve e-postayı doğrula")
    }

    /**
     * The text matches an earlier lambda, but the two are separate instances. Changing one label
     * leaves the other screen unchanged.
     */
    internal val `lambda$721585645`: @Composable RowScope.() -> Unit = {
        Text("← Girişe dön")
    }

    internal val `lambda$_1380548028`: @Composable RowScope.() -> Unit = {
        Text("Şifremi unuttum", fontSize = 12.sp)
    }

    internal val `lambda$_2107179736`: @Composable RowScope.() -> Unit = {
        Text("Kayıtlı oturumu yeniden dene")
    }

    /**
     * The RowScope receiver places these three children left to right. With the 20dp icon and the
     * 6dp spacer, the text starts 26dp from the start of the row.
     */
    internal val `lambda$777169683`: @Composable RowScope.() -> Unit = {
        HomeIcon(HomeGlyph.REWARDS, Purple, Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("Ödüller")
    }

    /**
     * This uses the same glyph as the row version above, but at 22dp. There is no Text child, so
     * the string argument is the only wording passed.
     */
    internal val `lambda$1155242185`: @Composable () -> Unit = {
        HomeIcon(HomeGlyph.REWARDS, Purple, Modifier.size(22.dp), "Ödüller")
    }

    internal val `lambda$_250739191`: @Composable () -> Unit = {
        HomeIcon(HomeGlyph.FRIENDS, Purple, Modifier.size(22.dp), "Arkadaşlar")
    }

    /**
     * At 18dp this icon is smaller than the 22dp icons above it. Keep the glyph, tint and size in
     * step with HomeIcon's parameter order.
     */
    internal val `lambda$_1834854228`: @Composable () -> Unit = {
        HomeIcon(HomeGlyph.ADD, Purple, Modifier.size(18.dp), "Coin mağazasını aç")
    }

    internal val `lambda$_1254204643`: @Composable RowScope.() -> Unit = {
        Text("Gardrop")
    }

    internal val `lambda$_1686892858`: @Composable RowScope.() -> Unit = {
        Text("Kozmetik")
    }

    internal val `lambda$_1008054976`: @Composable RowScope.() -> Unit = {
        Text("Microsoft ile giriş yap")
    }

    internal val `lambda$1799019504`: @Composable RowScope.() -> Unit = {
        Text("Bağlantıyı kaldır")
    }

    internal val `lambda$_948787024`: @Composable RowScope.() -> Unit = {
        Text("Microsoft bağlantı ayarı")
    }

    internal val `lambda$1513108090`: @Composable RowScope.() -> Unit = {
        Text("Bağlantı ayarını kaydet")
    }

    internal val `lambda$_79488240`: @Composable RowScope.() -> Unit = {
        Text("Demoyu başlat")
    }

    internal val `lambda$944091832`: @Composable RowScope.() -> Unit = {
        Text("+ Sunucu ekle")
    }

    internal val `lambda$1684514850`: @Composable RowScope.() -> Unit = {
        Text("Sil")
    }

    internal val `lambda$_701633339`: @Composable RowScope.() -> Unit = {
        Text("Bağlan")
    }

    /**
     * The label equals an earlier one, but each property is its own lambda, so each call site can
     * be relabelled on its own.
     */
    internal val `lambda$1136323538`: @Composable RowScope.() -> Unit = {
        Text("Sil")
    }

    /**
     * Identical "Vazgeç" lambdas also sit further down. An edit here affects only the
     * dialog that uses this property.
     */
    internal val `lambda$_366774768`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val `lambda$1955554021`: @Composable () -> Unit = {
        Text("Sunucuyu sil?")
    }

    internal val `lambda$_1667887020`: @Composable RowScope.() -> Unit = {
        Text("Ekle")
    }

    internal val `lambda$593686230`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val `lambda$1945178657`: @Composable () -> Unit = {
        Text("Sunucu ekle")
    }

    internal val `lambda$_1600307495`: @Composable RowScope.() -> Unit = {
        Text("Kapat")
    }

    internal val `lambda$_378155866`: @Composable () -> Unit = {
        Text("Açık kaynak lisansları")
    }

    internal val `lambda$_681492813`: @Composable RowScope.() -> Unit = {
        Text("Hesap ekranına dön", fontSize = 12.sp)
    }

    internal val `lambda$644127612`: @Composable RowScope.() -> Unit = {
        Text("JozzLaunch hesabım", fontSize = 12.sp)
    }

    internal val `lambda$_1461350879`: @Composable RowScope.() -> Unit = {
        Text("Web sitesi ve iletişim", fontSize = 12.sp)
    }

    /**
     * At 11.sp this is the smallest text in the object. It fits a long, two-part label into a
     * compact link.
     */
    internal val `lambda$1399984712`: @Composable RowScope.() -> Unit = {
        Text("Oyun motoru ve ses · Açık kaynak lisansları", fontSize = 11.sp)
    }

    internal val `lambda$_1927570330`: @Composable RowScope.() -> Unit = {
        Text("Sıfırla")
    }

    internal val `lambda$_173816519`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val `lambda$_1686290098`: @Composable () -> Unit = {
        Text("Kontrol düzenini sıfırla")
    }

    /**
     * This is the longest body text and takes a receiver-free slot. Because Text has no maxLines
     * set here, it wraps to as many lines as the slot's width requires.
     */
    internal val `lambda$_85124051`: @Composable () -> Unit = {
        Text("Seçili yön tuşu/joystick düzeni başlangıç konumuna döner. Mevcut düzenin yedeklenir.")
    }

    internal val `lambda$_177517433`: @Composable () -> Unit = {
        Text("Yön tuşları")
    }

    internal val `lambda$_1651667920`: @Composable () -> Unit = {
        Text("Joystick")
    }

    internal val `lambda$_1098587047`: @Composable RowScope.() -> Unit = {
        Text("Tuşları ve konumları düzenle")
    }

    internal val `lambda$348937495`: @Composable RowScope.() -> Unit = {
        Text("Düzeni sıfırla")
    }

    internal val `lambda$_925280852`: @Composable RowScope.() -> Unit = {
        Text("Çıkış yap")
    }

    /**
     * Passing an explicit opaque color overrides the content color the enclosing button would
     * supply. The otherwise identical label below keeps the default.
     */
    internal val `lambda$_1605133385`: @Composable RowScope.() -> Unit = {
        Text("Hesabımı sil", color = Color(0xFFFFA5AC))
    }

    internal val `lambda$507850338`: @Composable RowScope.() -> Unit = {
        Text("Hesabımı sil")
    }

    internal val `lambda$_1785230688`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }

    internal val `lambda$_1963918731`: @Composable () -> Unit = {
        Text("Hesabını kalıcı olarak sil?")
    }

    /**
     * Like one above, this returns to the account screen, but it has no fontSize, so it uses the
     * inherited size.
     */
    internal val `lambda$_2070853814`: @Composable RowScope.() -> Unit = {
        Text("Hesap ekranına dön")
    }
}
