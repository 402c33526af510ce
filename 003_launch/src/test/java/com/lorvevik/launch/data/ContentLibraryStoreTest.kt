/*
 * Checks which archives ContentLibraryStore lets into the mods library. A valid in-memory Fabric
 * jar is imported once. Then five inputs are refused: a file that is not a zip, a name that leaves
 * the folder, a wrong extension, a refused mod id, and a download whose hash does not match.
 * Finally both the folder on disk and the display listing must hold only the accepted jar.
 */
package com.lorvevik.launch.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentLibraryStoreTest {
    private val filesDir = RuntimeEnvironment.getApplication().filesDir
    private val store = ContentLibraryStore(filesDir)

    /**
     * A minimal jar: one fabric.mod.json entry with the given id and the display name "Harita".
     */
    private fun jar(id: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("fabric.mod.json")); it.write("""{"id":"$id","name":"Harita"}""".toByteArray()) }
    }.toByteArray()

    private fun refused(action: () -> Unit) {
        assertThrows(ContentLibraryException::class.java, action)
    }

    /** Only a Fabric jar under an allowed name, not the launcher's own, with the expected hash reaches the library. */
    @Test
    fun importsOnlyCheckedArchivesUnderAllowedNames() {
        val jar = jar("harita")
        store.importFile(ContentKind.MODS, "harita.jar") { jar.inputStream() }
        refused { store.importFile(ContentKind.MODS, "bozuk.jar") { "not a zip".byteInputStream() } }
        refused { store.importFile(ContentKind.MODS, "../disari.jar") { jar.inputStream() } }
        refused { store.importFile(ContentKind.MODS, "harita.exe") { jar.inputStream() } }
        refused { store.importFile(ContentKind.MODS, "sodium.jar") { jar("sodium").inputStream() } }
        val wrongHash = DownloadVerification(jar.size.toLong(), ContentHash.SHA1, "0".repeat(40))
        // The size matches, but the expected SHA-1 is forty zeros, so the hash check alone must
        // refuse the download.
        refused { store.importDownload(ContentKind.MODS, "indirilen.jar", wrongHash) { jar.inputStream() } }
        assertEquals(listOf("harita.jar"), File(filesDir, "content-library/mods").list()!!.toList())
        // The display title comes from the name field in fabric.mod.json, not from the file name.
        assertEquals(listOf("Harita"), store.listForDisplay(ContentKind.MODS).map { it.title })
    }
}
