/*
 * Describes one form action request as a serializable payload, with each property mapped to the
 * snake_case key in its SerialName.
 */
package io.refiner.shared.model.request

import io.refiner.shared.ext.AnySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must give formUuid, platform, osVersion, sdkVersion and statusBarHeight, while the rest
 * have defaults; contactAttributes needs AnySerializer because Any has no built-in serializer.
 */
@Serializable
data class FormActionRequest(
    @SerialName("form_uuid") val formUuid: String,
    @SerialName("contact_remote_id") val userId: String? = null,
    @SerialName("is_mobile_sdk") val isMobileSdk: Boolean = true,
    @SerialName("contact_remote_id_signature") val signature: String? = null,
    @SerialName("mobile_platform") val platform: String,
    @SerialName("mobile_os_version") val osVersion: String,
    @SerialName("mobile_sdk_version") val sdkVersion: String,
    @SerialName("form_view_uuid") val formViewUuid: String? = null,
    @SerialName("mobile_statusbar_height") val statusBarHeight: Int,
    @SerialName("contact_attributes")
    @Serializable(with = AnySerializer::class)
    val contactAttributes: Any? = null,
)
