/*
 * Entry point for the host app. initialize builds a Koin module that binds preferences, app info,
 * configs, a logger factory and one RefinerSurveyViewModel, hands that module to initShared, and
 * subscribes to six of the view model's state flows. The public calls write the user's identity
 * into Settings and pass the request to the view model. Any answer carrying a component starts
 * RefinerSurveyActivity after its delay. viewModel and settings are looked up in the SDK graph on
 * every access, so initialize must come before every other call.
 */
package io.refiner

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.russhwolf.settings.Settings
import io.refiner.shared.AppInfo
import io.refiner.shared.LibKoinContext
import io.refiner.shared.ext.toJsonString
import io.refiner.shared.initShared
import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.DataState
import io.refiner.shared.model.RefinerConfigs
import io.refiner.ui.RefinerSurveyActivity
import io.refiner.ui.RefinerSurveyFragment
import io.refiner.ui.RefinerSurveyViewModel
import io.refiner.ui.forceClose
import io.refiner.ui.forceDismiss
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.koin.dsl.module
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds

/**
 * The host app's entry point. Call [initialize] first; a form that an answer carries opens in the
 * survey screen, and the callbacks tell the host what happens there.
 */
object Refiner {

    /**
     * These hooks live on the singleton, so they outlast any single survey screen; SdkTest sets
     * all five back to null after each case.
     */
    var onShowCallback: ((formUuid: String) -> Unit)? = null
    var onDismissCallback: ((formUuid: String) -> Unit)? = null
    var onCloseCallback: ((formUuid: String) -> Unit)? = null
    var onCompleteCallback: ((formUuid: String, formData: JsonObject) -> Unit)? = null
    var onNavigationCallback: ((formUuid: String, element: JsonObject, progress: JsonObject) -> Unit)? = null

    /**
     * Name of the SharedPreferences file; SdkTest opens the same name to read what the SDK stored.
     */
    private const val PREFERENCES = "io.refiner"
    /**
     * Serves both as the Settings key and as the intent extra name; the tests read the extra under
     * this exact string.
     */
    private const val CONTEXTUAL_DATA = "CONTEXTUAL_DATA"

    private val viewModel: RefinerSurveyViewModel
        get() = LibKoinContext.koinApp.koin.get()

    private val settings: Settings
        get() = LibKoinContext.koinApp.koin.get()

