/*
 * Checks sign-in, profile reading, consent and token renewal through a real ApiClient built on a
 * SessionStore, with both repositories sharing that api and store. logIn signs in with the devCode
 * the stub returns in its reply to requestOtp, so no SMS is read. The token-lifetime tests shorten
 * the stub's lifetimes only around logIn and restore the defaults in finally, because the stub is
 * shared by every test in the run.
 */
package com.garvolix.app.data

import android.app.Application
import com.garvolix.app.StubBackend
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException

/**
 * Sign-in, consent and token renewal through the app's own ApiClient and repositories, against the
 * stand-in backend (stubs/) that garvolix.baseUrl points the app at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountSessionTest {
    private val store = SessionStore(RuntimeEnvironment.getApplication())
    private val api = ApiClient.create(store)
    private val repository = ReceiptRepository(api, store)
    private val agreements = AgreementRepository(api, store)
    /**
     * A random number below 100000000 is zero-padded to 8 digits so each test instance has its own
     * account; for example, 4213 becomes 13900004213.
     */
    private val phone = "139" + "%08d".format(Random.nextInt(100_000_000))

    private suspend fun logIn(): Session {
        val code = repository.requestOtp(phone).getOrThrow().devCode!!
        return repository.login(phone, code).getOrThrow()
    }

    @Test
    fun logsInWithTheSmsCodeAndReadsTheProfile() = runBlocking {
        val sent = repository.requestOtp(phone).getOrThrow()
        val wrong = repository.login(phone, if (sent.devCode == "000000") "111111" else "000000")
        // A wrong code comes back as a failed Result holding an AppException with code 400, not as
        // a thrown exception.
        assertEquals(400, (wrong.exceptionOrNull() as AppException).code)

        val session = repository.login(phone, sent.devCode!!).getOrThrow()
        assertEquals(session.accessToken, store.cachedToken)
        val profile = agreements.getProfile().getOrThrow()
        assertEquals(phone, profile.profile.phone)
        // A new account is expected to start with exactly one unread message.
        assertEquals(1, profile.unreadMessages)
    }

    @Test
    fun acceptedConsentIsReadBack() = runBlocking {
        logIn()
        val versions = repository.legal().getOrThrow().versions
        assertTrue(repository.accountConsent().getOrThrow().accepted.isEmpty())

        assertTrue(repository.acceptLegal(versions.terms, versions.privacy, versions.ai).getOrThrow().ok)
        val accepted = repository.accountConsent().getOrThrow().accepted
        assertEquals(versions.terms, accepted["terms"]?.version)
        assertEquals(versions.privacy, accepted["privacy"]?.version)
        assertEquals(versions.ai, accepted["ai"]?.version)
    }

    @Test
    fun expiredAccessTokenIsRenewedAndTheRequestGoesThrough() = runBlocking {
        // An access lifetime of 0 means the token from logIn is already expired, so the next
        // getProfile can only succeed after renewal.
        StubBackend.setTokenLifetimes(accessSec = 0)
        val session = try { logIn() } finally { StubBackend.setTokenLifetimes() }

        assertEquals(phone, agreements.getProfile().getOrThrow().profile.phone)
        // Both tokens changed, so renewal stored a new access token and also replaced the refresh
        // token in the stored session.
        assertNotEquals(session.accessToken, store.cachedToken)
        assertNotEquals(session.refreshToken, store.sessionFlow.first()?.refreshToken)
    }

    @Test
    fun failedRefreshClearsTheStoredSession() = runBlocking {
        // With a refresh lifetime of 0 as well, renewal itself is refused.
        StubBackend.setTokenLifetimes(accessSec = 0, refreshSec = 0)
        try { logIn() } finally { StubBackend.setTokenLifetimes() }

        // Straight through the api, so only the authenticator can have cleared the session.
        val failure = runCatching { api.getProfile() }.exceptionOrNull()
        assertEquals(401, (failure as HttpException).code())
        assertNull(store.cachedRefreshToken)
        assertNull(store.sessionFlow.first())
    }
}
