package io.refiner.shared.businessmodel

import co.touchlab.stately.ensureNeverFrozen
import com.russhwolf.settings.Settings
import io.refiner.shared.LibKoinComponent
import io.refiner.shared.api.RefinerApi
import io.refiner.shared.ext.addUpdateJsoObject
import io.refiner.shared.ext.toJsonElement
import io.refiner.shared.ext.toJsonString
import io.refiner.shared.injectLogger
import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.DataState
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import org.koin.core.component.inject

/**
 * # RefinerModel
 *
 * This class is a business model responsible for handling the business
 * logic of the Refiner SDK. It provides methods for identifying users, tracking events,
 * showing forms, and managing sessions.
 *
 * The model communicates with the Refiner API and manages local settings
 * for user identification and project configuration.
 */
class RefinerModel : LibKoinComponent {

    private val refinerApi: RefinerApi by inject()

    private val settings: Settings by inject()

    private val log by injectLogger(this)

    /**
     * Held only in memory, so a new RefinerModel starts with no form view and sends null until
     * markFormAsShown succeeds.
     */
    private var formViewUuid: String? = null

    init {
        ensureNeverFrozen()
    }

    /**
     * Identifies a user with the provided identification details.
     *
     * This method sends a request to identify a user with the Refiner API using the provided
     * [IdentifyUserRequest], which includes user-specific details such as user ID, traits, signature, and locale.
     * It stores the token for subsequent API calls and logs the result of the identification process.
     * The returned [DataState] contains the result of the operation.
     *
     * @param identifyUserRequest The request object containing user identification details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the identification operation.
     */
    fun identifyUser(identifyUserRequest: IdentifyUserRequest): Flow<DataState<BaseResponse>> = flow {
        // Each collection emits exactly two states: loading first, then either the response or an
        // error. Exceptions from the call are caught below and come back as errorMsg instead of
        // leaving the flow.
        emit(DataState(isLoading = true))
        val identifyUser = identifyUserViaNetwork(identifyUserRequest)
        emit(identifyUser)
    }

    /**
     * Retrieves the projectId from local storage.
     *
     * This property retrieves the project ID associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `PROJECT_ID`.
     */
    private val projectId: String?
        get() = settings.getStringOrNull("PROJECT_ID")

    /**
     * Retrieves the token from local storage.
     *
     * This property retrieves the token associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `TOKEN`.
     */
    private val token: String?
        get() = settings.getStringOrNull("TOKEN")

    /**
     * Retrieves the signature from local storage.
     *
     * This property retrieves the signature associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `SIGNATURE`.
     */
    private val signature: String?
        get() = settings.getStringOrNull("SIGNATURE")

    /**
     * Retrieves the userId from local storage.
     *
     * This property retrieves the userId associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `USER_ID`.
     */
    private val userId: String?
        get() = settings.getStringOrNull("USER_ID")

    /**
     * Retrieves the current locale from local storage.
     *
     * This property retrieves locale associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `LOCALE`.
     */
    private val locale: String?
        get() = settings.getStringOrNull("LOCALE")

    /**
     * Retrieves the current userTraits from local storage.
     *
     * This property retrieves userTraits associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `USER_TRAITS`.
     */
    private val userTraits: String?
        get() = settings.getStringOrNull("USER_TRAITS")

    /**
     * Retrieves the current contextual data from local storage.
     *
     * This property retrieves contextual data associated with the current session from the settings.
     *
     * @details
     * - The returned value is stored in the settings with the key `CONTEXTUAL_DATA`.
     */
    private val contextualData: String?
        get() = settings.getStringOrNull("CONTEXTUAL_DATA")


    /**
     * Retrieves the current setUserCalled value from local storage.
     *
     * This property retrieves the setUserCalled flag from the settings, defaulting to false.
     *
     * @details
     * - The returned value is stored in the settings with the key `SET_USER_CALLED`.
     */
    private val setUserCalled: Boolean
        get() = settings.getBoolean("SET_USER_CALLED", false)

    /**
     * Sets the signature for the current session.
     *
     * @param signature The signature to be set. If null, the value is removed from settings.
     */
    private fun setSignature(signature: String? = null) {
        // Null removes the key instead of storing a value.
        signature?.let {
            settings.putString("SIGNATURE", signature)
        } ?: run {
            settings.remove("SIGNATURE")
        }
    }

