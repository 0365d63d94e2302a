package io.refiner.shared.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for show-form. shouldShowPartial asks for the form even when it was answered before.
 */
@Serializable
data class ShowFormRequest(
    @SerialName("form_uuid") val formUuid: String,
    @SerialName("should_show_partial") val shouldShowPartial: Boolean,
    @SerialName("contact_remote_id") val userId: String? = null,
    @SerialName("contact_remote_id_signature") val signature: String? = null,
    val locale: String? = null,
    @SerialName("mobile_platform") val platform: String,
    @SerialName("mobile_os_version") val osVersion: String,
    @SerialName("mobile_sdk_version") val sdkVersion: String,
    @SerialName("mobile_statusbar_height") val statusBarHeight: Int,
)
