/*
 * Produces a Turkish version of a description on the device: it identifies the source language,
 * downloads the matching translation model if needed, translates, and keeps results in a shared
 * cache keyed by the original text. One mutex makes every call run alone, and the Task await
 * helper turns ML Kit callbacks into suspending calls.
 */
package com.lorvevik.launch.data

import android.util.LruCache
import com.google.android.gms.tasks.Task
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Turns whatever language a description was written in into Turkish, on
 * the device, with ML Kit language identification and translation.
 */
object CatalogDescriptions {
    /** ML Kit's language code for Turkish. */
    private const val TURKISH = "tr"

    /**
     * Holds up to 128 entries. Texts left in their original language are cached too, so they are
     * not identified again.
     */
    private val cache = LruCache<String, CatalogDescription>(128)

    /** Translates one description at a time. */
    private val translationLock = Mutex()

    /**
     * A Turkish version of [original]. When the text cannot be turned into
     * Turkish it comes back as-is, untranslated.
     */
    suspend fun inTurkish(original: String): CatalogDescription {
        // The cache is read inside the lock, so a caller waiting behind a translation of the same
        // text gets the cached result.
        translationLock.withLock {
            cache[original]?.let { return it }
            val untranslated = CatalogDescription(original)
            return try {
                val language = LanguageIdentification.getClient().use { identifier ->
                    identifier.identifyLanguage(original).await()
                }
                // An unrecognised or unsupported tag gives null, which keeps the text unchanged.
                val source = TranslateLanguage.fromLanguageTag(language)
                val turkish = if (source != null && source != TURKISH) {
                    val options = TranslatorOptions.Builder()
                        .setSourceLanguage(source)
                        .setTargetLanguage(TURKISH)
                        .build()
                    Translation.getClient(options).use { translator ->
                        translator.downloadModelIfNeeded().await()
                        translator.translate(original).await().trim().let {
                            if (it.isNotBlank()) CatalogDescription(it, translated = true) else untranslated
                        }
                    }
                } else {
                    untranslated
                }
                cache.put(original, turkish)
                turkish
            } catch (cancelled: CancellationException) {
                // Rethrown so the general catch below does not swallow cancellation.
                throw cancelled
            } catch (_: Exception) {
                // Failures are not cached, so the next call tries again.
                untranslated
            }
        }
    }
}

/**
 * Resumes with the task's result, fails with its exception, or cancels the coroutine when the task
 * is cancelled.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }
    addOnFailureListener { continuation.resumeWithException(it) }
    addOnCanceledListener { continuation.cancel() }
}
