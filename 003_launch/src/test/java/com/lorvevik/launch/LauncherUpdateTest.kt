/*
 * Robolectric tests of the launcher's self-update: the release feed, the download checks and the
 * update dialog, up to the installer intent. install rewrites the installed package's version,
 * update flag and signer, and archive declares what each file in the update folder reads as. Each
 * test first sets the installed version and then lets LauncherUpdateViewModel or
 * LauncherUpdateRepository decide. The view model's state moves from Hidden to Available,
 * Downloading or Installed, and settle polls for whichever state a test waits on.
 */
package com.lorvevik.launch

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.lorvevik.launch.data.LauncherRelease
import com.lorvevik.launch.data.LauncherUpdateException
import com.lorvevik.launch.data.LauncherUpdateRepository
import com.lorvevik.launch.data.readLauncherReleases
import com.lorvevik.launch.data.verifyLauncherApkBytes
import com.lorvevik.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Robolectric's package manager reads no signer from an APK file (getPackageArchiveInfo gives null
 * with signature flags) and reports none for the app, so the tests give the installed app a signer
 * and say what the archive at each path of the update folder is, as a device's installer would.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val origin = "https://storefront.example"
    /**
     * archive registers every file already in this folder, plus the name a release will be staged
     * under.
     */
    private val updates = File(app.filesDir, "launcher-updates")

    /**
     * Runs before each test so that the feed and the release files can be fetched.
     */
    @Before
    fun start() = StubServer.start()

    /**
     * Returns the response body of a plain GET. Callers read it once, as bytes or as a string.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body

    /**
     * Builds a SigningInfo with exactly one signature made from the given hex string. install
     * gives the app "0a0b", so archives with any other signer must be refused.
     */
    private fun signed(signer: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer))) }

    private fun install(code: Long, name: String, updated: Boolean) =
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).run {
            longVersionCode = code
            versionName = name
            // A lastUpdateTime 1 ms after firstInstallTime marks the app as updated. Equal times
            // mark a first install.
            lastUpdateTime = firstInstallTime + if (updated) 1 else 0
            signingInfo = signed("0a0b")
        }

    /** Every file of the update folder, and the staged name of [release], reads as this package. */
    private fun archive(release: LauncherRelease, code: Long, signer: String = "0a0b") =
        (updates.listFiles().orEmpty().toList() + File(updates, "${release.versionCode}-${release.sha256}.apk")).forEach {
            shadowOf(app.packageManager).setPackageArchiveInfo(it.path, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = code
                versionName = release.versionName
                signingInfo = signed(signer)
            })
        }

    /**
     * Idles the main looper and checks the state up to 500 times, sleeping 20 ms between checks
     * (about ten seconds in all). It returns the first state that satisfies until, or fails with
     * the last state seen.
     */
    private fun LauncherUpdateViewModel.settle(until: (LauncherUpdateState) -> Boolean): LauncherUpdateState {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(state.value)) return state.value
            Thread.sleep(20)
        }
        throw AssertionError("state stayed ${state.value}")
    }

    @Test
    fun offersTheNewerReleaseSilentlyThenShowsItsNotesOnceAfterTheUpdate() {
        // With version 19 installed, the first state that is not Hidden must be Available, for the
        // release with code 20.
        install(19, "0.15.0", updated = false)
        val offered = LauncherUpdateViewModel(app).settle { it != LauncherUpdateState.Hidden }
        assertEquals(20L, (offered as LauncherUpdateState.Available).release.versionCode)

        // After version 20 is installed and flagged as an update, a new view model must show that
        // release's notes as Installed.
        install(20, "0.16.0", updated = true)
        val updated = LauncherUpdateViewModel(app)
        val notes = updated.settle { it != LauncherUpdateState.Hidden } as LauncherUpdateState.Installed
        assertEquals("Seviyeler ve ödüller.", notes.release.notes.first())
        updated.dismiss()
        val later = LauncherUpdateViewModel(app)
        // After dismiss, another view model must reach Current. The lambda calls check whenever it
        // sees Hidden, which lets a check start.
        later.settle { if (it == LauncherUpdateState.Hidden) later.check(); it == LauncherUpdateState.Current }
    }

    @Test
    fun refusesAPackageThatIsNoUpdateAndBytesOfAnotherSizeOrHash() = runBlocking {
        install(19, "0.15.0", updated = false)
        val repository = LauncherUpdateRepository(app, origin)
        val release = repository.releases().single { it.versionCode == 20L }
        // The two cases are the right signer with the old version code, and the new code with
        // another signer. archive runs once the progress callback reports the full size, so the
        // check after the download sees that package information.
        for ((code, signer) in listOf(19L to "0a0b", 20L to "0c0d")) {
            val refused = runCatching { repository.download(release) { if (it == release.size) archive(release, code, signer) } }
            assertEquals("APK kimliği, sürümü veya imzası kurulu JozzLaunch ile eşleşmiyor.", refused.exceptionOrNull()?.message)
            // A refused download must leave no .apk file in the folder.
            assertFalse(updates.listFiles().orEmpty().any { it.name.endsWith(".apk") })
        }

        val bytes = get(release.url).bytes()
        // One extra byte, one missing byte and a changed first byte must each fail with its own
        // message: wrong size, incomplete download and failed integrity check.
        for ((changed, message) in listOf(
            bytes + 0 to "APK boyutu sürüm kaydıyla eşleşmiyor.",
            bytes.copyOf(bytes.size - 1) to "APK indirmesi tamamlanmadı.",
            bytes.copyOf().also { it[0] = (it[0] + 1).toByte() } to "APK bütünlük doğrulaması başarısız oldu.",
        )) {
            val failure = assertThrows(LauncherUpdateException::class.java) { verifyLauncherApkBytes(changed.inputStream(), release) }
            assertEquals(message, failure.message)
        }
    }

    @Test
    fun refusesAFeedThatIsNotValid() {
        // The served feed parses unchanged. Each edit below must make parsing throw: another
        // origin, schema version 2, version code 19 rewritten as 20, or a short hash.
        val feed = get("$origin/launcher/releases.json").string()
        readLauncherReleases(feed, origin)
        for (broken in listOf(
            feed.replace(origin, "https://other.example"),
            feed.replace("\"schemaVersion\":1", "\"schemaVersion\":2"),
            feed.replace("\"versionCode\":19", "\"versionCode\":20"),
            feed.replace(Regex("\"sha256\":\"[0-9a-f]{64}\""), "\"sha256\":\"beef\""),
        )) assertThrows(Exception::class.java) { readLauncherReleases(broken, origin) }
    }

    @Test
    fun offersTheUpdateAtStartAndHandsItToTheInstallerFromTheDialog() {
        install(19, "0.15.0", updated = false)
        // With putOffUpdate = false, the offer made at start stays on screen.
        val screen = LauncherScreen(putOffUpdate = false)
        screen.waitUntil("the offer") { screen.shows("JozzLaunch 0.16.0 hazır") }
        assertTrue(screen.shows("• Seviyeler ve ödüller."))
        // The downloaded archive reads first as signed by someone else, then as this app's update.
        val updates = ViewModelProvider(screen.activity.get())[LauncherUpdateViewModel::class.java]
        var signer = "0c0d"
        // The collector runs on an unconfined dispatcher, so archive runs as soon as the download
        // reaches full size. It uses whatever signer value is set at that moment.
        val described = CoroutineScope(Dispatchers.Unconfined).launch {
            updates.state.collect { if (it is LauncherUpdateState.Downloading && it.bytes == it.release.size) archive(it.release, 20, signer) }
        }
        screen.click("Şimdi güncelle")
        screen.waitUntil("the refusal") { screen.shows("APK kimliği, sürümü veya imzası kurulu JozzLaunch ile eşleşmiyor.") }
        signer = "0a0b"
        screen.click("Yeniden dene")
        screen.waitUntil("the download") { screen.shows("Güncelleme yüklemeye hazır") }
        described.cancel()

        val activity = shadowOf(screen.activity.get())
        // Without the install permission, Yükle opens the unknown-sources settings first. The
        // result comes back canceled, but the permission is granted by then, and the dialog must
        // notice that.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        screen.click("Yükle")
        val settings = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(settings, Activity.RESULT_CANCELED, null)
        screen.waitUntil("the permission") { screen.shows("İzin verildi. Android kurulum ekranını açmak için Yükle’ye dokun.") }
        screen.click("Yükle")
        screen.waitUntil("the installer") { activity.peekNextStartedActivityForResult() != null }
        val installer = activity.nextStartedActivityForResult.intent
        // The installer intent must carry the install action and a content URI under the app's
        // launcher-updates authority.
        assertEquals(listOf(Intent.ACTION_INSTALL_PACKAGE, "${app.packageName}.launcher-updates"), listOf(installer.action, installer.data?.authority))
        activity.receiveResult(installer, Activity.RESULT_OK, null)

        install(20, "0.16.0", updated = true)
        // A restart that keeps the data, with version 20 now marked as an installed update, must
        // show the installed notice.
        val updated = LauncherScreen(fresh = false, putOffUpdate = false)
        updated.waitUntil("the installed release's notes") { updated.shows("JozzLaunch 0.16.0 yüklendi.") }
    }
}
