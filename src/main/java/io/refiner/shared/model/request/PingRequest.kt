package io.refiner.shared.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for ping. userId, signature and locale are filled from the stored identity.
 */
@Serializable
data class PingRequest(
    @SerialName("screen_name") val screenName: String? = null,
    @SerialName("contact_remote_id") val userId: String? = null,
    @SerialName("contact_remote_id_signature") val signature: String? = null,
    val locale: String? = null,
    @SerialName("mobile_platform") val platform: String,
    @SerialName("mobile_os_version") val osVersion: String,
    @SerialName("mobile_sdk_version") val sdkVersion: String,
    @SerialName("mobile_statusbar_height") val statusBarHeight: Int,
)