    fun initialize(context: Context, projectId: String, debugMode: Boolean = false) {
        // Only the application context goes into the module's singletons and into surveyIntent, so
        // none of them hold on to the caller's Activity.
        val appContext = context.applicationContext
        val sdkModule = module {
            single<SharedPreferences> { appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
            single<AppInfo> { AndroidLibraryInfo }
            // The status bar height is measured once, in dp, when this single is first resolved.
            single { RefinerConfigs(debugMode, statusBarHeightDp(appContext)) }
            // A String parameter, if given, becomes the logger's tag; without one, the untagged
            // default Logger is returned.
            factory<Logger> { params -> params.getOrNull<String>()?.let { Logger.withTag(it) } ?: Logger }
            single { RefinerSurveyViewModel() }
        }
        // settings resolves through LibKoinContext, so the project id is written inside this
        // block, once initShared has the module; the tests read it back as PROJECT_ID.
        initShared(sdkModule) {
            settings.putString("PROJECT_ID", projectId)
        }
        // Each of these flows gets its own collector, so an answer with a component from identify,
        // event, screen, show-form, ping or session opens the survey screen.
        with(viewModel) {
            listOf(
                identifyUserStateFlow, trackEventStateFlow, trackScreenStateFlow,
                showFormStateFlow, pingStateFlow, startSessionFlow,
            ).forEach { openFormsOf(it, appContext) }
        }
    }

    fun identifyUser(userId: String, userTraits: Map<String, Any?>? = null, locale: String? = null, signature: String? = null) {
        // The identity is stored before the request goes out; the signature is not stored here,
        // yet the tests find it kept, or removed when null, once identify has run through the view
        // model.
        storeUser(userId, userTraits, locale)
        viewModel.identifyUser(userId, userTraits, locale, signature)
    }

    /**
     * Keeps the user for later calls without sending anything; mark-form-as-shown then carries
     * these traits.
     */
    fun setUser(userId: String, userTraits: Map<String, Any?>? = null, locale: String? = null, signature: String? = null) {
        // Unlike identifyUser, nothing goes to the view model; the tests check that no API call
        // follows.
        storeUser(userId, userTraits, locale)
        settings.putOrRemove("SIGNATURE", signature)
        settings.putBoolean("SET_USER_CALLED", true)
    }

    /**
     * Data merged into the contact attributes of every submitted form; null removes it.
     */
    fun addToResponse(contextualData: Map<String, Any?>?) {
        // toJsonString of null is null, so null removes the key; mapOf("source" to "checkout") is
        // stored as {"source":"checkout"}.
        settings.putOrRemove(CONTEXTUAL_DATA, contextualData.toJsonString())
    }

    fun trackEvent(eventName: String) = viewModel.trackEvent(eventName)

    fun trackScreen(screenName: String) = viewModel.trackScreen(screenName)

    fun ping() = viewModel.ping()

    fun startSession() = viewModel.startSession()

    fun showForm(formUuid: String, force: Boolean = false) = viewModel.showForm(formUuid, force)

    /**
     * Does nothing unless a survey screen has registered its dismiss action.
     */
    fun dismissForm(formUuid: String) = forceDismiss(formUuid)

    fun closeForm(formUuid: String) = forceClose(formUuid)

    private fun storeUser(userId: String, userTraits: Map<String, Any?>?, locale: String?) {
        settings.putString("USER_ID", userId)
        // putOrRemove clears a null locale or traits, so an earlier user's values never stay
        // behind.
        settings.putOrRemove("LOCALE", locale)
        settings.putOrRemove("USER_TRAITS", userTraits.toJsonString())
    }

    private fun Settings.putOrRemove(key: String, value: String?) {
        if (value == null) remove(key) else putString(key, value)
    }

    /**
     * Every answer of this flow that carries a component opens the survey screen after its
     * on_screen_delay.
     */
    private fun RefinerSurveyViewModel.openFormsOf(flow: StateFlow<DataState<BaseResponse>>, context: Context) {
        // One collector per flow, alive as long as viewModelScope.
        viewModelScope.launch {
            flow.collect { state ->
                val response = state.response?.takeIf { it.component != null } ?: return@collect
                // The inner launch gives each answer its own timer, so a delay never holds up
                // collection of the next state; onScreenDelay 2 opens the screen 2 seconds later,
                // and a null delay opens it at once.
                launch {
                    delay((response.onScreenDelay ?: 0).seconds)
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // non-Activity context.
                    context.startActivity(surveyIntent(context, response))
                }
            }
        }
    }

    /**
     * backdropClose is true when the answer leaves it out. Contextual data is read when the screen
     * opens, so an addToResponse made during the delay still arrives.
     */
    private fun surveyIntent(context: Context, response: BaseResponse) =
        Intent(context, RefinerSurveyActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(RefinerSurveyFragment.COMPONENT, response.component)
            .putExtra(RefinerSurveyFragment.COMPONENT_DATA, response.componentDataJson)
            .putExtra(RefinerSurveyFragment.STYLES, response.styles)
            .putExtra(RefinerSurveyFragment.BACKDROP_CLOSE, response.backdropClose ?: true)
            .putExtra(CONTEXTUAL_DATA, settings.getStringOrNull(CONTEXTUAL_DATA))

    /**
     * Looks up the platform's status_bar_height dimen; id 0 means it was not found and gives 0.
     * For example, 63 px at density 2.625 gives 24 dp.
     */
    private fun statusBarHeightDp(context: Context): Int = context.resources.run {
        val id = getIdentifier("status_bar_height", "dimen", "android")
        if (id == 0) 0 else (getDimensionPixelSize(id) / displayMetrics.density).roundToInt()
    }
}
