package io.refiner.shared.model.request

import io.refiner.shared.ext.AnySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for submit-form, partial or final. The attributes are typed Any?, so they need AnySerializer.
 */
@Serializable
data class SubmitFormRequest(
    @SerialName("form_uuid") val formUuid: String,
    @SerialName("form_view_uuid") val formViewUuid: String? = null,
    @SerialName("screen_name") val screenName: String? = null,
    @SerialName("is_partial_submit") val isPartialSubmit: Boolean,
    @SerialName("contact_remote_id") val userId: String? = null,
    @SerialName("contact_remote_id_signature") val signature: String? = null,
    @SerialName("contact_attributes")
    @Serializable(with = AnySerializer::class)
    val contactAttributes: Any? = null,
    @SerialName("account_attributes")
    @Serializable(with = AnySerializer::class)
    val accountAttributes: Any? = null,
    @SerialName("mobile_platform") val platform: String,
    @SerialName("mobile_os_version") val osVersion: String,
    @SerialName("mobile_sdk_version") val sdkVersion: String,
    @SerialName("mobile_statusbar_height") val statusBarHeight: Int,
)
