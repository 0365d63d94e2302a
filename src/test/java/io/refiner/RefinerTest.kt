/*
 * Robolectric tests that call Refiner as a host app would and check three things: the preferences
 * the SDK writes, the calls SurveyApiStub records, and the intents that start the survey screen.
 * Each case initializes first; most then identify and wait for the answer.
 */
package io.refiner

import android.os.Looper
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RefinerTest : SdkTest() {

    @Test
    fun initializeStoresTheProjectAndSetsTheLogLevelByDebugMode() {
        Refiner.initialize(app, "demo-project", debugMode = true)
        assertEquals("demo-project", prefs.getString("PROJECT_ID", null))
        // With debug mode the minimum severity is Info; without it, only Assert passes.
        assertEquals(Severity.Info, Logger.config.minSeverity)
        Refiner.initialize(app, "demo-project")
        assertEquals(Severity.Assert, Logger.config.minSeverity)
    }

    @Test
    fun identifyUserKeepsTheUserAndTheTokenTheApiIssued() {
        Refiner.initialize(app, "demo-project")
        Refiner.identifyUser("user-1", mapOf("plan" to "pro", "seats" to 3), "en", "sig-1")
        awaitUntil { viewModel.identifyUserStateFlow.value.response != null }

        val contact = stub.contact("user-1")!!
        // The seats value stays a JSON number, not a string.
        assertEquals("""{"plan":"pro","seats":3}""", contact.attributes.toString())
        assertEquals("en", contact.locale)
        assertEquals(contact.token, prefs.getString("TOKEN", null))
        assertEquals("user-1", prefs.getString("USER_ID", null))
        assertEquals("""{"plan":"pro","seats":3}""", prefs.getString("USER_TRAITS", null))
        assertEquals("en", prefs.getString("LOCALE", null))
        assertEquals("sig-1", prefs.getString("SIGNATURE", null))
    }

    @Test
    fun setUserKeepsTheUserLocallyAndSendsNothing() {
        Refiner.initialize(app, "demo-project")
        Refiner.setUser("user-2", mapOf("plan" to "free"), "de", "sig-2")
        // Idling first gives any launched work the chance to reach the API before the check that
        // no calls were made.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("user-2", prefs.getString("USER_ID", null))
        assertEquals("""{"plan":"free"}""", prefs.getString("USER_TRAITS", null))
        assertEquals("de", prefs.getString("LOCALE", null))
        assertEquals("sig-2", prefs.getString("SIGNATURE", null))
        assertTrue(prefs.getBoolean("SET_USER_CALLED", false))
        assertTrue(stub.calls.isEmpty())
    }

    @Test
    fun trackEventOpensTheFormThatTheEventTriggers() {
        identified()
        Refiner.trackEvent("purchase")
        assertEquals("NpsSurvey", awaitStartedActivity().getStringExtra("component"))
    }

    @Test
    fun trackScreenKeepsTheScreenAndOpensTheFormThatItTriggers() {
        identified()
        Refiner.trackScreen("home")
        val intent = awaitStartedActivity()
        assertEquals("WelcomeSurvey", intent.getStringExtra("component"))
        // The default passed is true, so the assertion passes only if the answer's false reached
        // the extra.
        assertFalse(intent.getBooleanExtra("backdropClose", true))
        assertEquals("home", prefs.getString("SCREEN_NAME", null))
    }

    @Test
    fun startSessionSendsTheStoredUserAndScreen() {
        identified()
        // Written straight into preferences to show that startSession reads the stored screen
        // name.
        prefs.edit().putString("SCREEN_NAME", "checkout").commit()
        Refiner.startSession()
        awaitUntil { viewModel.startSessionFlow.value.response != null }

        val call = stub.calls.last()
        assertEquals("start-session", call.action)
        // Body values are JSON elements, so strings print with their quotes.
        assertEquals("\"user-1\"", call.body["contact_remote_id"].toString())
        assertEquals("\"checkout\"", call.body["screen_name"].toString())
        assertEquals(30, viewModel.startSessionFlow.value.response?.pingAgainIn)
    }

    @Test
    fun pingRepeatsWhileAnswersCarryPingAgainIn() {
        identified()
        Refiner.ping()
        awaitUntil { pings() == 1 && viewModel.pingStateFlow.value.response != null }
        // idleFor moves the looper clock past pingAgainIn of 30 seconds, which runs the delayed
        // next ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitUntil { pings() == 2 }
    }

    @Test
    fun anAnswerWithoutPingAgainInEndsThePingChain() {
        identified(project = "quiet-project")
        Refiner.ping()
        awaitUntil { viewModel.pingStateFlow.value.response != null }
        // Advancing 120 seconds, sleeping and idling again gives a stray ping every chance to
        // arrive before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pings())
    }

    @Test
    fun showFormOpensTheSurveyScreenAfterTheFormsDelayWithWhatItNeeds() {
        identified()
        Refiner.addToResponse(mapOf("source" to "checkout"))
        Refiner.showForm("feedback-survey")
        awaitUntil { viewModel.showFormStateFlow.value.response != null }
        // Nothing has started yet, because the answer's delay has not passed.
        assertNull(shadowOf(app).nextStartedActivity)

        // Two seconds of looper time is the form's delay here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = awaitStartedActivity()
        assertEquals("FeedbackSurvey", intent.getStringExtra("component"))
        assertEquals(
            """{"uuid":"feedback-survey","title":"Tell us what you think"}""",
            intent.getStringExtra("componentData"),
        )
        assertEquals("", intent.getStringExtra("styles"))
        assertTrue(intent.getBooleanExtra("backdropClose", false))
        assertEquals("""{"source":"checkout"}""", intent.getStringExtra("CONTEXTUAL_DATA"))
    }

    @Test
    fun aMissingUserIdOrProjectIdAnswersWithItsMessageAndSendsNothing() {
        Refiner.initialize(app, "demo-project")
        Refiner.trackEvent("purchase")
        // Without a user, the view model answers with an error message instead of calling the API.
        awaitUntil { viewModel.trackEventStateFlow.value.errorMsg == "UserId is required!" }

        Refiner.setUser("user-1")
        prefs.edit().remove("PROJECT_ID").commit()
        Refiner.trackEvent("purchase")
        awaitUntil { viewModel.trackEventStateFlow.value.errorMsg == "ProjectId is required!" }
        assertTrue(stub.calls.isEmpty())
    }

    @Test
    fun anAnswerWithoutATokenKeepsTheStoredOne() {
        identified("user-1")
        val token = prefs.getString("TOKEN", null)
        // setUser switches the user locally without a new token; the API refuses the old token and
        // answers without one, so the stored token stays.
        Refiner.setUser("user-2")
        Refiner.trackEvent("purchase")
        awaitUntil { viewModel.trackEventStateFlow.value.response != null }

        assertEquals("The token belongs to another contact", viewModel.trackEventStateFlow.value.response?.message)
        assertEquals(token, prefs.getString("TOKEN", null))
    }

    @Test
    fun identifyWithoutASignatureRemovesTheStoredOne() {
        Refiner.initialize(app, "demo-project")
        Refiner.setUser("user-1", signature = "sig-1")
        Refiner.identifyUser("user-1")
        awaitUntil { viewModel.identifyUserStateFlow.value.response != null }
        // identifyUser without a signature clears the one setUser stored.
        assertFalse(prefs.contains("SIGNATURE"))
    }

    private fun pings() = stub.calls.count { it.action == "ping" }
}
