package com.garvolix.app.data

import com.garvolix.app.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    /**
     * Unknown server fields are ignored, null properties are left out when encoding, and absent
     * nullable fields decode as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun create(sessionStore: SessionStore): GarvoLixApi {
        val baseUrl = BuildConfig.BASE_URL
        val media = "application/json".toMediaType()

        // Un segundo cliente sin autenticador: usado por el authenticator para refrescar (evita recursión).
        val refreshApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build())
            .addConverterFactory(json.asConverterFactory(media))
            .build()
            .create(GarvoLixApi::class.java)

        // Rotación de tokens ante respuestas 401.
        //
        // Ante un 401 se renueva la sesión con el token de refresco y se reintenta la petición
        // original con el access renovado. Un candado (`refreshLock`) serializa los refrescos
        // concurrentes: si un hilo ya renovó la sesión mientras otro esperaba el candado, el segundo
        // detecta que el access cacheado cambió y simplemente reintenta con el token ya renovado.
        val refreshLock = Any()

        val authenticator = Authenticator { _, response ->
            if (response.code != 401) return@Authenticator null

            val failedRequest = response.request
            // A 401 on a request sent without a token is passed back to the caller, so the refresh
            // path never runs for it.
            val failedAuth = failedRequest.header("Authorization") ?: return@Authenticator null

            synchronized(refreshLock) {
                // Otro hilo pudo refrescar mientras esperábamos el candado: el access cacheado ya es
                // distinto del que provocó este 401 → basta con reintentar con el token renovado.
                val currentToken = sessionStore.cachedToken
                // If the cached token differs from the one that failed, another thread has already
                // refreshed, so this one only retries.
                if (!currentToken.isNullOrBlank() && "Bearer $currentToken" != failedAuth) {
                    return@Authenticator failedRequest.newBuilder()
                        .header("Authorization", "Bearer $currentToken")
                        .build()
                }

                // Refrescar con el token de refresco. Sin teléfono cacheado no se puede guardar
                // la sesión nueva → sin reposición.
                val refreshToken = sessionStore.cachedRefreshToken ?: return@Authenticator null
                // The new session is saved together with the phone, so without it a refresh would
                // be lost.
                val phone = sessionStore.cachedPhone ?: return@Authenticator null

                val fresh = try {
                    // The authenticator runs synchronously on an OkHttp thread. A failed refresh,
                    // such as a 401 from refreshApi, becomes null.
                    runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }
                } catch (e: IOException) {
                    // A network error or timeout keeps the stored session: the call fails with it
                    // instead of with the 401, which would clear the session.
                    throw e
                } catch (e: Throwable) {
                    null
                } ?: run {
                    // El refresco falló: se descarta la sesión local sólo si ningún otro hilo la
                    // rotó entretanto, y no se reintenta la petición.
                    if (sessionStore.cachedRefreshToken == refreshToken) {
                        runBlocking { sessionStore.clear() }
                    }
                    return@Authenticator null
                }

                // Persiste el token rotado y reintenta la petición original.
                val newAccessEpoch = ReceiptRepository.parseEpoch(fresh.expiresAt)
                    ?: (System.currentTimeMillis() + 900_000L)
                // The fallback refresh expiry is 2_592_000_000 ms, or 30 days.
                val newRefreshEpoch = ReceiptRepository.parseEpoch(fresh.refreshExpiresAt)
                    ?: (System.currentTimeMillis() + 2_592_000_000L)
                runBlocking {
                    sessionStore.save(
                        phone,
                        fresh.token,
                        fresh.refreshToken,
                        newAccessEpoch,
                        newRefreshEpoch,
                    )
                }
                failedRequest.newBuilder()
                    .header("Authorization", "Bearer ${fresh.token}")
                    .build()
            }
        }

        val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = sessionStore.cachedToken
                val request = chain.request().newBuilder().apply {
                    // With a null or blank token, no header is set.
                    if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
                }.build()
                chain.proceed(request)
            }
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
            })
            .authenticator(authenticator)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(json.asConverterFactory(media))
            .build()
            .create(GarvoLixApi::class.java)
    }
}
