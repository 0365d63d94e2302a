/*
 * Gives every request body its platform, OS and SDK version; initialize binds AndroidLibraryInfo
 * to it.
 */
package io.refiner.shared

import io.refiner.shared.api.Environment

/**
 * What the SDK tells the API about itself and the platform it runs on.
 */
interface AppInfo {
    val appId: String
    val environment: Environment
    val osVersion: String
    val platform: String
    val sdkVersion: String
}
