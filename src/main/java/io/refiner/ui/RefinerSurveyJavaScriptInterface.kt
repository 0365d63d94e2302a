/*
 * Receives JSON messages posted by a WebView page's script and routes each one by its "name" field
 * to one of the optional callbacks passed to the constructor. Each branch reads its own payload
 * keys and skips its callback when a required value is missing. A name that matches no branch is
 * ignored.
 */
package io.refiner.ui

import android.webkit.JavascriptInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RefinerSurveyJavaScriptInterface(
    private val updateDimensions: ((Int, Int) -> Unit)? = null,
    private val movingStarted: ((Int) -> Unit)? = null,
    private val closingStarted: (() -> Unit)? = null,
    private val closingFinished: (() -> Unit)? = null,
    private val addToQueue: ((JsonArray) -> Unit)? = null,
    private val navigatedTo: ((formUuid: String, element: JsonObject, progress: JsonObject) -> Unit)? = null,
) {
    /**
     * The WebView exposes this method to page script and calls it on a background thread, not the
     * main thread, so callbacks that touch views must switch threads themselves.
     */
    @JavascriptInterface
    fun postMessage(jsonString: String?) {
        // A null argument becomes the text "null", which parses to JsonNull and makes jsonObject
        // throw. Malformed text or any other value that is not an object throws too.
        val jsonResult = Json.parseToJsonElement(jsonString.toString()).jsonObject
            val name = jsonResult["name"]?.jsonPrimitive?.contentOrNull
            when (name) {
                "updateDimensions" -> {
                    val request = jsonResult["dimensions"]?.jsonObject
                    // Values are read as text and parsed with toInt, so a number like 320.5 throws
                    // NumberFormatException instead of being skipped.
                    val width = request?.get("width")?.jsonPrimitive?.content?.toInt()
                    val height = request?.get("height")?.jsonPrimitive?.content?.toInt()
                    if (width != null && height != null) {
                        updateDimensions?.invoke(width, height)
                    }
                }

                "navigatedTo" -> {
                    val request = jsonResult["navigatedTo"]?.jsonObject
                    val formUuid = request?.get("formUuid")?.jsonPrimitive?.content
                    val element = request?.get("element")?.jsonObject
                    val progress = request?.get("progress")?.jsonObject

                    // All three parts must be present; if any one is missing, the message is
                    // dropped without notice.
                    if (formUuid != null && element != null && progress != null) {
                        navigatedTo?.invoke(formUuid, element, progress)
                    }
                }

                "movingStarted" -> {
                    // A newHeight that is not a whole number throws, just as the dimension values
                    // do.
                    val newHeight = jsonResult["newHeight"]?.jsonPrimitive?.content?.toInt()
                    if (newHeight != null) {
                        movingStarted?.invoke(newHeight)
                    }
                }

                "closingStarted" -> {
                    closingStarted?.invoke()
                }

                "closingFinished" -> {
                    closingFinished?.invoke()
                }

                "addToQueue" -> {
                    // An array is forwarded as it is and a missing key is skipped, but a value of
                    // any other type throws.
                    val queuedMessage = jsonResult["queueThis"]?.jsonArray
                    queuedMessage?.let {
                        addToQueue?.invoke(it)
                    }
                }
            }
    }

}
