/*
 * Stand-in for the survey API, which can't be had here: a small HTTPS server on this machine that
 * answers the SDK's mobile-sdk/v1 calls from the projects and forms in survey-api.json and keeps
 * contacts, form views and answers in memory. Tests and the example start, read and stop it
 * in-process; the JVM settings in pom.xml point the SDK's host at it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SurveyApiStub(dataFile: File = File(System.getProperty("stub.data"))) {

    class Contact(val projectKey: String, val remoteId: String) {
        var attributes: JsonElement? = null
        var locale: String? = null
        var token: String? = null
        val submittedForms = mutableSetOf<String>()
        val dismissedForms = mutableSetOf<String>()
    }

    /** One showing of a form to a contact, with what was answered on it. */
    class FormView(val uuid: String, val formUuid: String, val contact: Contact, val shownAttributes: JsonElement?) {
        var contactAttributes: JsonElement? = null
        var accountAttributes: JsonElement? = null
        var partial = false
        var submitted = false
        var dismissed = false
    }

    /** A call as it came in: project key, action (the last path segment), body and bearer token. */
    class Call(val projectKey: String, val action: String, val body: JsonObject, val token: String?)

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val projects = data.getValue("projects").jsonArray.associateBy { it.jsonObject.string("key") }
    private val forms = data.getValue("forms").jsonArray.associateBy { it.jsonObject.string("uuid") }
    private val contactsByKey = mutableMapOf<Pair<String, String>, Contact>()
    private val views = mutableListOf<FormView>()
    private val received = mutableListOf<Call>()
    private var server: HttpsServer? = null

    val contacts: List<Contact> get() = synchronized(this) { contactsByKey.values.toList() }
    val formViews: List<FormView> get() = synchronized(this) { views.toList() }
    val calls: List<Call> get() = synchronized(this) { received.toList() }

    fun contact(remoteId: String): Contact? = contacts.find { it.remoteId == remoteId }

    fun start(): SurveyApiStub = apply {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.keystore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val path = exchange.requestURI.path.trim('/').split('/')
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (path.size != 4 || path[0] != "mobile-sdk" || path[1] != "v1") {
                404 to message("Unknown path ${exchange.requestURI.path}")
            } else {
                synchronized(this) { answer(Call(path[2], path[3], body, token)) }
            }
        } catch (e: Exception) {
            400 to message("Bad request: ${e.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(call: Call): Pair<Int, JsonObject> {
        received += call
        val body = call.body
        val project = projects[call.projectKey]?.jsonObject
            ?: return 404 to message("Unknown project ${call.projectKey}")
        val remoteId = body.stringOrNull("contact_remote_id")
            ?: return 400 to message("contact_remote_id is required")
        val contact = contactsByKey.getOrPut(call.projectKey to remoteId) { Contact(call.projectKey, remoteId) }
        val owner = call.token?.let { token -> contactsByKey.values.find { it.token == token } }
        if (call.action != "identify-user" && owner != null && owner !== contact) {
            return 401 to message("The token belongs to another contact")
        }
        val projectForms = project.getValue("forms").jsonArray.map { it.jsonPrimitive.content }
        val answer: Map<String, JsonElement> = when (call.action) {
            "identify-user" -> {
                contact.attributes = body["contact_attributes"]
                contact.locale = body.stringOrNull("locale")
                contact.token = contact.token ?: UUID.randomUUID().toString()
                emptyMap()
            }
            "track-event" -> triggeredForm(projectForms, contact, "event", body.stringOrNull("event_name"))
            "track-screen" -> triggeredForm(projectForms, contact, "screen", body.stringOrNull("screen_name"))
            "show-form" -> {
                val formUuid = body.stringOrNull("form_uuid")
                val form = forms[formUuid]?.jsonObject?.takeIf { formUuid in projectForms }
                    ?: return 404 to message("Unknown form $formUuid")
                val showPartial = body["should_show_partial"]?.jsonPrimitive?.booleanOrNull == true
                if (formUuid in contact.submittedForms && !showPartial) {
                    mapOf("message" to JsonPrimitive("Form $formUuid was already answered"))
                } else {
                    formAnswer(form)
                }
            }
            "ping", "start-session" -> project.filterKeys { it == "ping_again_in" }
            "mark-form-as-shown" -> {
                val formUuid = body.stringOrNull("form_uuid") ?: return 400 to message("form_uuid is required")
                val view = FormView(UUID.randomUUID().toString(), formUuid, contact, body["contact_attributes"])
                views += view
                mapOf("form_view_uuid" to JsonPrimitive(view.uuid))
            }
            "submit-form" -> {
                val view = formView(body, contact) ?: return 404 to message("Unknown form view")
                view.contactAttributes = body["contact_attributes"]
                view.accountAttributes = body["account_attributes"]
                if (body["is_partial_submit"]?.jsonPrimitive?.booleanOrNull == true) {
                    view.partial = true
                } else {
                    view.submitted = true
                    contact.submittedForms += view.formUuid
                }
                emptyMap()
            }
            "dismiss-form" -> {
                val view = formView(body, contact) ?: return 404 to message("Unknown form view")
                view.dismissed = true
                contact.dismissedForms += view.formUuid
                emptyMap()
            }
            else -> return 404 to message("Unknown call ${call.action}")
        }
        val token = contact.token?.let { mapOf("token" to JsonPrimitive(it)) }.orEmpty()
        return 200 to JsonObject(answer + token)
    }

    /** The first of the project's forms that [value] triggers and that the contact has neither submitted nor dismissed. */
    private fun triggeredForm(projectForms: List<String>, contact: Contact, trigger: String, value: String?) =
        projectForms.mapNotNull { forms[it]?.jsonObject }
            .firstOrNull { form ->
                val uuid = form.string("uuid")
                form.stringOrNull(trigger) == value && uuid !in contact.submittedForms && uuid !in contact.dismissedForms
            }
            ?.let { formAnswer(it) }
            .orEmpty()

    private fun formAnswer(form: JsonObject) = form.filterKeys { it !in setOf("uuid", "event", "screen") }

    private fun formView(body: JsonObject, contact: Contact) =
        views.find { it.uuid == body.stringOrNull("form_view_uuid") && it.contact === contact }

    private fun message(text: String) = JsonObject(mapOf("message" to JsonPrimitive(text)))

    private fun JsonObject.stringOrNull(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
}
