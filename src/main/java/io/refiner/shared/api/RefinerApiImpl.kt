/*
 * Sends every SDK API call as a JSON POST through one Ktor client built from the injected engine.
 * Each public method hands its request object, key and optional token to apiRequest. That helper
 * sets the JSON content type, a bearer header and the body, then builds the URL from the base
 * address for the environment plus a path holding the key. The reply is decoded into BaseResponse.
 * HTTP logging goes to the injected logger, and the instance is marked never-frozen only after the
 * client exists.
 */
package io.refiner.shared.api

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest
import kotlinx.serialization.json.Json
import co.touchlab.stately.ensureNeverFrozen

class RefinerApiImpl(
    internal val log: Logger,
    engine: HttpClientEngine,
    private val environment: Environment,
) : RefinerApi {

    /**
     * A single client serves all calls, so the JSON, logging and timeout settings below apply to
     * every request.
     */
    private val client: HttpClient =
        HttpClient(engine) {
            install(ContentNegotiation) {
                json(
                    Json {
                        // Extra fields in server replies are skipped rather than failing decoding.
                        ignoreUnknownKeys = true
                        isLenient = true
                        encodeDefaults = true
                        // On encoding, null properties are left out of the JSON. On decoding,
                        // missing nullable fields become null.
                        explicitNulls = false
                        // A null or unknown value for a non-null field that has a default is
                        // replaced by that default instead of throwing.
                        coerceInputValues = true
                    },
                )
            }

            install(Logging) {
                // Forwards Ktor's HTTP logs to the SDK logger at verbose level
                logger =
                    object : io.ktor.client.plugins.logging.Logger {
                        override fun log(message: String) {
                            // Messages are passed in a lambda, so the logger only builds them when
                            // verbose output is enabled.
                            this@RefinerApiImpl.log.v { message }
                        }
                    }
                // ALL logs request and response headers and bodies, not just the request line.
                level = LogLevel.ALL
            }

            install(HttpTimeout) {
                // Each limit is 30 s: for the whole request, for opening the connection, and for
                // gaps between socket data.
                requestTimeoutMillis = 30000
                connectTimeoutMillis = 30000
                socketTimeoutMillis = 30000
            }
        }

    /**
     * Property initializers run first, so the client is fully built before this instance is
     * marked as never frozen.
     */
    init {
        ensureNeverFrozen()
    }

    /**
     * Every endpoint goes through this helper. The key is placed into the encoded path unescaped,
     * so a key "abc" yields "mobile-sdk/v1/abc/start-session".
     */
    private fun HttpRequestBuilder.apiRequest(
        path: String,
        body: Any? = null,
        token: String?,
    ) {
        contentType(ContentType.Application.Json)

        // A null token sends no Authorization header. A token "t1" sends "Bearer t1".
        token?.also {
            header(HttpHeaders.Authorization, "Bearer $it")
        }

        // A null body leaves the request without a body. Every caller in this class passes a
        // non-null request object.
        body?.let {
            setBody(it)
        }

        url {
            // takeFrom copies scheme, host and port from the base URL string.
            takeFrom(getUrl(environment))
            // Assigning encodedPath replaces any path the base URL carried rather than appending
            // to it.
            encodedPath = path
        }
    }

    override suspend fun startSession(
        startSessionRequest: StartSessionRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // body() decodes the reply as BaseResponse. Network failures and timeouts are not
                // caught here, so they propagate to the caller.
                apiRequest(
                    path = "mobile-sdk/v1/$key/start-session",
                    body = startSessionRequest,
                    token = token,
                )
            }.body()

    override suspend fun identifyUser(
        identifyUserRequest: IdentifyUserRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Same flow as startSession; only the path segment and request type differ.
                apiRequest(
                    path = "mobile-sdk/v1/$key/identify-user",
                    body = identifyUserRequest,
                    token = token,
                )
            }.body()

    override suspend fun showForm(
        showFormRequest: ShowFormRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Returns the server's BaseResponse for the show-form request unchanged.
                apiRequest(
                    path = "mobile-sdk/v1/$key/show-form",
                    body = showFormRequest,
                    token = token,
                )
            }.body()

    override suspend fun ping(
        pingRequest: PingRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Ping uses the same key and token handling as the other endpoints.
                apiRequest(
                    path = "mobile-sdk/v1/$key/ping",
                    body = pingRequest,
                    token = token,
                )
            }.body()

    override suspend fun markFormAsShown(
        formActionRequest: FormActionRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Shares the FormActionRequest type with dismissForm; only the path segment
                // distinguishes the two calls.
                apiRequest(
                    path = "mobile-sdk/v1/$key/mark-form-as-shown",
                    body = formActionRequest,
                    token = token,
                )
            }.body()

    override suspend fun submitForm(
        submitFormRequest: SubmitFormRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Posts to the submit-form path, which partialSubmitForm also uses.
                apiRequest(
                    path = "mobile-sdk/v1/$key/submit-form",
                    body = submitFormRequest,
                    token = token,
                )
            }.body()

    override suspend fun trackEvent(
        trackEventRequest: TrackEventRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Event tracking follows the same POST, JSON body and BaseResponse decoding as
                // every other call.
                apiRequest(
                    path = "mobile-sdk/v1/$key/track-event",
                    body = trackEventRequest,
                    token = token,
                )
            }.body()

    override suspend fun trackScreen(
        trackScreenRequest: TrackScreenRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Screen tracking differs from trackEvent only in path segment and request type.
                apiRequest(
                    path = "mobile-sdk/v1/$key/track-screen",
                    body = trackScreenRequest,
                    token = token,
                )
            }.body()

    override suspend fun dismissForm(
        formActionRequest: FormActionRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Uses the same FormActionRequest body as markFormAsShown, sent to the
                // dismiss-form path.
                apiRequest(
                    path = "mobile-sdk/v1/$key/dismiss-form",
                    body = formActionRequest,
                    token = token,
                )
            }.body()

    override suspend fun partialSubmitForm(
        submitFormRequest: SubmitFormRequest,
        key: String,
        token: String?,
    ): BaseResponse =
        client
            .post {
                // Sends to the same submit-form path with the same request type as submitForm, so
                // the two calls produce identical requests for identical arguments.
                apiRequest(
                    path = "mobile-sdk/v1/$key/submit-form",
                    body = submitFormRequest,
                    token = token,
                )
            }.body()
}
