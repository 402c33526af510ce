/*
 * Checks the content catalog client against StubServer, with files landing in a
 * ContentLibraryStore under the app's files directory. One test follows search, release selection
 * and download through to the store's listing, including a required dependency and a repeat
 * download. The other test checks that a CurseForge project marked as not downloadable is refused
 * at both the search and the version level.
 */
package com.lorvevik.launch.data

import com.lorvevik.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** Conscrypt off: the JDK's TLS, which the stand-in server and OkHttp use, cannot start with it. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class CatalogClientTest {
    private val catalog = CatalogClient()
    private val store = ContentLibraryStore(RuntimeEnvironment.getApplication().filesDir)

    @Before
    fun server() = StubServer.start()

    /** Search, the newest stable release, and its download with the library it needs; Fabric API is the launcher's. */
    @Test
    fun downloadsAReleaseWithItsRequiredDependencies() {
        val source = CatalogSource.MODRINTH
        // Searching for "harita" on page 0 must match exactly one project, or single() fails.
        val project = catalog.search(source, ContentKind.MODS, "1.21.11", "harita", 0).projects.single()
        val release = selectCatalogRelease(ContentKind.MODS, catalog.versions(source, ContentKind.MODS, "1.21.11", project.id))!!
        val progress = mutableListOf<CatalogDownloadProgress>()
        // Two files: the release and the library it requires. Progress reports must end at 100
        // percent.
        assertEquals(2, catalog.downloadVersion(source, ContentKind.MODS, release, store, project, onProgress = progress::add))
        assertEquals(100, progress.last().percent)
        val entries = store.listForDisplay(ContentKind.MODS)
        // The listing is ordered by file name, so the dependency comes first and the project's jar
        // is entries[1].
        assertEquals(listOf("kitaplik-1.0.0.jar", "mini-harita-2.1.0.jar"), entries.map { it.file.name })
        assertEquals("2.1.0", entries[1].catalog?.version)
        // Both files are already in the store, so a second download fetches nothing and returns 0.
        assertEquals(0, catalog.downloadVersion(source, ContentKind.MODS, release, store, project))
    }

    @Test
    fun curseForgeTellsWhichProjectsMayNotBeDownloaded() {
        // An empty query lists the catalog, in which exactly one project must carry canDownload =
        // false.
        val closed = catalog.search(CatalogSource.CURSEFORGE, ContentKind.MODS, "1.21.11", "", 0).projects.single { !it.canDownload }
        assertFalse(catalog.versions(CatalogSource.CURSEFORGE, ContentKind.MODS, "1.21.11", closed.id).canDownload)
    }
}
