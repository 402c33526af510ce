/*
 * Fetches the launcher's release list from a fixed origin, downloads and stages update APKs, and
 * checks each APK against the installed package's identity before it is used. `releases` reads a
 * size-capped JSON list. `download` either reuses an already staged file that still verifies, or
 * streams a new one into a temporary file, checks its bytes and signing identity, and renames it
 * into place. `apkForInstaller` verifies the staged file again just before handing it on. Every
 * network read goes through `fetch`, and `downloadLock` serializes downloads because each one
 * deletes the other staged APKs in the shared directory.
 */
package com.lorvevik.launch.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlin.text.toHexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class LauncherUpdateRepository(
  context: Context,
  private val origin: String,
) {
  private val app = context.applicationContext
  private val directory = File(app.filesDir, "launcher-updates")
  private val downloadLock = Mutex()
  /**
   * Redirects are disabled, so any 3xx answer reaches `fetch` as a non-200 code and fails.
   */
  private val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

  suspend fun installed(): InstalledLauncher = withContext(Dispatchers.IO) { readInstalled() }

  suspend fun releases(): List<LauncherRelease> {
    return fetch("$origin/launcher/releases.json", 25) { response, active ->
      val buffer = ByteArrayOutputStream()
      val chunk = ByteArray(8_192)
      response.body.byteStream().use { input ->
        while (true) {
          active()
          val read = input.read(chunk)
          if (read < 0) break
          // The release list is capped at 256 KiB.
          if (read > 262_144 - buffer.size()) {
            throw LauncherUpdateException("Sürüm listesi çok büyük.")
          }
          buffer.write(chunk, 0, read)
        }
      }
      readLauncherReleases(buffer.toString(Charsets.UTF_8.name()), origin)
    }
  }

  suspend fun removeInstalledDownloads(installedCode: Long) = withContext(Dispatchers.IO) {
    directory.listFiles()?.forEach { file ->
      val cachedCode = stagedFilename.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
      // This removes leftover temporary parts and any staged APK whose version code is at or below
      // the installed one. Files matching neither rule are kept.
      if (file.name.startsWith("launcher-part-") || cachedCode?.let { it <= installedCode } == true) {
        file.delete()
      }
    }
  }

  /**
   * The lock is held for both the reuse check and the whole transfer.
   */
  suspend fun download(release: LauncherRelease, onProgress: (Long) -> Unit): File = downloadLock.withLock {
    val requested = stagedApk(release)
    val reusable = withContext(Dispatchers.IO) {
      val active = currentCoroutineContext()
      // The directory must exist before the fetch below creates temporary files in it.
      if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Update directory")
      if (!requested.isFile) return@withContext false
      try {
        // Only an `IOException` causes the staged file to be deleted and fetched again; other
        // failures propagate.
        verifyStagedApk(requested, release) { active.ensureActive() }
        true
      } catch (e: IOException) {
        requested.delete()
        false
      }
    }
    if (reusable) {
      // A reused file is reported as fully transferred.
      onProgress(release.size)
      return requested
    }

    fetch(release.url, 1_800) { response, active ->
      active()
      val declared = response.body.contentLength()
      // `contentLength` is -1 when the server declares no length, so the size is compared only
      // when it is declared. Requesting identity encoding keeps the declared length in raw bytes.
      if (declared >= 0 && declared != release.size) throw LauncherUpdateException("APK boyutu sürüm kaydıyla eşleşmiyor.")
      // Only one staged APK is kept at a time.
      directory.listFiles()?.filter { stagedFilename.matches(it.name) }?.forEach { it.delete() }
      // Free space is checked after older staged APKs are deleted, so their space counts.
      if (directory.usableSpace < release.size) throw LauncherUpdateException("Güncelleme için yeterli boş alan yok.")

      // The "launcher-part-" prefix is what `removeInstalledDownloads` sweeps if a transfer is
      // abandoned.
      val file = File.createTempFile("launcher-part-", ".apk", directory)
      runCatching {
        response.body.byteStream().use { input ->
          file.outputStream().use { output ->
            verifyLauncherApkBytes(input, release, output) { bytes ->
              active()
              onProgress(bytes)
            }
            // The data is flushed to disk before the rename, so the final name never points at
            // unsynced content.
            output.fd.sync()
          }
        }
        // The identity check runs on the complete temporary file before it gets the staged name.
        verifyIdentity(file, release)
        active()
        Files.move(
          file.toPath(),
          requested.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING,
        )
      }.getOrElse { failure -> file.delete(); throw failure }
      file.delete()
      requested
    }
  }

  suspend fun apkForInstaller(release: LauncherRelease): File = withContext(Dispatchers.IO) {
    val active = currentCoroutineContext()
    stagedApk(release).also { verifyStagedApk(it, release) { active.ensureActive() } }
  }

  /**
   * The name encodes the version code and hash, so a changed release never reuses another
   * release's file.
   */
  private fun stagedApk(release: LauncherRelease) =
    File(directory, "${release.versionCode}-${release.sha256}.apk")

  private fun verifyStagedApk(file: File, release: LauncherRelease, active: () -> Unit) {
    // The length is compared first, so a truncated file is rejected without being hashed.
    if (!file.isFile || file.length() != release.size) {
      throw LauncherUpdateException("Güncelleme dosyası eksik. Yeniden indir.")
    }
    file.inputStream().use { verifyLauncherApkBytes(it, release, onBytes = { active() }) }
    verifyIdentity(file, release)
  }

  private fun verifyIdentity(file: File, release: LauncherRelease) {
    val installed = readInstalled().identity
    val flags = signingFlags() or PackageManager.GET_SIGNATURES
    val archive = app.packageManager.getPackageArchiveInfo(file.path, flags)?.identity()
    // An archive that `PackageManager` cannot parse yields null and is rejected here.
    if (archive?.isUpdateTo(installed, release) != true) {
      throw LauncherUpdateException("APK kimliği, sürümü veya imzası kurulu JozzLaunch ile eşleşmiyor.")
    }
  }

  private fun readInstalled(): InstalledLauncher {
    val info = app.packageManager.getPackageInfo(app.packageName, signingFlags())
    // The second value is true only when the package has been updated since its first install.
    return InstalledLauncher(info.identity(), info.lastUpdateTime > info.firstInstallTime)
  }

  @Suppress("DEPRECATION")
  private fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      PackageManager.GET_SIGNATURES
    }

  @OptIn(ExperimentalStdlibApi::class)
  @Suppress("DEPRECATION")
  private fun PackageInfo.identity(): LauncherApkIdentity {
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners else signatures
    // Each signer certificate becomes a SHA-256 hex string. The set drops duplicates and keeps
    // signer order.
    val certificates = signers.orEmpty().mapTo(LinkedHashSet()) { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHexString()
    }
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      longVersionCode
    } else {
      versionCode.toLong()
    }
    return LauncherApkIdentity(packageName, code, versionName.orEmpty(), certificates)
  }

  private suspend fun <T> fetch(
    url: String,
    timeoutSeconds: Long,
    read: (Response, () -> Unit) -> T,
  ): T = suspendCancellableCoroutine { continuation ->
    val call = client.newCall(
      Request.Builder()
        .url(url)
        .header("Accept-Encoding", "identity")
        .header("Cache-Control", "no-cache")
        .get()
        .build(),
    )
    // This limit covers the whole call, including reading the body inside `read`: 25 seconds for
    // the list and 1,800 seconds for an APK.
    call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
    // Cancelling the coroutine cancels the OkHttp call, which makes a blocked body read fail.
    continuation.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
      }

      override fun onResponse(call: Call, response: Response) {
        // `read` runs on OkHttp's callback thread. Any exception, including cancellation from the
        // check lambda, resumes the caller with that failure, and `use` closes the response either
        // way.
        runCatching {
          response.use { current ->
            if (current.code != 200) throw LauncherUpdateException(
              "Güncelleme sunucusu yanıt vermedi (${current.code}).",
            )
            read(current) {
              if (!continuation.isActive) throw CancellationException()
            }
          }
        }.onSuccess(continuation::resume)
          .onFailure(continuation::resumeWithException)
      }
    })
  }

  private companion object {
    /**
     * Group 1 captures the version code that `removeInstalledDownloads` compares.
     */
    val stagedFilename = Regex("(\\d+)-[a-f0-9]{64}\\.apk")
  }
}
