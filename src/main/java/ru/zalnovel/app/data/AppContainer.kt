/*
 * Wires the networking stack into the repository. A session store supplies the token that an
 * OkHttp interceptor adds to every request. Retrofit builds the API on that client with a lenient
 * JSON converter, and the repository receives the API, session and codec.
 */
package ru.zalnovel.app.data

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

import ru.zalnovel.app.BuildConfig
import ru.zalnovel.app.data.api.ZalnoVelApi
import ru.zalnovel.app.data.auth.SecureSessionStore
import ru.zalnovel.app.data.repository.AppRepository

class AppContainer(context: Context) {
    /**
     * Extra response keys are ignored, and null properties are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val session = SecureSessionStore(context)

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val requestBuilder = chain.request().newBuilder()
            // The token is read on each request, so session changes apply without rebuilding the
            // client; with no token, no header is sent.
            session.accessToken()?.let { token ->
                requestBuilder.header("Authorization", "Bearer $token")
            }
            requestBuilder.header("Accept", "application/json")
            chain.proceed(requestBuilder.build())
        }
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * The base URL comes from the build configuration.
     */
    private val api = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ZalnoVelApi::class.java)

    val repository = AppRepository(context.applicationContext, api, session, json)
}
