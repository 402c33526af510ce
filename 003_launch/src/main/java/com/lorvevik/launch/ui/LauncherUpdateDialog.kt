/*
 * Shows one Compose alert dialog for each launcher update state from LauncherUpdateViewModel and
 * sends the user's taps back to the model. Data moves one way: the model publishes a
 * LauncherUpdateState, LauncherUpdateDialog maps it to an UpdateDialog with a title, buttons and
 * body, and each button calls a model method that moves it to a new state. Installing takes two
 * steps. Tapping install in Ready either asks the model to prepare the installer or first opens
 * the unknown-sources settings screen. When the model reaches OpenInstaller, an effect hands the
 * APK to the system installer and reports the outcome through installerReturned.
 */
package com.lorvevik.launch.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.withResumed
import com.lorvevik.launch.LauncherUpdateState
import com.lorvevik.launch.LauncherUpdateViewModel
import com.lorvevik.launch.data.LauncherRelease
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

@Composable
fun LauncherUpdateDialog(model: LauncherUpdateViewModel) {
    // A disabled model composes nothing, so no result launchers are registered and no effect runs.
    if (!model.enabled) return
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The installer's result is reduced to a boolean: only RESULT_OK counts as success, and a
    // cancel or any other code passes false.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.installerReturned(result.resultCode == Activity.RESULT_OK)
    }
    // The settings screen returns no useful result code, so this callback checks
    // canRequestPackageInstalls itself after the user comes back.
    val installPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // If the state has left Ready while the settings screen was open, the result is dropped.
        val ready = model.state.value as? LauncherUpdateState.Ready ?: return@rememberLauncherForActivityResult
        val hasPermission = context.packageManager.canRequestPackageInstalls()
        model.installationMessage(
            release = ready.release,
            message = if (hasPermission) "İzin verildi. Android kurulum ekranını açmak için Yükle’ye dokun." else "Android kuruluma izin vermedi. İstersen yeniden deneyebilirsin.",
        )
    }
    // The effect is keyed on state, so it restarts on every state change and acts only when the
    // new state is OpenInstaller.
    LaunchedEffect(state) {
        val preparedInstaller = state as? LauncherUpdateState.OpenInstaller ?: return@LaunchedEffect
        // withResumed holds the launch until the lifecycle is RESUMED, so no activity is started
        // while the app is in the background.
        lifecycle.withResumed {
            model.installerOpened(preparedInstaller)
            // Each failure from building the URI or starting the activity becomes a message on the
            // prepared release, and installerOpened has already been called by then.
            try {
                // FileProvider.getUriForFile throws IllegalArgumentException when the authority or
                // the file's folder is not configured for a provider, which the last catch turns
                // into a message.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.launcher-updates",
                    preparedInstaller.apk,
                )
                // The read-grant flag lets the installer open the content URI, and
                // EXTRA_RETURN_RESULT makes it return a result code to the installer launcher.
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                installer.launch(intent)
            } catch (_: ActivityNotFoundException) {
                model.installationMessage(preparedInstaller.release, "Android kurulum ekranı bulunamadı.")
            } catch (_: SecurityException) {
                model.installationMessage(preparedInstaller.release, "Android kurulum ekranı açılamadı. Kurulum iznini kontrol et.")
            } catch (_: IllegalArgumentException) {
                model.installationMessage(preparedInstaller.release, "APK Android kurulum ekranına teslim edilemedi.")
            }
        }
    }
    when (val current = state) {
        // No dialog is drawn while the system installer is being opened or is running.
        LauncherUpdateState.Hidden,
        is LauncherUpdateState.OpenInstaller, is LauncherUpdateState.Installing -> Unit
        LauncherUpdateState.Checking -> UpdateDialog(
            title = "Güncellemeler kontrol ediliyor",
            dismiss = model::dismiss,
            dismissLabel = "İptal",
            actionLabel = null,
            action = null,
        ) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
            Text("Mağazada en son JozzLaunch yayını aranıyor…")
        }
        // No dismissLabel is given, so this dialog shows only the close action button.
        LauncherUpdateState.Current -> UpdateDialog(
            title = "JozzLaunch güncel",
            dismiss = model::dismiss,
            actionLabel = "Kapat",
            action = model::dismiss,
        )
        is LauncherUpdateState.Available -> UpdateDialog(
            title = "JozzLaunch ${current.release.versionName} hazır",
            dismiss = model::dismiss,
            dismissLabel = "Daha sonra",
            actionLabel = "Şimdi güncelle",
            action = { model.download(current.release) },
        ) { ReleaseNotes(current.release, showSize = true) }
        is LauncherUpdateState.Downloading -> UpdateDialog(
            title = "Güncelleme indiriliyor",
            dismiss = model::dismiss,
            dismissLabel = "İptal",
            actionLabel = null,
            action = null,
        ) {
            // For example, 5,242,880 of 10,485,760 bytes gives 0.5, which shows as "%50", with the
            // percent sign first in Turkish style. A release of size 0 has nothing left to fetch.
            val progress = if (current.release.size > 0) current.bytes.toDouble() / current.release.size else 1.0
            val boundedProgress = progress.coerceIn(0.0, 1.0)
            LinearProgressIndicator(
                progress = { boundedProgress.toFloat() },
                modifier = Modifier.fillMaxWidth(),
            )
            // Once every byte has arrived, the text switches to a verifying message instead of
            // showing 100.
            Text(if (current.bytes == current.release.size) "APK doğrulanıyor…" else "%${(boundedProgress * 100).toInt()}")
        }
        is LauncherUpdateState.Preparing -> UpdateDialog(
            title = "APK doğrulanıyor",
            dismiss = null,
            dismissLabel = null,
            actionLabel = null,
            action = null,
        ) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
            Text("İndirilen dosyanın boyutu, CLI imzası, APK imzası ve sürüm kodu denetleniyor.")
        }
        is LauncherUpdateState.Ready -> UpdateDialog(
            title = "Güncelleme yüklemeye hazır",
            dismiss = model::dismiss,
            dismissLabel = "Daha sonra",
            actionLabel = "Yükle",
            action = {
                if (context.packageManager.canRequestPackageInstalls()) {
                    model.prepareInstaller(current.release)
                } else {
                    try {
                        // The package URI opens the unknown-sources toggle for this app only, not
                        // the list of all apps.
                        installPermission.launch(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", context.packageName, null),
                        ))
                    } catch (_: ActivityNotFoundException) {
                        model.installationMessage(current.release, "Android kurulum izni ekranı bulunamadı.")
                    } catch (_: SecurityException) {
                        model.installationMessage(current.release, "Android kurulum izni ekranı açılamadı.")
                    }
                }
            },
        ) {
            // A status set on the state replaces the default note, which is how messages from the
            // permission flow reach the user.
            Text(current.status ?: "Android, kurulumu tamamlamadan önce onayını isteyecek.")
        }
        is LauncherUpdateState.Failed -> UpdateDialog(
            title = "Güncelleme tamamlanamadı",
            dismiss = model::dismiss,
            dismissLabel = "Daha sonra",
            actionLabel = "Yeniden dene",
            action = { current.release?.let(model::download) ?: model.check() },
        ) { Text(current.message) }
        is LauncherUpdateState.Installed -> UpdateDialog(
            title = "Bu sürümde neler değişti?",
            dismiss = model::dismiss,
            dismissLabel = null,
            actionLabel = "Kapat",
            action = model::dismiss,
        ) {
            Text("JozzLaunch ${current.release.versionName} yüklendi.", style = MaterialTheme.typography.titleSmall)
            ReleaseNotes(current.release)
        }
    }
}

