/*
 * Turns UI calls (event and screen tracking, user identification, session start, showing, marking
 * shown, partly or fully submitting and dismissing a form) into requests filled from AppInfo and
 * RefinerConfigs, passes them to RefinerModel, and puts each emitted DataState on a StateFlow kept
 * for that call. Every emission also hands the response's pingAgainIn to handlePingAgain, which
 * keeps one delayed ping job. Because ping's own responses go through the same path, a server that
 * keeps returning an interval keeps a periodic ping loop running until a response has no interval
 * or the view model is cleared. All work runs in viewModelScope.
 */
package io.refiner.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.refiner.shared.AppInfo
import io.refiner.shared.LibKoinComponent
import io.refiner.shared.koin
import io.refiner.shared.businessmodel.RefinerModel
import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.DataState
import io.refiner.shared.model.RefinerConfigs
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Implements LibKoinComponent alongside the shared koin accessor that the lazy properties below
 * use to resolve AppInfo and RefinerConfigs.
 */
class RefinerSurveyViewModel : ViewModel(), LibKoinComponent {

    /**
     * One model per view model instance; its screenName is read when building the submit, partial
     * submit, start session and ping requests, so they carry whatever screen name it holds at call
     * time.
     */
    private val refinerModel: RefinerModel = RefinerModel()

    /**
     * Tracks only the coroutine that waits and then calls ping; the ping request that coroutine
     * starts is launched separately and is not held here.
     */
    private var pingJob: Job? = null

    /**
     * Resolved on first access, which is when the first request is built, not at construction, so
     * AppInfo must be registered before any call method runs.
     */
    val appInfo: AppInfo by lazy {
        koin.get<AppInfo>()
    }

    /**
     * The configs object is fetched once, but statusBarHeight is read again each time a request is
     * built, so requests use the value current at that moment.
     */
    val refinerConfigs: RefinerConfigs by lazy {
        koin.get<RefinerConfigs>()
    }

    /**
     * Every flow starts from this same placeholder state, so collectors get a value at once before
     * any request; as a StateFlow, a value equal to the current one is not delivered again and
     * fast emissions can be conflated.
     */
    private val _identifyUserStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    /**
     * Exposed read-only so only this class can write the state.
     */
    val identifyUserStateFlow: StateFlow<DataState<BaseResponse>> get() = _identifyUserStateFlow

    private val _trackEventStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val trackEventStateFlow: StateFlow<DataState<BaseResponse>> get() = _trackEventStateFlow

    private val _trackScreenStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val trackScreenStateFlow: StateFlow<DataState<BaseResponse>> get() = _trackScreenStateFlow

    private val _showFormStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val showFormStateFlow: StateFlow<DataState<BaseResponse>> get() = _showFormStateFlow

    private val _partialSubmitFormStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val partialSubmitFormStateFlow: StateFlow<DataState<BaseResponse>> get() = _partialSubmitFormStateFlow

    private val _submitFormStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val submitFormStateFlow: StateFlow<DataState<BaseResponse>> get() = _submitFormStateFlow

    private val _dismissFormStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val dismissFormStateFlow: StateFlow<DataState<BaseResponse>> get() = _dismissFormStateFlow

    private val _markFormAsShownStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val markFormAsShownStateFlow: StateFlow<DataState<BaseResponse>> get() = _markFormAsShownStateFlow

    private val _pingStateFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val pingStateFlow: StateFlow<DataState<BaseResponse>> get() = _pingStateFlow

    private val _startSessionFlow = MutableStateFlow(DataState<BaseResponse>(null, null, false, true))
    val startSessionFlow: StateFlow<DataState<BaseResponse>> get() = _startSessionFlow

