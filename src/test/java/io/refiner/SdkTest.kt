/*
 * Base class for the SDK tests. It starts the survey API before each test, then stops it, closes
 * the SDK's Koin app and clears Refiner's callbacks afterwards. Its helpers drive the main looper
 * until a condition holds.
 */
package io.refiner

import android.app.Application
import android.content.Intent
import android.os.Looper
import io.refiner.shared.LibKoinContext
import io.refiner.ui.RefinerSurveyViewModel
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SurveyApiStub

/**
 * Runs the SDK as a host would, against the survey API stand-in, which each test starts afresh.
 */
abstract class SdkTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each case, so every test gets a fresh API with empty
     * contacts and calls.
     */
    protected val stub = SurveyApiStub()
    /**
     * Mode 0 is MODE_PRIVATE, and the name matches Refiner's preferences file.
     */
    protected val prefs get() = app.getSharedPreferences("io.refiner", 0)
    protected val viewModel get() = LibKoinContext.koinApp.koin.get<RefinerSurveyViewModel>()

    @Before
    fun startStub() {
        stub.start()
    }

    @After
    fun stopStub() {
        stub.stop()
        // Koin keeps singletons in the shared modules' factories: drop them with this test's app
        LibKoinContext.koinApp.close()
        // The callbacks live on the Refiner singleton, so they would otherwise carry over into the
        // next test.
        Refiner.onShowCallback = null
        Refiner.onDismissCallback = null
        Refiner.onCloseCallback = null
        Refiner.onCompleteCallback = null
        Refiner.onNavigationCallback = null
    }

    /** Runs the main looper until [condition] holds, for at most ten seconds. */
    protected fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the main-thread work that is due; the sleep lets the API's threads
            // answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Initializes, identifies with a fixed plan trait and locale, and waits for the answer, so the
     * token is stored before the test goes on.
     */
    protected fun identified(userId: String = "user-1", project: String = "demo-project") {
        Refiner.initialize(app, project)
        Refiner.identifyUser(userId, mapOf("plan" to "pro"), "en")
        awaitUntil { viewModel.identifyUserStateFlow.value.response != null }
    }

    protected fun awaitStartedActivity(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes each intent as it returns it, so repeated calls see
        // successive activities.
        awaitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }
}
