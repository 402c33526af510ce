/*
 * Downloads pending files in parallel inside the caller's scope and reports progress as they
 * finish. Workers share one atomic index, so each file is fetched once. A lock guards the shared
 * count and the reports.
 */
package com.lorvevik.launch.game

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.downloadFiles(
    networkAllowed: Boolean,
    pending: List<GameInstaller.Download>,
    report: (GameProgress) -> Unit,
    label: String,
    installer: GameInstaller,
    cache: VerifiedFileCache
) {
    ensureActive()
    // Throws IllegalStateException before any progress is reported.
    check(networkAllowed) { "Eksik veya bozuk dosyalar için internet gerekiyor. Bağlantını ve yalnız Wi-Fi ayarını kontrol et. İndirilmiş dosyalar korunuyor." }
    val next = AtomicInteger()
    val progressLock = Any()
    var downloaded = 0
    // The fraction is completed over total. An empty list gives 0f/0, which is NaN.
    fun reportDownloads() = report(GameProgress(
        "Dosyalar indiriliyor",
        downloaded.toFloat() / pending.size,
        "$label · $downloaded / ${pending.size} dosya indirildi ve doğrulandı"
    ))
    reportDownloads()
    // Up to six workers take indices from the shared counter until the list is exhausted
    repeat(minOf(6, pending.size)) {
        launch {
            while (true) {
                val index = next.getAndIncrement()
                if (index >= pending.size) break
                // If a fetch throws, the failing child cancels the enclosing scope.
                installer.fetch(pending[index], cache)
                synchronized(progressLock) {
                    downloaded += 1
                    // Lists above 20 report every twentieth file and the last. For example, 45
                    // files report at 20, 40 and 45.
                    if (pending.size <= 20 || downloaded % 20 == 0 || downloaded == pending.size) reportDownloads()
                }
            }
        }
    }
}
