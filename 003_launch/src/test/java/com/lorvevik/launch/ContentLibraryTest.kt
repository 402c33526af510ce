/*
 * Drives the mods and shaders library through LauncherScreen under Robolectric, checking both the
 * text the screen shows and the files left in the app's content-library/mods folder. Each test
 * signs in with a local profile and opens the mods page. Document pickers are answered by
 * registering the Documents provider for the documents.example authority and giving the content
 * resolver a byte stream per URI. The app then reads a display name from the URI's last segment
 * and the registered bytes. Exports go to an output stream registered on the resolver, so a test
 * can compare the copied bytes with the imported ones.
 */
package com.lorvevik.launch

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.lorvevik.launch.data.LocalSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mods and shaders library, driven from its screen: the installed list, files, and the catalogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ContentLibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Re-read on each access: entries whose names start with a dot are dropped and the rest
     * sorted, so assertions compare against a stable list of the files the library keeps.
     */
    private val library get() = File(app.filesDir, "content-library/mods").list().orEmpty().filterNot { it.startsWith(".") }.sorted()

    /** The documents app the pickers open: it names each document by its URI; the contents are registered with the resolver. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun uri(name: String) = Uri.parse("content://documents.example/$name")

    /**
     * A supplier rather than a single stream: each open of the URI gets a fresh stream over the
     * same bytes, so a repeated read starts again at the first byte.
     */
    private fun document(name: String, bytes: ByteArray) = shadowOf(app.contentResolver).registerInputStreamSupplier(uri(name)) { bytes.inputStream() }

    /**
     * Builds an in-memory jar with one entry, fabric.mod.json, holding the given id and the name
     * Harita. use closes the ZipOutputStream before toByteArray, so the bytes form a complete
     * archive.
     */
    private fun jar(id: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("fabric.mod.json")); it.write("""{"id":"$id","name":"Harita"}""".toByteArray()) }
    }.toByteArray()

    /** Signs in with a local profile and opens [page] from the home screen. */
    private fun open(page: String) = Robolectric.setupContentProvider(Documents::class.java, "documents.example").let { LauncherScreen() }.apply {
        // The provider is registered before LauncherScreen is built. The profile name typed here
        // reappears in the continue button's label and the home greeting.
        type("Yerel profil adı", "Gezgin")
        click("Gezgin olarak devam et")
        waitUntil("the home screen") { shows(page) }
        // The prompt with the "Daha sonra" button may or may not appear after sign-in; it is
        // dismissed only when shown, so the test goes on either way.
        if (shows("Daha sonra")) click("Daha sonra")
        click(page)
    }

    /** Clicks [control] and answers the document picker it opens with the document [name]. */
    private fun LauncherScreen.pick(control: String, name: String) {
        click(control)
        // The click started an activity for result. Its recorded intent is answered with RESULT_OK
        // and data pointing at the named document, as a real picker would answer.
        val shadow = shadowOf(activity.get())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri(name)))
        // Lets the screen handle the result before the caller starts waiting for its outcome.
        settle()
    }

    @Test
    fun listsTheManagedModsAndSwitchesUserModsAndShaders() {
        // Switched on before the screen opens, so the test can see the shader profile turn itself
        // off.
        LocalSettings(app).experimentalShaders = true
        val screen = open("Modlar")
        screen.waitUntil("the managed mods' status") { screen.shows("Oyun başlatılınca kurulur") }
        assertTrue(screen.shows("Eklenen kullanıcı modu yok."))
        screen.toggle("Kullanıcı modlarını yükle")
        assertFalse(LocalSettings(app).includeUserMods)
        // Returns home through the model's route rather than a back control, then settles so the
        // next click finds the home screen.
        screen.model.route("home")
        screen.settle()
        screen.click("Gölgelendiriciler")
        // No ARM64 and OpenGL ES 3.2 here: the shader profile is turned off and stays off.
        screen.waitUntil("the shader notice") { screen.shows("Deneysel Iris profili için ARM64") }
        assertFalse(LocalSettings(app).experimentalShaders)
    }

    @Test
    fun importsExportsAndDeletesAFile() {
        val screen = open("Modlar")
        val jar = jar("harita")
        document("harita.jar", jar)
        screen.pick("JAR dosyası içe aktar", "harita.jar")
        screen.waitUntil("the import") { screen.shows("Dosya kütüphaneye eklendi.") && screen.shows("Harita") }
        // Whatever the export writes to kopya.jar lands in this buffer, so the copy can be
        // compared byte for byte with the jar imported above.
        val copy = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(uri("kopya.jar"), it) }
        screen.pick("Dışa aktar", "kopya.jar")
        screen.waitUntil("the export") { screen.shows("Dosya seçilen konuma kopyalandı.") }
        assertArrayEquals(jar, copy.toByteArray())
        // Removal asks for confirmation, and the "Sil" click confirms it.
        screen.click("Kaldır")
        screen.click("Sil")
        screen.waitUntil("the deletion") { screen.shows("Kütüphanedeki kopya silindi.") }
        assertEquals(emptyList<String>(), library)
    }

    @Test
    fun refusesAFileThatIsNoModAndANameThatIsNotAllowed() {
        val screen = open("Modlar")
        // Two refusals for different reasons: bozuk.jar is not a zip at all, while harita.exe
        // holds a valid mod under a name the library refuses.
        document("bozuk.jar", "not a zip".toByteArray())
        document("harita.exe", jar("harita"))
        screen.pick("JAR dosyası içe aktar", "bozuk.jar")
        screen.waitUntil("the refusal") { screen.shows("Dosya geçerli bir Fabric modu değil.") }
        screen.pick("JAR dosyası içe aktar", "harita.exe")
        screen.waitUntil("the refusal") { screen.shows("Dosya adı kullanılamaz.") }
        // Neither refused import leaves a file in the library.
        assertEquals(emptyList<String>(), library)
    }

    /** CurseForge through the product's proxy: a project that may not be downloaded, the next page, and a download with what it needs. */
    @Test
    fun searchesCurseForgeLoadsMoreAndDownloadsAModWithItsLibrary() {
        val screen = open("Modlar")
        screen.click("CurseForge")
        screen.waitUntil("the first page") { screen.shows("Kapalı Paket") }
        assertTrue(screen.shows("İndirme izni yok"))
        // The first scroll brings the load-more button into view, and the second shows the rows of
        // the page it loads.
        screen.scroll()
        screen.click("Daha fazla yükle")
        screen.scroll()
        screen.waitUntil("the second page") { "Blok 20" in screen.texts() }
        screen.scroll(down = false)
        screen.type("CurseForge içinde ara", "harita")
        screen.click("Ara")
        // Waits for both the description and the download button, so the click below finds the
        // searched project's button.
        screen.waitUntil("the result") { screen.shows("A small minimap for your survival worlds.") && "İndir" in screen.texts() }
        screen.click("İndir")
        screen.waitUntil("the download") { screen.shows("İndirme tamamlandı.") }
        // The tab and now the project's row.
        assertEquals(2, screen.texts().count { it == "Yüklü" })
        // The download adds the chosen mod and the library it needs, listed here sorted by file
        // name.
        assertEquals(listOf("kitaplik-1.0.0.jar", "mini-harita-2.1.0.jar"), library)
    }
}
