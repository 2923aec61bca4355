package com.garvolix.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The delegate keeps one DataStore per file; never open "garvolix_session" elsewhere.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "garvolix_session")

/**
 * Хранит access+refresh токены и телефон.
 *
 * Сами токены лежат ЗАШИФРОВАННЫМИ через [TokenCipher].
 */
class SessionStore(private val context: Context) {

    // Синхронные кэши сессии.
    // Держатся в актуальном состоянии подпиской на sessionFlow в init.
    @Volatile var cachedToken: String? = null
        private set

    @Volatile var cachedPhone: String? = null
        private set

    @Volatile var cachedRefreshToken: String? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Сессия из prefs: null, если нет телефона, любого из токенов
     * или токен не расшифровался.
     */
    val sessionFlow: Flow<Session?> = context.sessionDataStore.data
        .map { p ->
            val phone = p[KEY_PHONE] ?: return@map null
            // A missing key or a token that fails to decrypt makes the whole session null, and the
            // collector then nulls all three caches.
            val encAccess = p[KEY_ACCESS] ?: return@map null
            val encRefresh = p[KEY_REFRESH] ?: return@map null
            val access = TokenCipher.decrypt(encAccess) ?: return@map null
            val refresh = TokenCipher.decrypt(encRefresh) ?: return@map null
            Session(
                phone,
                access,
                refresh,
                p[KEY_ACCESS_EXP] ?: 0L,
                p[KEY_REFRESH_EXP] ?: 0L,
            )
        }

    init {
        TokenCipher.init(context)
        scope.launch {
            // Every DataStore write emits here again, so after save() or clear() the collector
            // rewrites the caches with the values that method already set.
            sessionFlow.collect { s ->
                cachedToken = s?.accessToken
                cachedPhone = s?.phone
                cachedRefreshToken = s?.refreshToken
            }
        }
    }

    suspend fun save(
        phone: String,
        accessToken: String,
        refreshToken: String,
        accessExpiresAtEpochMs: Long,
        refreshExpiresAtEpochMs: Long,
    ) {
        context.sessionDataStore.edit { p ->
            p[KEY_PHONE] = phone
            p[KEY_ACCESS] = TokenCipher.encrypt(accessToken)
            p[KEY_REFRESH] = TokenCipher.encrypt(refreshToken)
            p[KEY_ACCESS_EXP] = accessExpiresAtEpochMs
            p[KEY_REFRESH_EXP] = refreshExpiresAtEpochMs
        }
        // Кэш ставим сразу после записи в DataStore, не дожидаясь коллекта sessionFlow,
        // чтобы следующий запрос уже видел новый токен.
        cachedToken = accessToken
        cachedPhone = phone
        cachedRefreshToken = refreshToken
    }

    /**
     * Сохраняет новую пару access+refresh. Телефон подтягивается из текущей сессии;
     * если сессии нет — ничего не делает.
     */
    suspend fun updateTokens(
        accessToken: String,
        refreshToken: String,
        accessExpiresAtEpochMs: Long,
        refreshExpiresAtEpochMs: Long,
    ) {
        // Right after construction the collector may not have emitted yet, so a null cache falls
        // back to reading DataStore; if there is no complete session, the new tokens are not
        // saved.
        val phone = cachedPhone ?: sessionFlowFirst()?.phone ?: return
        save(
            phone = phone,
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessExpiresAtEpochMs = accessExpiresAtEpochMs,
            refreshExpiresAtEpochMs = refreshExpiresAtEpochMs,
        )
    }

    /** suspend-чтение первого snapshot'а sessionFlow для updateTokens, если кэш ещё пуст. */
    private suspend fun sessionFlowFirst(): Session? = sessionFlow.firstOrNull()

    // False when the flag was never set.
    suspend fun hasAiConsent(): Boolean {
        val p = context.sessionDataStore.data.firstOrNull()
        return p?.get(KEY_AI_CONSENT) ?: false
    }

    suspend fun setAiConsent() {
        context.sessionDataStore.edit { it[KEY_AI_CONSENT] = true }
    }

    /**
     * Сброс сессии.
     *
     * Кэши чистим СИНХРОННО (как в save()), не дожидаясь коллекта sessionFlow.
     */
    suspend fun clear() {
        // This also removes the AI consent flag, so after a reset hasAiConsent() returns false
        // until setAiConsent() is called again.
        context.sessionDataStore.edit { it.clear() }
        cachedToken = null
        cachedPhone = null
        cachedRefreshToken = null
    }

    companion object {
        private val KEY_PHONE = stringPreferencesKey("phone")
        private val KEY_ACCESS = stringPreferencesKey("access_token_enc")
        private val KEY_REFRESH = stringPreferencesKey("refresh_token_enc")
        private val KEY_ACCESS_EXP = longPreferencesKey("access_expires_at")
        private val KEY_REFRESH_EXP = longPreferencesKey("refresh_expires_at")
        private val KEY_AI_CONSENT = booleanPreferencesKey("ai_consent_v1")
    }
}
