/*
 * Keeps one remembered session in private SharedPreferences, encrypted with AES-GCM under a
 * 256-bit Android Keystore key. save serializes the tokens to JSON and encrypts them with the
 * alias bytes as associated data. It then stores the IV and ciphertext as a Base64 JSON envelope,
 * and load reverses these steps. The key is created only by save, and load never creates one. All
 * three operations are synchronized on the instance and rethrow any failure as
 * SessionStorageFailure.
 */
package com.lorvevik.launch.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val SESSION_PREFS_NAME = "session-v1"
private const val SESSION_PAYLOAD_KEY = "payload"
private const val GCM_TAG_BITS = 128

class SessionVault(context: Context) : SessionStore {
  private val prefs = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
  private val alias = "${context.packageName}.session-v1"
  private val aad = alias.toByteArray(Charsets.UTF_8)

  /**
   * True whenever a payload is stored, even one that load cannot decrypt.
   */
  override val hasSavedSession: Boolean
    get() = prefs.contains(SESSION_PAYLOAD_KEY)

  private fun keyStore(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun key(create: Boolean): SecretKey {
    (keyStore().getKey(alias, null) as? SecretKey)?.let { return it }
    // Reached from load when the key is absent. The resulting IllegalStateException becomes
    // SessionStorageFailure.
    check(create) { "Session key is missing" }

    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return generator.generateKey()
  }

  @Synchronized
  override fun load(): Session? {
    return try {
      val payload = prefs.getString(SESSION_PAYLOAD_KEY, null) ?: return null
      val envelope = JSONObject(payload)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(false),
        GCMParameterSpec(GCM_TAG_BITS, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)),
      )
      // These alias bytes must match the ones given at encryption, or doFinal fails the tag check.
      cipher.updateAAD(aad)
      val json = JSONObject(
        String(
          cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
          Charsets.UTF_8,
        ),
      )
      // Only remembered sessions are ever written, so remembered is fixed to true. A missing or
      // empty retry id becomes null.
      Session(
        accessToken = json.getString("accessToken"),
        refreshToken = json.getString("refreshToken"),
        remembered = true,
        refreshRetryId = json.optString("refreshRetryId").ifEmpty { null },
      )
    } catch (throwable: Exception) {
      throw SessionStorageFailure("Kayıtlı oturum cihazdan okunamadı. Hesabınla giriş yapabilirsin.", throwable)
    }
  }

  @Synchronized
  override fun save(session: Session) {
    // Non-remembered sessions are never written, and saving one wipes any stored payload.
    if (!session.remembered) {
      clear()
      return
    }

    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // No IV is supplied, so the cipher generates one, which is read back through cipher.iv for
      // the envelope.
      cipher.init(Cipher.ENCRYPT_MODE, key(true))
      cipher.updateAAD(aad)
      val encrypted = cipher.doFinal(
        JSONObject()
          .put("accessToken", session.accessToken)
          .put("refreshToken", session.refreshToken)
          .put("refreshRetryId", session.refreshRetryId)
          .toString()
          .toByteArray(Charsets.UTF_8),
      )
      val envelope = JSONObject()
        .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
      // commit writes synchronously and reports success. A false result fails check and surfaces
      // as SessionStorageFailure.
      check(prefs.edit().putString(SESSION_PAYLOAD_KEY, envelope.toString()).commit())
    } catch (throwable: Exception) {
      throw SessionStorageFailure("Oturum cihazda saklanamadı. Yeniden dene.", throwable)
    }
  }

  @Synchronized
  override fun clear() {
    try {
      check(prefs.edit().remove(SESSION_PAYLOAD_KEY).commit())
      keyStore().deleteEntry(alias)
    } catch (throwable: Exception) {
      throw SessionStorageFailure("Cihazdaki oturum silinemedi. Yeniden dene.", throwable)
    }
  }
}
