/*
 * An example host: what an app does to start the SDK, run under Robolectric (which stands for the
 * Android app here) against the survey API stand-in in stubs/. Run it with
 *     mvn -B test -Dtest=ExampleHost
 */
package example

import android.content.Intent
import android.os.Looper
import io.refiner.Refiner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SurveyApiStub

/**
 * Robolectric provides the Application and the main looper that the SDK posts its work to.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // start() returns the started API object, so it can answer the SDK's very first request.
        val api = SurveyApiStub().start()
        try {
            Refiner.initialize(app, "demo-project", debugMode = true)
            Refiner.identifyUser("user-42", mapOf("name" to "Ada", "plan" to "pro"), "en")
            // Tracking waits until the API holds a token for user-42, which shows that the
            // identify request has been answered.
            waitFor { api.contact("user-42")?.token != null }

            Refiner.trackEvent("purchase")
            println("trackEvent(purchase) opened the survey screen with ${describe(nextSurveyScreen())}")
            Refiner.showForm("welcome-survey")
            println("showForm(welcome-survey) opened the survey screen with ${describe(nextSurveyScreen())}")

            println("The survey API stand-in holds:")
            api.contacts.forEach { println("  contact ${it.remoteId}: attributes ${it.attributes}, locale ${it.locale}, token ${it.token}") }
            api.calls.forEach { println("  call ${it.action}: ${it.body}") }
        } finally {
            // Runs in finally, so the API stops even if a wait times out.
            api.stop()
        }
    }

    private fun nextSurveyScreen(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is captured inside the
        // condition rather than fetched a second time.
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Sorting the keys keeps the printed extras in a stable order.
     */
    private fun describe(intent: Intent) = intent.extras!!.keySet().sorted().joinToString { "$it=${intent.extras!!.get(it)}" }

    /** Lets the app's main thread run until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // After ten seconds check throws IllegalStateException with this message.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no answer from the survey API" }
            // Runs the main-thread work that is already due, including the flow collectors.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the API's threads answer between rounds.
            Thread.sleep(10)
        }
    }
}
