/*
 * Drives the launcher's self-update flow and publishes each step as a LauncherUpdateState through
 * one StateFlow. check asks the repository for the installed build and the release list, then
 * picks release notes or an available update. download, prepareInstaller and the installer
 * callbacks then move the state through Downloading, Ready, Preparing, OpenInstaller and
 * Installing. All three coroutine actions share the single task field, so only one runs at a time.
 * SharedPreferences keeps the last acknowledged version code and any pending release notes across
 * process restarts.
 */
package com.lorvevik.launch

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvevik.launch.data.LauncherRelease
import com.lorvevik.launch.data.LauncherUpdateException
import com.lorvevik.launch.data.LauncherUpdateRepository
import com.lorvevik.launch.data.launcherReleaseOrigin
import com.lorvevik.launch.data.readLauncherRelease
import com.lorvevik.launch.data.selectLauncherReleases
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class LauncherUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val origin = launcherReleaseOrigin(BuildConfig.DEBUG, "https://updates.example")
    /**
     * Null when launcherReleaseOrigin returns null; every public action then returns at once and
     * enabled reports false.
     */
    private val repository =
        origin?.let { LauncherUpdateRepository(application, it) }
    private val preferences: SharedPreferences =
        application.getSharedPreferences("launcher-updates", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow<LauncherUpdateState>(LauncherUpdateState.Hidden)
    /**
     * The one job shared by check, download and prepareInstaller; while it is active, each of them
     * refuses to start another.
     */
    private var task: Job? = null
    /**
     * Stale downloads are removed only on the first check that reaches this point in this
     * ViewModel's lifetime.
     */
    private var cleanedDownloads = false
    val state: StateFlow<LauncherUpdateState> = mutable.asStateFlow()

    val enabled: Boolean
        get() = repository != null

    init {
        // Runs a silent check at creation, so failures stay hidden and no Checking state appears.
        check(manual = false)
    }

    fun check(manual: Boolean = true) {
        val source = repository ?: return
        if (task?.isActive == true) return
        // Only a manual check shows Checking; later steps compare against it to see whether the
        // user is still waiting on this result.
        if (manual) mutable.value = LauncherUpdateState.Checking
        task = viewModelScope.launch {
            try {
                val installed = source.installed()
                val identity = installed.identity
                if (!cleanedDownloads) {
                    source.removeInstalledDownloads(identity.versionCode)
                    cleanedDownloads = true
                }
                // When no value is stored, an updated install defaults to 0 so its notes can show.
                // A fresh install defaults to its own code: with versionCode 42, seen becomes 42
                // and no notes appear.
                val seen = preferences.getLong(
                    SeenCode,
                    if (installed.wasUpdated) 0L else identity.versionCode,
                )
                // Records the default only for a fresh install; an updated install keeps the key
                // absent until dismiss stores the code.
                if (!preferences.contains(SeenCode) && !installed.wasUpdated) {
                    preferences.edit().putLong(SeenCode, seen).apply()
                }
                // Shows notes saved by prepareInstaller before the network call, so they appear
                // even if fetching releases fails.
                val cachedNotes = selectLauncherReleases(identity, seen, cached = cachedRelease()).installedNotes
                cachedNotes?.let { mutable.value = LauncherUpdateState.Installed(it, null) }
                val releases = try {
                    source.releases()
                } catch (error: Exception) {
                    // Cancellation is rethrown so that dismiss can stop the coroutine.
                    if (error is CancellationException) throw error
                    // A network error is shown only if the manual Checking state has not already
                    // been replaced, for example by cached notes.
                    if (manual && mutable.value == LauncherUpdateState.Checking) {
                        mutable.value = LauncherUpdateState.Failed(friendly(error, "Güncellemeler kontrol edilemedi."))
                    }
                    return@launch
                }
                val selection = selectLauncherReleases(
                    identity,
                    preferences.getLong(SeenCode, seen),
                    releases,
                    cachedNotes,
                )
                mutable.value = when {
                    selection.installedNotes != null -> LauncherUpdateState.Installed(
                        selection.installedNotes,
                        selection.available,
                    )
                    selection.available != null -> LauncherUpdateState.Available(selection.available)
                    // Current is shown only when the user asked and is still looking at Checking;
                    // a silent check with nothing to report stays Hidden.
                    manual && mutable.value == LauncherUpdateState.Checking -> {
                        LauncherUpdateState.Current
                    }
                    else -> LauncherUpdateState.Hidden
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (manual) {
                    mutable.value = LauncherUpdateState.Failed(friendly(error, "Güncellemeler kontrol edilemedi."))
                }
            }
        }
    }

    fun download(release: LauncherRelease) {
        val source = repository ?: return
        if (task?.isActive == true) return
        mutable.value = LauncherUpdateState.Downloading(release, 0L)
        task = viewModelScope.launch {
            try {
                // The callback checks that the state is still Downloading for this release, so
                // progress arriving after a dismiss cannot restore it. With a 5,000,000-byte size
                // the step is 50,000 bytes, so 30,000 is skipped and 50,000 is published. Sizes
                // under 100 bytes use a step of 1.
                source.download(release) { downloaded ->
                    // Publish progress only when finished or after at least one percent more.
                    mutable.update { current ->
                        if (current is LauncherUpdateState.Downloading && current.release == release && (
                                downloaded == release.size ||
                                    downloaded - current.bytes >= (release.size / 100).coerceAtLeast(1)
                                )
                        ) {
                            current.copy(bytes = downloaded)
                        } else {
                            current
                        }
                    }
                }
                // Reached only after download returns normally.
                mutable.value = LauncherUpdateState.Ready(release)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = LauncherUpdateState.Failed(
                    friendly(error, "İndirme tamamlanamadı. Bağlantıyı kontrol et."),
                    release,
                )
            }
        }
    }

    fun prepareInstaller(release: LauncherRelease) {
        val source = repository ?: return
        if (task?.isActive == true) return
        mutable.value = LauncherUpdateState.Preparing(release)
        task = viewModelScope.launch {
            try {
                val apk = source.apkForInstaller(release)
                // commit runs synchronously on the IO dispatcher, so the notes are on disk before
                // the installer opens and cachedRelease can read them in a later check.
                val saved = withContext(Dispatchers.IO) {
                    preferences.edit().putString(PendingNotes, release.toJson().toString()).commit()
                }
                if (!saved) throw LauncherUpdateException("Sürüm notları kaydedilemedi. Yeniden dene.")
                mutable.value = LauncherUpdateState.OpenInstaller(release, apk)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = LauncherUpdateState.Failed(
                    friendly(error, "APK doğrulanamadı. Yeniden indir."),
                    release,
                )
            }
        }
    }

    fun installerOpened(request: LauncherUpdateState.OpenInstaller) {
        // Equality with the current state drops a request that has become stale.
        if (mutable.value == request) {
            mutable.value = LauncherUpdateState.Installing(request.release)
        }
    }

    fun installerReturned(success: Boolean) {
        // Does nothing unless an install is in progress.
        val installing = mutable.value as? LauncherUpdateState.Installing ?: return
        if (success) {
            mutable.value = LauncherUpdateState.Hidden
            // After a successful install, a silent check shows notes or a further update.
            check(manual = false)
        } else {
            mutable.value = LauncherUpdateState.Ready(
                installing.release,
                "Kurulum tamamlanmadı. Yeniden deneyebilirsin.",
            )
        }
    }

    fun installationMessage(release: LauncherRelease, message: String) {
        // Replaces any current state, keeping the release so the install can be retried from
        // Ready.
        mutable.value = LauncherUpdateState.Ready(release, message)
    }

    fun dismiss() {
        // Installed notes are acknowledged by storing their version code and dropping the pending
        // notes, and a newer release is then offered. Active checks and downloads are cancelled.
        // The preparing and installer states cannot be dismissed.
        when (val current = mutable.value) {
            is LauncherUpdateState.Installed -> {
                preferences.edit().putLong(SeenCode, current.release.versionCode).remove(PendingNotes).apply()
                mutable.value = current.next
                    ?.let(LauncherUpdateState::Available)
                    ?: LauncherUpdateState.Hidden
            }
            is LauncherUpdateState.Downloading, LauncherUpdateState.Checking -> {
                task?.cancel()
                mutable.value = LauncherUpdateState.Hidden
            }
            is LauncherUpdateState.Preparing,
            is LauncherUpdateState.OpenInstaller,
            is LauncherUpdateState.Installing,
            -> Unit
            else -> mutable.value = LauncherUpdateState.Hidden
        }
    }

    /**
     * Returns null when no origin exists, nothing is stored, or the stored JSON cannot be parsed.
     */
    private fun cachedRelease(): LauncherRelease? {
        val source = origin ?: return null
        val raw = preferences.getString(PendingNotes, null) ?: return null
        return runCatching { readLauncherRelease(JSONObject(raw), source) }.getOrNull()
    }

    /**
     * Only LauncherUpdateException messages reach the user; every other error shows the fixed
     * fallback text.
     */
    private fun friendly(error: Exception, fallback: String): String =
        (error as? LauncherUpdateException)?.message ?: fallback

    /**
     * SharedPreferences keys: the acknowledged version code and the pending release notes as JSON.
     */
    private companion object {
        const val SeenCode = "seen-version"
        const val PendingNotes = "pending-notes"
    }
}