    /**
     * Each call starts its own coroutine, so overlapping calls can interleave their emissions on
     * the same flow, and the last write wins.
     */
    fun trackEvent(eventName: String) {
        viewModelScope.launch {
            refinerModel.trackEvent(
                trackEventRequest = TrackEventRequest(
                    eventName = eventName,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    statusBarHeight = refinerConfigs.statusBarHeight
                )
            ).collect { dataState ->
                _trackEventStateFlow.value = dataState
                // Runs for every emission, not just the final one: an emission whose response is
                // null passes a null interval, which cancels the pending ping and schedules
                // nothing.
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * Differs from partialSubmitForm only in isPartialSubmit being false, the model method called
     * and the flow updated.
     */
    fun submitForm(contactAttributes: Any?, accountAttributes: Any?, formUuid: String) {
        viewModelScope.launch {
            refinerModel.submitForm(
                submitFormRequest = SubmitFormRequest(
                    screenName = refinerModel.screenName,
                    formUuid = formUuid,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    contactAttributes = contactAttributes,
                    accountAttributes = accountAttributes,
                    isPartialSubmit = false,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _submitFormStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * Same request shape as submitForm but flagged as partial and reported on its own flow, so a
     * collector can tell the two results apart.
     */
    fun partialSubmitForm(contactAttributes: Any?, accountAttributes: Any?, formUuid: String) {
        viewModelScope.launch {
            refinerModel.partialSubmitForm(
                submitFormRequest = SubmitFormRequest(
                    screenName = refinerModel.screenName,
                    formUuid = formUuid,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    contactAttributes = contactAttributes,
                    accountAttributes = accountAttributes,
                    isPartialSubmit = true,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _partialSubmitFormStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * Shares the FormActionRequest shape with markFormAsShown; only the model method and target
     * flow differ.
     */
    fun dismissForm(formUuid: String) {
        viewModelScope.launch {
            refinerModel.dismissForm(
                formActionRequest = FormActionRequest(
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    formUuid = formUuid,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _dismissFormStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * Each emission also restarts the ping timer through handlePingAgain, like every other call.
     */
    fun markFormAsShown(formUuid: String) {
        viewModelScope.launch {
            refinerModel.markFormAsShown(
                formActionRequest = FormActionRequest(
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    formUuid = formUuid,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _markFormAsShownStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * userId is sent as contact_remote_id and the signature as contact_remote_id_signature. The other
     * attributes pass through unchanged.
     */
    fun identifyUser(
        userId: String,
        contactAttributes: Any?,
        locale: String?,
        signature: String?
    ) {
        // locale and signature may be null and are placed into the request as they are.
        viewModelScope.launch {
            refinerModel.identifyUser(
                identifyUserRequest = IdentifyUserRequest(
                    userId = userId,
                    contactAttributes = contactAttributes,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    locale = locale,
                    signature = signature,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _identifyUserStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * Uses the model's current screenName rather than a parameter, unlike trackScreen.
     */
    fun startSession() {
        viewModelScope.launch {
            refinerModel.startSession(
                request = StartSessionRequest(
                    screenName = refinerModel.screenName,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _startSessionFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * Called both by clients and by the scheduled ping job. For example, if a response carries
     * pingAgainIn = 30, ping runs 30 seconds later, and if its response again says 30, the next
     * ping follows 30 seconds after that.
     */
    fun ping() {
        viewModelScope.launch {
            refinerModel.ping(
                pingRequest = PingRequest(
                    screenName = refinerModel.screenName,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _pingStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * The screen name comes from the argument, not from the model's screenName.
     */
    fun trackScreen(screenName: String) {
        viewModelScope.launch {
            refinerModel.trackScreen(
                trackScreenRequest = TrackScreenRequest(
                    screenName = screenName,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    statusBarHeight = refinerConfigs.statusBarHeight
                )
            ).collect { dataState ->
                _trackScreenStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    /**
     * force is sent as shouldShowPartial.
     */
    fun showForm(formUuid: String, force: Boolean) {
        viewModelScope.launch {
            refinerModel.showForm(
                showFormRequest = ShowFormRequest(
                    formUuid = formUuid,
                    shouldShowPartial = force,
                    platform = appInfo.platform,
                    osVersion = appInfo.osVersion,
                    sdkVersion = appInfo.sdkVersion,
                    statusBarHeight = refinerConfigs.statusBarHeight,
                )
            ).collect { dataState ->
                _showFormStateFlow.value = dataState
                handlePingAgain(dataState.response?.pingAgainIn)
            }
        }
    }

    // Cancels any pending ping and, if the server gave an interval in seconds, schedules the next one.
    private fun handlePingAgain(interval: Int?) {
        // The newest response always replaces an older timer: a response with 60 followed by one
        // with 10 gives a single ping 10 seconds after the second, and the 60-second one never
        // fires.
        pingJob?.cancel()
        interval?.let {
            // Launched in viewModelScope, so the wait is also cancelled when that scope is
            // cancelled on clear.
            pingJob = viewModelScope.launch {
                // A zero or negative interval makes delay return at once, so ping is sent right
                // away.
                delay(interval.seconds)
                ping()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the pending ping job when the view model is cleared, so no ping is started after
        // it.
        pingJob?.cancel()
    }

}