@Composable
private fun ReleaseNotes(release: LauncherRelease, showSize: Boolean = false) {
    // The long date is always formatted in Turkish, whatever the device locale, and it uses the
    // device time zone.
    val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        .withLocale(Locale.forLanguageTag("tr-TR"))
    val date = formatter.format(release.publishedAt.atZone(ZoneId.systemDefault()))
    // Size is shown in MiB with one decimal and a Turkish decimal comma, so 12,582,912 bytes shows
    // as "12,0 MiB".
    val detail = if (showSize) "$date · ${"%.1f".format(Locale.forLanguageTag("tr-TR"), release.size / 1_048_576.0)} MiB" else date
    Text(detail, style = MaterialTheme.typography.bodySmall)
    release.notes.filter(String::isNotBlank).forEach { Text("• $it") }
    // all() is true for an empty list too, so a release with no notes, or only blank ones, shows
    // the fallback line.
    if (release.notes.all(String::isBlank)) Text("Bu sürüm için yayımlanan değişiklik notu yok.")
}

@Composable
private fun UpdateDialog(
    title: String,
    dismiss: (() -> Unit)? = null,
    dismissLabel: String? = null,
    actionLabel: String? = null,
    action: (() -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // onDismissRequest calls dismiss only when one was passed, so states without it ignore back
    // presses and outside taps.
    AlertDialog(
        onDismissRequest = { dismiss?.invoke() },
        confirmButton = {
            if (action != null && actionLabel != null) PixelButton(onClick = action, tone = ButtonTone.PRIMARY) { Text(actionLabel) }
        },
        dismissButton = if (dismiss != null && dismissLabel != null) {
            { TextButton(onClick = dismiss) { Text(dismissLabel) } }
        } else {
            null
        },
        title = { Text(title) },
        text = {
            Column(
                Modifier.heightIn(max = 190.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { content() }
        },
    )
}
