package com.garvolix.app.data

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the session tokens that [SessionStore] writes to DataStore.
 *
 * AES/GCM with a random 256-bit key made once per install and kept in the app's no-backup
 * folder, so a restored backup of the session file can't be read and simply logs the user out.
 * The stored form is Base64 of the 12-byte IV followed by the ciphertext and its tag.
 */
object TokenCipher {
    private const val KEY_FILE = "session_token.key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    @Volatile private var key: SecretKey? = null

    /** Loads the install's key, making and saving it on first use; [SessionStore] calls this. */
    @Synchronized
    fun init(context: Context) {
        val file = File(context.noBackupFilesDir, KEY_FILE)
        key = if (file.exists()) {
            SecretKeySpec(file.readBytes(), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { file.writeBytes(it.encoded) }
        }
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, checkNotNull(key) { "TokenCipher.init was not called" }, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null when [encoded] isn't a value this install's key made (other key, damaged, not Base64). */
    fun decrypt(encoded: String): String? = runCatching {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()
}
