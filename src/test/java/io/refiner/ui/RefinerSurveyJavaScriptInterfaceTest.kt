/*
 * Feeds raw JSON messages to RefinerSurveyJavaScriptInterface and records which callback each one
 * reaches and with what arguments.
 */
package io.refiner.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefinerSurveyJavaScriptInterfaceTest {

    @Test
    fun eachMessageReachesItsOwnCallbackAndIncompletePayloadsAreDropped() {
        val seen = mutableListOf<String>()
        val bridge = RefinerSurveyJavaScriptInterface(
            updateDimensions = { width, height -> seen += "dimensions $width $height" },
            movingStarted = { seen += "moving $it" },
            closingStarted = { seen += "closingStarted" },
            closingFinished = { seen += "closingFinished" },
            addToQueue = { seen += "queue $it" },
            navigatedTo = { formUuid, element, progress -> seen += "navigated $formUuid $element $progress" },
        )
        // Four messages lack a field: width without height, movingStarted without newHeight,
        // navigatedTo without progress, and an unknown name. The expected list shows they call
        // nothing.
        listOf(
            """{"name":"updateDimensions","dimensions":{"width":320,"height":640}}""",
            """{"name":"updateDimensions","dimensions":{"width":320}}""",
            """{"name":"movingStarted","newHeight":200}""",
            """{"name":"movingStarted"}""",
            """{"name":"closingStarted"}""",
            """{"name":"closingFinished"}""",
            """{"name":"addToQueue","queueThis":["triggerDismissForm","f"]}""",
            """{"name":"navigatedTo","navigatedTo":{"formUuid":"f","element":{"i":1},"progress":{"p":2}}}""",
            """{"name":"navigatedTo","navigatedTo":{"formUuid":"f","element":{"i":1}}}""",
            """{"name":"somethingElse"}""",
        ).forEach(bridge::postMessage)
        // The recorded order matches the posting order, so each message is handled before the next
        // one is posted.
        assertEquals(
            listOf(
                "dimensions 320 640",
                "moving 200",
                "closingStarted",
                "closingFinished",
                """queue ["triggerDismissForm","f"]""",
                """navigated f {"i":1} {"p":2}""",
            ),
            seen,
        )
    }
}
