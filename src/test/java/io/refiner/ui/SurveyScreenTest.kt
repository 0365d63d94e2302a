/*
 * Drives the survey screen end to end under Robolectric, acting as both the host app and the web
 * renderer. Each test sets up a user, asks Refiner to show a form, builds RefinerSurveyActivity
 * from the intent the SDK started, then posts messages through the JavaScript interface registered
 * as "Android". Host callbacks are recorded as strings in events, so a test can check which
 * callbacks fired and in what order. Form views and received calls are read back from stub, and
 * awaitUntil waits for the asynchronous API work before anything is asserted. openScreen must run
 * before bridge, queue or markShown, because they read the webView it sets.
 */
package io.refiner.ui

import android.content.Intent
import android.webkit.WebView
import io.refiner.R
import io.refiner.Refiner
import io.refiner.SdkTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SurveyScreenTest : SdkTest() {

    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test but keeps
     * growing across a second openScreen within one test.
     */
    private val events = mutableListOf<String>()
    private lateinit var screen: ActivityController<RefinerSurveyActivity>
    private lateinit var webView: WebView

    /**
     * The interface is looked up on every access, so after a second openScreen replaces webView
     * the bridge reaches the new page.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("Android") as RefinerSurveyJavaScriptInterface

    /** Shows [formUuid] as a host would and starts the survey screen from the intent that the SDK sent. */
    private fun openScreen(formUuid: String = "nps-survey") {
        // Every call replaces any callbacks set earlier, and each callback appends one line to
        // events.
        Refiner.onShowCallback = { events += "show $it" }
        Refiner.onDismissCallback = { events += "dismiss $it" }
        Refiner.onCloseCallback = { events += "close $it" }
        Refiner.onCompleteCallback = { uuid, formData -> events += "complete $uuid $formData" }
        Refiner.onNavigationCallback = { uuid, element, progress -> events += "navigate $uuid $element $progress" }
        Refiner.showForm(formUuid)
        // awaitStartedActivity gives the intent that showForm started, so the activity is created
        // with exactly the extras the SDK sent; setup() then takes it up to resumed.
        screen = Robolectric.buildActivity(RefinerSurveyActivity::class.java, awaitStartedActivity()).setup()
        // single() fails the test unless the activity holds exactly one fragment.
        val fragment = screen.get().supportFragmentManager.fragments.single() as RefinerSurveyFragment
        webView = fragment.requireView().findViewById(R.id.web_view)
    }

    /**
     * Each item is spliced into the queueThis array as raw JSON, so strings must arrive already
     * quoted; queue("\"triggerDismissForm\"", "\"nps-survey\"") posts
     * {"name":"addToQueue","queueThis":["triggerDismissForm","nps-survey"]}.
     */
    private fun queue(vararg items: String) = bridge.postMessage("""{"name":"addToQueue","queueThis":[${items.joinToString(",")}]}""")

    /**
     * Waits until a form view is recorded and the view model holds the mark-as-shown response, so
     * that later submit or dismiss messages have a shown form view to act on.
     */
    private fun markShown() {
        queue("\"triggerMarkFormAsShown\"", "\"nps-survey\"")
        awaitUntil { stub.formViews.isNotEmpty() && viewModel.markFormAsShownStateFlow.value.response != null }
    }

    @Test
    fun theRendererIsGreetedAndItsMessagesReachTheApiAndTheHost() {
        identified()
        openScreen()
        // This page records loadUrl calls instead of running them, which lets the test read the
        // scripts the client injects once the page has loaded.
        val page = RecordingWebView()
        // Calls the real client's onPageFinished with the recording page and the URL the screen
        // actually loaded.
        shadowOf(webView).webViewClient.onPageFinished(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(page.urls[0], page.urls[0].contains("name: 'NpsSurvey',data: {\"uuid\":\"nps-survey\""))
        assertTrue(page.urls[1].contains("Android.postMessage"))
        // The text between "customStyles: " and the closing "   }, '*');" is parsed as a JSON
        // string literal, so the check also covers how the inner quotes were escaped.
        val customStyles = page.urls[0].substringAfter("customStyles: ").substringBefore("   }, '*');")
        assertEquals("--primary-color: #3b5bdb; font-family: \"Inter\", sans-serif;", Json.parseToJsonElement(customStyles).jsonPrimitive.content)

        markShown()
        // After the form uuid, the third item becomes the contact attributes and the fourth the
        // account attributes of the submit.
        queue("\"triggerSubmitForm\"", "\"nps-survey\"", """{"score":9}""", """{"company":"acme"}""")
        awaitUntil { stub.formViews.single().submitted }
        val view = stub.formViews.single()
        assertEquals("""{"score":9}""", view.contactAttributes.toString())
        assertEquals("""{"company":"acme"}""", view.accountAttributes.toString())

        // navigatedTo is posted directly rather than through addToQueue.
        bridge.postMessage("""{"name":"navigatedTo","navigatedTo":{"formUuid":"nps-survey","element":{"id":"q2"},"progress":{"step":2}}}""")
        bridge.postMessage("""{"name":"closingFinished"}""")
        assertTrue(screen.get().isFinishing)
        // The activity is taken through destroy before events are compared, so callbacks fired
        // during teardown are included.
        screen.pause().stop().destroy()
        // The expected order is show on mark-as-shown, complete on submit, then navigate and
        // close, with no dismiss.
        assertEquals(
            listOf(
                "show nps-survey",
                "complete nps-survey {\"score\":9}",
                "navigate nps-survey {\"id\":\"q2\"} {\"step\":2}",
                "close nps-survey",
            ),
            events,
        )
    }

    @Test
    fun theHostDismissesOrClosesTheOpenForm() {
        identified()
        openScreen()
        Refiner.dismissForm("nps-survey")
        assertTrue(screen.get().isFinishing)

        // The second openScreen rebuilds screen and webView; closeForm also finishes the screen
        // but adds no event, so only the dismiss is recorded.
        openScreen()
        Refiner.closeForm("nps-survey")
        assertTrue(screen.get().isFinishing)
        assertEquals(listOf("dismiss nps-survey"), events)
    }

    @Test
    fun aRotatedScreenKeepsItsOneSurveyAndReportsNoClose() {
        identified()
        openScreen()
        // After recreation the test requires exactly one fragment and no events, so a
        // configuration change neither duplicates the survey nor reports a close.
        screen.recreate()
        val fragment = screen.get().supportFragmentManager.fragments.single() as RefinerSurveyFragment
        assertTrue(events.isEmpty())
        // Dismissing the fragment finishes the activity, and after destroy exactly one close is
        // reported.
        fragment.dismiss()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals(listOf("close nps-survey"), events)
    }

    @Test
    fun aDismissedFormIsDismissedOnItsFormView() {
        identified()
        openScreen()
        markShown()
        queue("\"triggerDismissForm\"", "\"nps-survey\"")
        awaitUntil { stub.formViews.single().dismissed }
        assertEquals(listOf("show nps-survey", "dismiss nps-survey"), events)
    }

    @Test
    fun aRedirectSubmitsPartiallyAndOpensTheUrl() {
        identified()
        openScreen()
        markShown()
        // The items are the form uuid, an object carrying the redirect url, the contact attributes
        // and the account attributes.
        queue(
            "\"triggerPartialSubmitFormAndRedirect\"", "\"nps-survey\"",
            """{"url":"https://example.com/next"}""", """{"score":3}""", """{}""",
        )
        // The next started activity must be an ACTION_VIEW on the redirect url, and the form view
        // is only marked partial.
        val browser = awaitStartedActivity()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/next", browser.dataString)
        awaitUntil { stub.formViews.single().partial }
        assertEquals("""{"score":3}""", stub.formViews.single().contactAttributes.toString())
    }

    @Test
    fun aRendererMessageMissingAFieldChangesNothing() {
        identified()
        openScreen()
        // Because queueThis is missing, nothing is reported and the API sees no call beyond the
        // identify and show-form calls made during setup.
        bridge.postMessage("""{"name":"addToQueue"}""")
        assertTrue(events.isEmpty())
        assertEquals(listOf("identify-user", "show-form"), stub.calls.map { it.action })
    }

    @Test
    fun contextualDataMergesIntoTheSubmittedContactAttributes() {
        identified()
        // Context values override answers with the same key, so score 9 becomes 0; the expected
        // string also fixes the key order: answer keys first, then new context keys.
        Refiner.addToResponse(mapOf("source" to "checkout", "score" to 0))
        openScreen()
        markShown()
        queue("\"triggerSubmitForm\"", "\"nps-survey\"", """{"score":9,"comment":"ok"}""", "{}")
        awaitUntil { stub.formViews.single().submitted }
        assertEquals("""{"score":0,"comment":"ok","source":"checkout"}""", stub.formViews.single().contactAttributes.toString())
    }

    @Test
    fun afterSetUserTheFormViewCarriesTheStoredTraits() {
        // initialize plus setUser replaces identified(); the traits travel as contact_attributes
        // on mark-form-as-shown, which the form view keeps as shownAttributes.
        Refiner.initialize(app, "demo-project")
        Refiner.setUser("user-3", mapOf("plan" to "team"))
        openScreen()
        markShown()
        assertEquals("""{"plan":"team"}""", stub.formViews.single().shownAttributes.toString())
    }

    /** A page that records what the screen loads into it. */
    private inner class RecordingWebView : WebView(screen.get()) {
        val urls = mutableListOf<String>()

        override fun loadUrl(url: String) {
            urls += url
        }
    }
}