    private fun setToken(token: String){
        // Only called with a non-null token taken from a response. No path in this class clears
        // the stored token.
        settings.putString("TOKEN", token)
    }

    /**
     * The current screen name, kept in the settings with the key `SCREEN_NAME`.
     * Setting null removes the value from settings.
     */
    var screenName: String?
        get() = settings.getStringOrNull("SCREEN_NAME")
        set(screenName) {
            // Null removes the key instead of storing a value.
            screenName?.let {
                settings.putString("SCREEN_NAME", it)
            } ?: run {
                settings.remove("SCREEN_NAME")
            }
        }


    private suspend fun identifyUserViaNetwork(identifyUserRequest: IdentifyUserRequest): DataState<BaseResponse> =
        try {
            val projectId = projectId
            val token = token
            // Identify needs only the project id. Unlike the other calls, it does not require a
            // stored user id. A null token is passed to the API as is.
            if (projectId == null) {
                DataState(errorMsg = PROJECT_ID_REQUIRED)
            }
            else {
                val response = refinerApi.identifyUser(identifyUserRequest, projectId, token)
                // The stored token is replaced only when the response carries one. Otherwise the
                // previous token stays in use for later calls.
                response.token?.let {
                    setToken(it)
                }
                log.i(tag = log.tag) { "*************" }
                log.i(tag = log.tag) { "IdentifyUser request sent" }
                log.i(tag = log.tag) { "userId: ${identifyUserRequest.userId}" }
                identifyUserRequest.contactAttributes?.let {
                    log.i(tag = log.tag) { "userTraits: ${it.toJsonString()}" }
                }
                identifyUserRequest.locale?.let {
                    log.i(tag = log.tag) { "locale: $it" }
                }
                identifyUserRequest.signature?.let {
                    // Only the presence of a signature is logged, never its value.
                    log.i(tag = log.tag) { "signature: ****" }
                }

                // This runs only after the API call returned. A request without a signature
                // removes the stored one, so later calls go out without it. If the call throws,
                // the stored signature is left as it was.
                setSignature(identifyUserRequest.signature)

                log.i(tag = log.tag) { "*************" }
                DataState(response = response)
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to identify user!" }
            DataState(errorMsg = "Unable to identify user")
        }

    /**
     * Ping a user with the Refiner API.
     *
     * This method sends a request to ping a user with the Refiner API using the provided
     * [PingRequest], which includes user-specific details such as screenName, userId and signature.
     * It stores the token for subsequent API calls and logs the result of the ping.
     * The returned [DataState] contains the result of the operation.
     *
     * @param pingRequest The request object containing ping event details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the ping operation.
     */
    fun ping(pingRequest: PingRequest): Flow<DataState<BaseResponse>> = flow {
        // The flow is cold, so the screen name is stored only when the flow is collected. It is
        // stored before the loading state and the network call, so it stays stored even if the
        // request then fails.
        this@RefinerModel.screenName = pingRequest.screenName
        emit(DataState(isLoading = true))
        val pingedUser = pingViaNetwork(pingRequest)
        emit(pingedUser)
    }


    /**
     * The user id is checked before the project id. If both are missing, the result is
     * USER_ID_REQUIRED and no request is sent.
     */
    private suspend fun pingViaNetwork(pingRequest: PingRequest): DataState<BaseResponse> =
        try {
            val userId = userId
            val locale = locale
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            }
            else {
                // The stored user id, locale and signature replace whatever the caller set. Where
                // nothing is stored for locale or signature, the caller's value is replaced with
                // null.
                val pingRequest = pingRequest.copy(
                    userId = userId,
                    locale = locale,
                    signature = signature
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                }
                else {
                    val response = refinerApi.ping(pingRequest, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "Ping request sent" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to ping!" }
            DataState(errorMsg = "Unable to ping!")
        }

    /**
     * Start a session with the Refiner API.
     *
     * This method sends a request to start a session with the Refiner API using the provided
     * [StartSessionRequest], which includes details such as screenName, userId and signature.
     * It stores the token for subsequent API calls and logs the result of the request.
     * The returned [DataState] contains the result of the operation.
     *
     * @param request The request object containing start session event details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the startSession operation.
     */
    fun startSession(request: StartSessionRequest): Flow<DataState<BaseResponse>> = flow {
        // Like ping and trackScreen, this stores the request's screen name on collection.
        // trackEvent and the form calls leave it untouched.
        this@RefinerModel.screenName = request.screenName
        emit(DataState(isLoading = true))
        val startedSession = startSessionViaNetwork(request)
        emit(startedSession)
    }

    /**
     * Same checks, order and token handling as pingViaNetwork: user id first, then project id,
     * then the call.
     */
    private suspend fun startSessionViaNetwork(request: StartSessionRequest): DataState<BaseResponse> =
        try {
            val userId = userId
            val locale = locale
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            }
            else {
                val requestWithIds = request.copy(
                    userId = userId,
                    locale = locale,
                    signature = signature
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                }
                else {
                    val response = refinerApi.startSession(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "StartSession request sent" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to startSession!" }
            DataState(errorMsg = "Unable to startSession!")
        }

    /**
     * Track an event with the Refiner API.
     *
     * This method sends a request to track an event with the Refiner API using the provided
     * [TrackEventRequest], which includes details such as eventName, userId and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param trackEventRequest The request object containing track event details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the trackEvent operation.
     */
    fun trackEvent(trackEventRequest: TrackEventRequest): Flow<DataState<BaseResponse>> = flow {
        emit(DataState(isLoading = true))
        val trackedEvent = trackEventViaNetwork(trackEventRequest)
        emit(trackedEvent)
    }

    /**
     * Same checks, order and token handling as pingViaNetwork. The stored identity overrides the
     * caller's userId, locale and signature.
     */
    private suspend fun trackEventViaNetwork(request: TrackEventRequest): DataState<BaseResponse> =
        try {
            val userId = userId
            val locale = locale
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            }
            else {
                val requestWithIds = request.copy(
                    userId = userId,
                    locale = locale,
                    signature = signature
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                }
                else {
                    val response = refinerApi.trackEvent(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "TrackEvent request sent for eventName: ${request.eventName}" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to trackEvent!" }
            DataState(errorMsg = "Unable to trackEvent")
        }


    /**
     * Track a screen with the Refiner API.
     *
     * This method sends a request to track a screen with the Refiner API using the provided
     * [TrackScreenRequest], which includes details such as screenName, userId and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param trackScreenRequest The request object containing track screen details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the trackScreen operation.
     */
    fun trackScreen(trackScreenRequest: TrackScreenRequest): Flow<DataState<BaseResponse>> = flow {
        // The screen name is stored before the request, so it is kept even when the user id or
        // project id is missing.
        this@RefinerModel.screenName = trackScreenRequest.screenName
        emit(DataState(isLoading = true))
        val trackedScreen = trackScreenViaNetwork(trackScreenRequest)
        emit(trackedScreen)
    }

    /**
     * Same checks, order and token handling as pingViaNetwork.
     */
    private suspend fun trackScreenViaNetwork(request: TrackScreenRequest): DataState<BaseResponse> =
        try {
            val userId = userId
            val locale = locale
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            }
            else {
                val requestWithIds = request.copy(
                    userId = userId,
                    locale = locale,
                    signature = signature
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                }
                else {
                    val response = refinerApi.trackScreen(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "TrackScreen request sent for eventName: ${request.screenName}" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to trackScreen!" }
            DataState(errorMsg = "Unable to trackScreen!")
        }

    /**
     * Show form with the Refiner API.
     *
     * This method sends a request to show a form with the Refiner API using the provided
     * [ShowFormRequest], which includes details such as formUuid, userId and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param showFormRequest The request object containing show form details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the showForm operation.
     */
    fun showForm(showFormRequest: ShowFormRequest): Flow<DataState<BaseResponse>> = flow {
        emit(DataState(isLoading = true))
        val showFormAttr = showFormViaNetwork(showFormRequest)
        emit(showFormAttr)
    }

    /**
     * Same checks, order and token handling as pingViaNetwork. The request carries no formViewUuid
     * here.
     */
    private suspend fun showFormViaNetwork(request: ShowFormRequest): DataState<BaseResponse> =
        try {
            val userId = userId
            val locale = locale
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            }
            else {
                val requestWithIds = request.copy (
                    userId = userId,
                    locale = locale,
                    signature = signature
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                }
                else {
                    val response = refinerApi.showForm(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "ShowForm request sent for formId: ${request.formUuid}" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to send showForm!" }
            DataState(errorMsg = "Unable to send showForm!")
        }

    /**
     * Mark form as shown with the Refiner API.
     *
     * This method sends a request to mark a form as shown with the Refiner API using the provided
     * [FormActionRequest], which includes details such as formUuid, userId and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param formActionRequest The request object containing mark form as shown details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the markFormAsShown operation.
     */
    fun markFormAsShown(formActionRequest: FormActionRequest): Flow<DataState<BaseResponse>> = flow {
        emit(DataState(isLoading = true))
        val markedFormAsShown = markFormAsShownViaNetwork(formActionRequest)
        emit(markedFormAsShown)
    }

    private suspend fun markFormAsShownViaNetwork(request: FormActionRequest): DataState<BaseResponse> =
        try {
            // The locale is not read or sent here, unlike ping and the tracking calls.
            val userId = userId
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            } else {
                // A new view is being opened, so this request never carries the previous
                // formViewUuid.
                var requestWithIds = request.copy(
                    userId = userId,
                    signature = signature,
                    formViewUuid = null
                )

                // Stored traits are attached only once the SET_USER_CALLED flag is true. Until
                // then, whatever userTraits the caller set is sent unchanged. With the flag set
                // and no stored traits, userTraits becomes null. Stored traits that are not a JSON
                // object make the decode throw, which ends in the error state.
                if(setUserCalled){
                    val jsonUserTraits = userTraits?.let { jsonString ->
                        Json.decodeFromString(JsonObject.serializer(), jsonString)
                    }
                    requestWithIds = requestWithIds.copy(contactAttributes = jsonUserTraits)
                }


                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                } else {
                    val response = refinerApi.markFormAsShown(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    // This view id is kept only in memory on this instance. It is attached to
                    // later partial submit, submit and dismiss requests. Every successful mark
                    // overwrites it, with null if the response carries none, and no other path in
                    // this class changes it.
                    formViewUuid = response.formViewUuid

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "MarkFormAsShown request sent for formId: ${request.formUuid}" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to send markFormAsShown!" }
            DataState(errorMsg = "Unable to send markFormAsShown!")
        }


    /**
     * Partial submit with the Refiner API.
     *
     * This method sends a request to partial submit a form with the Refiner API using the provided
     * [SubmitFormRequest], which includes details such as formUuid, userId, accountAttributes,
     * contactAttributes and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param submitFormRequest The request object containing partial submit details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the partialSubmitForm operation.
     */
    fun partialSubmitForm(submitFormRequest: SubmitFormRequest): Flow<DataState<BaseResponse>> =
        flow {
            emit(DataState(isLoading = true))
            val partialSubmitedForm = partialSubmitFormViaNetwork(submitFormRequest)
            emit(partialSubmitedForm)
        }

    private suspend fun partialSubmitFormViaNetwork(request: SubmitFormRequest): DataState<BaseResponse> =
        try {
            // Partial submit and submit build the same request. Only the API call differs.
            val userId = userId
            val signature = signature
            val contextualData = contextualData

            var requestWithIds : SubmitFormRequest

            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            } else {
                // Merge the stored contextual data into the contact attributes when both are present
                val combinedContactAttributes = contextualData?.let {
                    request.contactAttributes?.toJsonElement()?.jsonObject?.let { baseObject ->
                        val updateContextObject = Json.parseToJsonElement(it) as JsonObject
                        baseObject.addUpdateJsoObject(updateContextObject)
                    }
                } ?: request.contactAttributes

                // formViewUuid is the one saved by the last successful markFormAsShown on this
                // instance, or null if none has succeeded yet.
                requestWithIds = request.copy (
                contactAttributes = combinedContactAttributes ,
                userId = userId,
                signature = signature,
                formViewUuid = formViewUuid
            )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                } else {
                    val response =
                        refinerApi.partialSubmitForm(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "PartialSubmitForm request sent for formId: ${request.formUuid}" }
                    combinedContactAttributes?.let {
                        // The logged attributes include any merged contextual data.
                        log.i(tag = log.tag) { it.toJsonString().toString() }
                    }
                    request.accountAttributes?.let {
                        log.i(tag = log.tag) { it.toJsonString().toString() }
                    }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to send partialSubmitForm!" }
            DataState(errorMsg = "Unable to send partialSubmitForm!")
        }

    /**
     * Submit form with the Refiner API.
     *
     * This method sends a request to submit a form with the Refiner API using the provided
     * [SubmitFormRequest], which includes details such as formUuid, userId, accountAttributes,
     * contactAttributes and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param submitFormRequest The request object containing submit details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the submitForm operation.
     */
    fun submitForm(submitFormRequest: SubmitFormRequest): Flow<DataState<BaseResponse>> = flow {
        emit(DataState(isLoading = true))
        val submitedForm = submitFormViaNetwork(submitFormRequest)
        emit(submitedForm)
    }

    private suspend fun submitFormViaNetwork(request: SubmitFormRequest): DataState<BaseResponse> =
        try {
            val userId = userId
            val signature = signature
            val contextualData = contextualData

            var requestWithIds : SubmitFormRequest

            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            } else {
                // Merge the stored contextual data into the contact attributes when both are present
                val combinedContactAttributes = contextualData?.let {
                    request.contactAttributes?.toJsonElement()?.jsonObject?.let { baseObject ->
                        val updateContextObject = Json.parseToJsonElement(it) as JsonObject
                        baseObject.addUpdateJsoObject(updateContextObject)
                    }
                } ?: request.contactAttributes

                // formViewUuid is the one saved by the last successful markFormAsShown on this
                // instance, or null if none has succeeded yet.
                requestWithIds = request.copy (
                    contactAttributes = combinedContactAttributes,
                    userId = userId,
                    signature = signature,
                    formViewUuid = formViewUuid
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                } else {
                    val response = refinerApi.submitForm(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "SubmitForm request sent for formId: ${request.formUuid}" }
                    combinedContactAttributes?.let {
                        log.i(tag = log.tag) { it.toJsonString().toString() }
                    }
                    request.accountAttributes?.let {
                        log.i(tag = log.tag) { it.toJsonString().toString()  }
                    }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to send submitForm!" }
            DataState(errorMsg = "Unable to submitForm!")
        }

    /**
     * Dismiss form with the Refiner API.
     *
     * This method sends a request to dismiss a form with the Refiner API using the provided
     * [FormActionRequest], which includes details such as formUuid, userId and signature.
     * The returned [DataState] contains the result of the operation.
     *
     * @param formActionRequest The request object containing dismiss form details.
     * @return A [Flow] emitting [DataState] containing the [BaseResponse] with the result of the dismissForm operation.
     */
    fun dismissForm(formActionRequest: FormActionRequest): Flow<DataState<BaseResponse>> = flow {
        emit(DataState(isLoading = true))
        val dismissedForm = dismissFormViaNetwork(formActionRequest)
        emit(dismissedForm)
    }

    private suspend fun dismissFormViaNetwork(request: FormActionRequest): DataState<BaseResponse> =
        try {
            // The locale is not read or sent for dismiss.
            val userId = userId
            val signature = signature
            if (userId == null) {
                DataState(errorMsg = USER_ID_REQUIRED)
            } else {
                val requestWithIds = request.copy(
                    userId = userId,
                    signature = signature,
                    formViewUuid = formViewUuid,
                    contactAttributes = null
                )
                val projectId = projectId
                val token = token
                if (projectId == null) {
                    DataState(errorMsg = PROJECT_ID_REQUIRED)
                } else {
                    val response = refinerApi.dismissForm(requestWithIds, projectId, token)
                    response.token?.let {
                        setToken(it)
                    }

                    log.i(tag = log.tag) { "*************" }
                    log.i(tag = log.tag) { "DismissForm request sent for formId: ${request.formUuid}" }
                    log.i(tag = log.tag) { "*************" }
                    DataState(response = response)
                }
            }
        } catch (e: Exception) {
            log.e(e, tag = log.tag) { "Unable to send dismissForm!" }
            DataState(errorMsg = "Unable to dismissForm!")
        }

    companion object {
        /**
         * These messages are returned in errorMsg when a stored id is missing. In that case no
         * request is sent and the token is left unchanged.
         */
        private const val PROJECT_ID_REQUIRED = "ProjectId is required!"
        private const val USER_ID_REQUIRED = "UserId is required!"
    }
}
