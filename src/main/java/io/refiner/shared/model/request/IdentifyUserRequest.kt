package io.refiner.shared.model.request

import io.refiner.shared.ext.AnySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for identify-user. contactAttributes, the user traits, is typed Any?, so it needs AnySerializer.
 */
@Serializable
data class IdentifyUserRequest(
    @SerialName("contact_remote_id") val userId: String? = null,
    @SerialName("contact_remote_id_signature") val signature: String? = null,
    val locale: String? = null,
    @SerialName("contact_attributes")
    @Serializable(with = AnySerializer::class)
    val contactAttributes: Any? = null,
    @SerialName("mobile_platform") val platform: String,
    @SerialName("mobile_os_version") val osVersion: String,
    @SerialName("mobile_sdk_version") val sdkVersion: String,
    @SerialName("mobile_statusbar_height") val statusBarHeight: Int,
)
