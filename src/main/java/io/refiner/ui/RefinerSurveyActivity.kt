/*
 * Hosts a RefinerSurveyFragment as a dialog over an edge-to-edge activity and hands it the
 * launching intent's extras as arguments. The form id read from the component data is kept so
 * onDestroy can report it to Refiner.onCloseCallback, and the fragment ends the activity through
 * its finish callback.
 */
package io.refiner.ui

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import io.refiner.R
import io.refiner.Refiner
import io.refiner.shared.ext.AnySerializer
import io.refiner.shared.ext.toJsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class RefinerSurveyActivity : AppCompatActivity() {

    private var formId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_refiner)
        // A recreated activity gets its survey back from the fragment manager and shows no second one.
        val restored = supportFragmentManager.fragments.firstOrNull() as? RefinerSurveyFragment
        val fragment = restored ?: RefinerSurveyFragment()
        // Arguments are reassigned on a restored fragment too, so it reads the current intent's
        // extras.
        fragment.arguments = intent?.extras
        intent?.extras?.getString(RefinerSurveyFragment.COMPONENT_DATA)?.let {
            // The extra holds JSON text; decoding throws if it is malformed or is not an object.
            val json = Json.decodeFromString(AnySerializer, it).toJsonElement().jsonObject

            // formId stays null when the extra or its UUID key is missing, and then no close is
            // reported.
            formId = json[RefinerSurveyFragment.UUID]?.jsonPrimitive?.content
        }

        fragment.activityFinishCallback = {
            finish()
        }
        if (restored == null) fragment.show(supportFragmentManager, fragment.tag)

        // Force-dismiss closes the sheet and reports the form uuid to Refiner.onDismissCallback,
        // while force-close only closes it.
        setForceDismiss { formUuid ->
            fragment.dismiss()
            Refiner.onDismissCallback?.invoke(formUuid)
        }

        setForceClose {
            fragment.dismiss()
        }
    }

    override fun onDestroy() {
        // Recreation after a configuration change keeps the survey open, so it reports no close.
        if (!isChangingConfigurations) formId?.let { Refiner.onCloseCallback?.invoke(it) }
        super.onDestroy()
    }
}
