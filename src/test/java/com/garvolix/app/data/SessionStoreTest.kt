/*
 * Tests the session store, which serves the signed-in phone and token pair through a flow, and the
 * cipher that encrypts those tokens with a key file in the app's no-backup directory. The tests
 * run blocking so they can read the flow's first value. They clear the store because its storage
 * outlives any one instance.
 */
package com.garvolix.app.data

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session store and the cipher of its tokens. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savesReadsBackRenewsAndClearsTheSession() = runBlocking {
        val store = SessionStore(app)
        store.clear()
        store.save("13800000001", "access-1", "refresh-1", 10L, 20L)
        assertEquals(Session("13800000001", "access-1", "refresh-1", 10L, 20L), store.sessionFlow.first())
        assertEquals("13800000001", store.cachedPhone)
        store.updateTokens("access-2", "refresh-2", 30L, 40L)
        // Renewing the tokens keeps the phone, and a fresh instance sees the new pair.
        assertEquals(Session("13800000001", "access-2", "refresh-2", 30L, 40L), SessionStore(app).sessionFlow.first())
        store.setAiConsent()
        assertTrue(store.hasAiConsent())
        store.clear()
        assertNull(store.sessionFlow.first())
        assertNull(store.cachedToken)
        // Clearing also drops the AI consent flag.
        assertFalse(store.hasAiConsent())
    }

    @Test
    fun tokensTheInstallKeyCannotReadCountAsNoSession() = runBlocking {
        val store = SessionStore(app)
        store.save("13800000001", "access-1", "refresh-1", 10L, 20L)
        // A new install key (say, the session file restored from a backup) can't read the old tokens.
        File(app.noBackupFilesDir, "session_token.key").delete()
        // After the key file is deleted, init makes a new key; tokens sealed under the old key can
        // no longer be read, and the flow yields null instead of failing.
        TokenCipher.init(app)
        assertNull(store.sessionFlow.first())
        store.clear()
    }

    @Test
    fun cipherRoundTripsAndRejectsWhatItDidNotMake() {
        TokenCipher.init(app)
        val sealed = TokenCipher.encrypt("token-1")
        // Two encryptions of the same text differ, so each output carries fresh randomness, and
        // the plaintext does not appear in it.
        assertNotEquals(sealed, TokenCipher.encrypt("token-1"))
        assertFalse(sealed.contains("token-1"))
        assertEquals("token-1", TokenCipher.decrypt(sealed))
        TokenCipher.init(app)
        // Init with the key file still in place loads the same key, so earlier output still
        // decrypts.
        assertEquals("token-1", TokenCipher.decrypt(sealed))
        assertNull(TokenCipher.decrypt("token-1"))
        // Both plain text and a sealed value with its last four characters replaced decrypt to
        // null.
        assertNull(TokenCipher.decrypt(sealed.dropLast(4) + "AAAA"))
    }
}
